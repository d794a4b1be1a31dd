/*
 * Reads and writes rows of the conference_callers table as ConferenceCallerModel objects, and
 * looks those rows up by local user, client, call and status. fromCursor turns the user_id,
 * call_id and client_id row ids into links through the conference user, conference call and client
 * accessors. toContentValues turns those links back into row ids. Several queries count a caller
 * with status created, joined or accepted as one that has not left.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.client.api.ApiConferenceCaller;

import java.util.List;

/**
 * ORM for {@link co.eldenor.android.sdk.model.api.ConferenceCallerModel} records. This object has the
 * added ability to lookup instances by their unique pair of user and call.
 */
public abstract class ConferenceCallerAccess extends BaseApiEntityAccess<ConferenceCallerModel, ApiConferenceCaller> {

    public ConferenceCallerAccess(Context context) {
        super(context, ConferenceCallerModel.class, "conference_callers");
    }

    /**
     * Fixes the status to created. The third argument is the local user row id matched against
     * user_id, while userId is only passed through as the first argument of getFirst.
     */
    public ConferenceCallerModel getConferenceCallerStatusCreated(String userId, Long userClientId, Long userId1, Long callId){
        return getNotLeftConferenceCallerByStatus(userId, userClientId, userId1, callId, "created");
    }

    /**
     * Every argument goes through String.valueOf, so a null id or status becomes the text null.
     * For example, a null callId binds call_id = 'null', which no numeric call_id matches, so the
     * lookup finds no row.
     */
    public ConferenceCallerModel getNotLeftConferenceCallerByStatus(String userId, Long userClientId, Long userLocalId, Long callId, String status) {
        return getFirst(userId,
                null,
                new StringBuilder()
                        .append("user_id = ?")
                        .append(" AND ").append("client_id = ?")
                        .append(" AND ").append("call_id = ?")
                        .append(" AND ").append("status = ?").toString(),
                new String[]{String.valueOf(userLocalId),String.valueOf(userClientId),String.valueOf(callId),String.valueOf(status)},
                null);
    }

    /**
     * Synced means the row already has a server oid, and not left means left_at is still null. The
     * second and third arguments are local user and call row ids.
     */
    public ConferenceCallerModel getSyncedNotLeftConferenceCaller(String userId, Long userId1, Long cId){
        return getFirst(userId, null, "user_id = ? AND call_id = ? AND oid IS NOT NULL AND left_at IS NULL LIMIT 1",
                new String[]{String.valueOf(userId1),String.valueOf(cId)}, null);
    }

    /**
     * Check if the caller record exists for the given user id and call id.
     *
     * @param userId
     * @param localUserId
     * @param localCallId
     * @return
     */
    public boolean hasConferenceCaller(String userId, Long localUserId, Long localCallId) {
        // Only the user_id column is requested, because the result is reduced to whether a row
        // exists for both local ids.
        return hasData(userId,
                new String[]{"user_id"},
                "user_id = ? AND call_id = ? LIMIT 1",
                new String[]{String.valueOf(localUserId), String.valueOf(localCallId)});
    }

    /**
     * Returns the rows with status created, joined or accepted on every client except
     * userClientId. No call or user filter is applied.
     */
    public List<ConferenceCallerModel> getUnLeftCallersForOtherClients(SdkContext context, Long userClientId) {
        return getAll(context.getUserId(),
                null,
                "client_id != ? AND status IN ('created', 'joined', 'accepted')",
                new String[]{String.valueOf(userClientId)},
                null,
                false);
    }

    /**
     * Uses the same status filter as the query above, but keeps only rows on the given client,
     * across all calls and users.
     */
    public List<ConferenceCallerModel> getUnLeftCallersByClient(SdkContext context, Long userClientId) {
        return getAll(context.getUserId(), null,
                "client_id = ? AND status IN ('created', 'joined', 'accepted')",
                new String[]{String.valueOf(userClientId)},
                null,
                false);
    }

    public ConferenceCallerModel getFirstUnleftCallerByCall(SdkContext context, Long userClientId, Long callLocalId) {
        //where caller status equals ('created', 'joined', 'accepted') and caller client_id = userClientId and caller call_id = callLocalId
        return getFirst(context.getUserId(), null,
                "client_id = ? AND call_id = ? AND status IN ('created', 'joined', 'accepted')",
                new String[]{String.valueOf(userClientId), String.valueOf(callLocalId)},
                null);
    }

