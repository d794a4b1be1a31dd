/*
 * Maps conference call rows to and from ConferenceCallModel and answers queries for created,
 * started and unfinished calls by provider, conversation and starting user. Each query is scoped
 * to a local user id, which most methods take from the SdkContext. Filters are raw selection text
 * whose ? placeholders are filled in order from a String array. A call counts as open while
 * finished_at is NULL, and its status text is compared against 'created' and 'started'.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiConferenceCall;

import java.util.Calendar;
import java.util.List;

abstract public class ConferenceCallAccess extends
        BaseApiEntityAccess<ConferenceCallModel, ApiConferenceCall> {

    /**
     * Integer codes for a call's processing state. The process_state column is read with getInt
     * and written only when the model value is non-null.
     */
    public static final int PROCESS_CALL_STATE_NEW = 0;
    public static final int PROCESS_CALL_STATE_STARTED = 1;
    public static final int PROCESS_CALL_STATE_ENDED = 2;
    public static final int PROCESS_CALL_STATE_FINAL = 3;

    public ConferenceCallAccess(Context context) {
        super(context, ConferenceCallModel.class, "conference_calls");
    }

    @Override
    public boolean isDestroyOnUpdateSupported() {
        return true;
    }

    @Override
    public ConferenceCallModel fromCursor(String localUserId, ConferenceCallModel model, Cursor c, boolean loadLinks) {
        final ConferenceCallModel conferenceCallModel = super.fromCursor(localUserId, model, c, loadLinks);

        // The conversation link resolves through the conversation accessor. The starter resolves
        // through the conference-user accessor, not the plain user accessor.
        conferenceCallModel.setConversation(EldeNorOrm.conversationModelAccess().getLink(localUserId,
                getPositiveLong(c, "conversation_id"), loadLinks));

        conferenceCallModel.setStartedBy(EldeNorOrm.conferenceUserModelAccess().getLink(localUserId,
                getPositiveLong(c, "started_by_user_id"), loadLinks));

        conferenceCallModel.setProvider(getString(c, "provider"));
        conferenceCallModel.setUid(getString(c, "uid"));
        conferenceCallModel.setUuid(getString(c, "uuid"));
        conferenceCallModel.setDialIn(getString(c, "dial_in"));
        conferenceCallModel.setPassword(getString(c, "password"));

        conferenceCallModel.setStartedAt(getTimestamp(c, "started_at"));
        conferenceCallModel.setFinishedAt(getTimestamp(c, "finished_at"));

        conferenceCallModel.setStatus(getString(c, "status"));

        conferenceCallModel.setProcessState(getInt(c, "process_state"));

        return conferenceCallModel;
    }

    @Override
    public ContentValues toContentValues(
            String localUserId, ConferenceCallModel model, ContentValues contentValues) {
        // Links are written only when they resolve to a local id, and every other field only when
        // non-null. The two timestamps are converted by asText first and skipped if that yields
        // null.
        final ContentValues out = super.toContentValues(localUserId, model, contentValues);

        final Long conversationId = EldeNorOrm.conversationModelAccess().localId(localUserId, model.getConversation());
        if(conversationId != null) {
            out.put("conversation_id", conversationId);
        }

        final Long startedId = EldeNorOrm.conferenceUserModelAccess().localId(localUserId, model.getStartedBy());
        if(startedId != null) {
            out.put("started_by_user_id", startedId);
        }

        final String provider = model.getProvider();
        if(provider != null) {
            out.put("provider", provider);
        }

        final String uid = model.getUid();
        if(uid != null) {
            out.put("uid", uid);
        }

        final String uuid = model.getUuid();
        if(uuid != null) {
            out.put("uuid", uuid);
        }

        final String dialIn = model.getDialIn();
        if(dialIn != null) {
            out.put("dial_in", dialIn);
        }

        final String password = model.getPassword();
        if(password != null) {
            out.put("password", password);
        }

        final String startedAt = asText(model.getStartedAt());
        if(startedAt != null) {
            out.put("started_at", startedAt);
        }

        final String finishedAt = asText(model.getFinishedAt());
        if(finishedAt != null) {
            out.put("finished_at", finishedAt);
        }

        final String status = model.getStatus();
        if (status != null) {
            out.put("status", status);
        }

        final Integer processState = model.getProcessState();
        if (processState != null) {
            out.put("process_state", processState);
        }

        return out;
    }

    /**
     * Arguments fill the three placeholders in order: provider, conversation id, starting user id.
     * String.valueOf turns a null Long into the text "null". LIMIT 1 is carried inside the
     * selection text, and getFirst returns the one unfinished 'created' call, if any.
     */
    public ConferenceCallModel getUserCreatedConferenceCall(
            SdkContext sdkContext, String provider, Long conversationLocalId, Long userLocalId) {

        String[] args = new String[3];
        args[0] = provider;
        args[1] = String.valueOf(conversationLocalId);
        args[2] = String.valueOf(userLocalId);

        String selection = "provider = ? AND conversation_id = ? "
                + "AND finished_at IS NULL AND status = 'created' AND started_by_user_id = ? "
                + "LIMIT 1";

        return getFirst(sdkContext.getUserId(),
                null, selection, args, null);
    }

    /**
     * Same shape as the conversation-scoped lookup above, but it matches any unfinished call
     * already marked 'started', whoever began it.
     */
    public ConferenceCallModel getActiveConferenceCall(SdkContext sdkContext, String provider, Long conversationLocalId) {
        String[] args = new String[2];
        args[0] = provider;
        args[1] = String.valueOf(conversationLocalId);

        String selection = "provider = ? AND conversation_id = ? "
                + "AND finished_at IS NULL AND status = 'started' "
                + "LIMIT 1";

        return getFirst(sdkContext.getUserId(),
                null, selection, args, null);
    }

    /**
     * The loader projects only the provider column, for an unfinished 'started' call in the
     * conversation. A non-empty cursor therefore means such a call exists.
     */
    public CursorLoader getActiveConferenceCallLoader(
            Context context, SdkContext sdkContext, Long conversationId) {
        String[] projection = {"provider"};
        String[] args = {String.valueOf(conversationId)};
        String selection = "conversation_id = ? "
                + "AND finished_at IS NULL AND status = 'started' LIMIT 1";
        return super.getCursorLoader(context, sdkContext.getUserId(),
                projection, selection, args, null);
    }

    /**
     * Returns unfinished calls begun by the user in either 'created' or 'started' status, without
     * loading links.
     */
    public List<ConferenceCallModel> getUserUnFinishedCalls(SdkContext sdkContext, Long userId) {
        String[] args = new String[1];
        args[0] = String.valueOf(userId);

        String selection = "finished_at IS NULL AND started_by_user_id = ? "
                + " AND status IN ('created', 'started')";

        return getAll(sdkContext.getUserId(),
                null, selection, args, null, false);
    }

    /**
     * No arguments are passed because the selection has no placeholders.
     */
    public List<ConferenceCallModel> getActiveConferenceCalls(SdkContext sdkContext) {
        String selection = "finished_at IS NULL AND status = 'started'";

        return getAll(sdkContext.getUserId(),
                null, selection, null, null, false);
    }

    /**
     * Calls with status 'started' are included as well as 'created'.
     */
    public List<ConferenceCallModel> getCreatedCalls(SdkContext sdkContext) {
        String selection = "finished_at IS NULL AND status IN ('created', 'started')";

        return getAll(sdkContext.getUserId(),
                null, selection, null, null, false);
    }

    /**
     * Uses the base overload that matches the oid column against the given list; the remaining
     * arguments are passed as null.
     */
    public List<ConferenceCallModel> getCalls(String localUserId, List<String> oids) {
        return getAll(localUserId, "oid", oids, null, null, null, null);
    }

    /**
     * since is formatted with formatDateIso and compared as text in started_at > ?, so the
     * comparison holds only when both values share one layout. Links are loaded.
     */
    public List<ConferenceCallModel> getActiveCallsSince(SdkContext sdkContext, Calendar since) {
        String[] args = new String[1];
        args[0] = StringUtils.formatDateIso(since.getTime());

        String selection = "finished_at IS NULL AND status = 'started' AND started_at > ?";

        return getAll(sdkContext.getUserId(),
                null, selection, args, null, true);
    }

    /**
     * Unlike the conversation-scoped overload, this one ignores conversation and finished_at and
     * instead requires a missing oid.
     */
    public ConferenceCallModel getUserCreatedConferenceCall(
            SdkContext sdkContext, String provider, Long userLocalId) {

        String[] args = new String[2];
        args[0] = provider;
        args[1] = String.valueOf(userLocalId);

        // Created calls that have not been assigned a server oid yet
        String selection = "provider = ? AND started_by_user_id = ? "
                + "AND oid IS NULL AND status = 'created'";

        return getFirst(sdkContext.getUserId(),
                null, selection, args, null);
    }

    /**
     * Returns every 'created' call for the conversation and user, finished or not, without loading
     * links.
     */
    public List<ConferenceCallModel> getUserCreatedCallsForConversation (
            SdkContext sdkContext, Long conversationId, Long userId) {

        String[] args = new String[2];
        args[0] = String.valueOf(conversationId);
        args[1] = String.valueOf(userId);

        String selection = "conversation_id = ? AND started_by_user_id = ? "
                + "AND status = 'created'";

        return getAll(sdkContext.getUserId(),
                null, selection, args, null, false);
    }
}