    /**
     * Here userId is a local user row id matched against user_id. The account id comes from
     * context.getUserId().
     */
    public List<ConferenceCallerModel> getUnleftCallersForCall(SdkContext context, Long userId, Long callLocalId, Long userClientId) {
        //where caller status equals ('created', 'joined', 'accepted') and caller client_id = userClientId and caller call_id = callLocalId and caller user_id = userId
        return getAll(context.getUserId(), null,
                "user_id = ? AND call_id = ? AND client_id = ? AND status IN ('created', 'joined', 'accepted')",
                new String[]{String.valueOf(userId), String.valueOf(callLocalId), String.valueOf(userClientId)},
                null,
                false);
    }

    /**
     * True when any caller row references the local call id, whatever its client, user or status.
     */
    public boolean doesCallerExistForCall(String userId, Long localCallId) {
        return hasData(userId,
                new String[]{"_id"},
                "call_id = ? ",
                new String[]{String.valueOf(localCallId)});
    }

    /**
     * The selection arguments are ordered call then client to match the placeholders, which is the
     * reverse of the parameter order.
     */
    public boolean doesCallerExistForCall(String userId, Long userClientId, Long localCallId) {
        return hasData(userId,
                new String[]{"_id"},
                "call_id = ? AND client_id = ?",
                new String[]{String.valueOf(localCallId), String.valueOf(userClientId)});
    }

    /**
     * No client_id condition is applied, so a row for the call from any client with status
     * accepted or joined makes this true. A row with status created does not count.
     */
    public boolean hasCallerAnsweredOnOtherClient(String userId, Long callId) {
        return hasData(userId,
                new String[]{"_id"},
                "call_id = ? AND status IN ('accepted', 'joined')",
                new String[]{String.valueOf(callId)});
    }

    @Override
    public ConferenceCallerModel fromCursor(String userId, ConferenceCallerModel model, Cursor cursor, boolean deepRead) {
        ConferenceCallerModel caller = super.fromCursor(userId, model, cursor, deepRead);

        // getPositiveLong reads the linked user's local row id, and the conference user accessor's
        // getLink turns it back into a link, passing deepRead on. The call and client links below
        // are rebuilt the same way.
        Long userLocalId = getPositiveLong(cursor, "user_id");
        caller.setUser(EldeNorOrm.conferenceUserModelAccess().getLink(userId, userLocalId, deepRead));

        Long callLocalId = getPositiveLong(cursor, "call_id");
        caller.setCall(EldeNorOrm.conferenceCallModelAccess().getLink(userId, callLocalId, deepRead));

        Long clientLocalId = getPositiveLong(cursor, "client_id");
        caller.setClient(EldeNorOrm.clientModelAccess().getLink(userId, clientLocalId, deepRead));

        caller.setJoinedAt(getTimestamp(cursor, "joined_at"));
        caller.setLeftAt(getTimestamp(cursor, "left_at"));
        caller.setStatus(getString(cursor, "status"));
        caller.setCallerEventType(getString(cursor, "caller_event_type"));

        return caller;
    }

    @Override
    public ContentValues toContentValues(String userId, ConferenceCallerModel model, ContentValues values) {
        // Starts from the base values, then adds each caller column only when it has a value. A
        // link that does not resolve to a local row id, or a null field, is left out of values
        // rather than written as null.
        values = super.toContentValues(userId, model, values);

        Long userLocalId = EldeNorOrm.conferenceUserModelAccess().localId(userId, model.getUser());
        if (userLocalId != null) {
            values.put("user_id", userLocalId);
        }

        Long callLocalId = EldeNorOrm.conferenceCallModelAccess().localId(userId, model.getCall());
        if (callLocalId != null) {
            values.put("call_id", callLocalId);
        }

        Long clientLocalId = EldeNorOrm.clientModelAccess().localId(userId, model.getClient());
        if (clientLocalId != null) {
            values.put("client_id", clientLocalId);
        }

        // Timestamps are written as text from BaseEntityAccess.asText and are skipped when it
        // returns null.
        String ts = BaseEntityAccess.asText(model.getJoinedAt());
        if (ts != null) {
            values.put("joined_at", ts);
        }

        ts = BaseEntityAccess.asText(model.getLeftAt());
        if (ts != null) {
            values.put("left_at", ts);
        }

        // status feeds the created, joined and accepted filters used by the queries above.
        if (model.getStatus() != null) {
            values.put("status", model.getStatus());
        }

        if (model.getCallerEventType() != null) {
            values.put("caller_event_type", model.getCallerEventType());
        }

        return values;
    }

    @Override
    public boolean isDestroyOnUpdateSupported() {
        return true;
    }
}
