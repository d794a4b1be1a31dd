/*
 * Holds the client-side state of one conference call for one user: the call record, this user's
 * caller record, the conversation, a video flag, and local joined and hold flags. Server updates
 * arrive as lists through updateCall and updateCaller. When nothing is held yet, they adopt the
 * first entry with a non-blank id. Otherwise they copy a non-blank status onto the held record
 * whose id matches. The status predicates read those status strings, so their answers change only
 * after such an update or after the returned model is changed.
 */
package co.eldenor.android.messenger.call;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiConferenceCall;
import co.eldenor.client.api.ApiConferenceCaller;

import java.util.List;

public class CallPackage {
    private static final String TAG = CallPackage.class.getSimpleName();
    private String mConferenceUserId;
    /**
     * Local flag set only through markPackageJoined; it is independent of the caller's server
     * status that isCallerJoined checks.
     */
    private boolean mPackageJoined;
    private ConferenceCallModel mConferenceCall;
    private ConferenceCallerModel mConferenceCaller;
    /**
     * Boxed, but never null after construction because the constructor replaces null with true.
     */
    private Boolean mIsVideoCall;
    private ConversationModel mConversation;

    /**
     * Set only through setHold and false until then.
     */
    private boolean mOnHold;

    public CallPackage(String conferenceUserId, ConferenceCallModel conferenceCall, ConferenceCallerModel conferenceCaller, ConversationModel conversation, Boolean isVideo) {
        this.mConferenceUserId = conferenceUserId;
        this.mConferenceCall = conferenceCall;
        this.mConferenceCaller = conferenceCaller;
        // A null isVideo is treated as a video call.
        this.mIsVideoCall = (isVideo == null) ? true : isVideo;
        this.mConversation = conversation;
    }

    public String getConferenceUserId() {
        return mConferenceUserId;
    }

    public ConferenceCallModel getConferenceCall() {
        return mConferenceCall;
    }

    public Boolean isVideoCall() {
        return mIsVideoCall;
    }

    public ConversationModel getConversation() {
        return mConversation;
    }

    public boolean isMarkedAsJoined() {
        return mPackageJoined;
    }

    public void markPackageJoined(boolean isPackageJoined) {
        this.mPackageJoined = isPackageJoined;
    }

    /**
     * Scans in list order, skipping entries with a blank id. With no held call, the first
     * remaining entry is turned into a new model through the ORM access. Otherwise only the entry
     * whose id equals the held id is used, and its status is copied only when non-blank, so a
     * blank status never clears a known one. Example: held id "7" with status "started", list [id
     * "", id "9", id "7" with status "finished"]: the first is skipped, the second ignored, and
     * the status becomes "finished". An empty list changes nothing.
     */
    public void updateCall(List<ApiConferenceCall> conferenceCs) {
        for (ApiConferenceCall conferenceC : conferenceCs) {
            if (StringUtils.isBlank(conferenceC.getId())) {
                continue;
            }

            if (mConferenceCall == null || conferenceC.getId().equals(mConferenceCall.getId())) {
                BaseApiEntityAccess<ConferenceCallModel, ApiConferenceCall> access = EldeNorOrm.conferenceCallModelAccess();
                if (mConferenceCall == null) {
                    mConferenceCall = access.fromParent(conferenceC);
                } else if (!StringUtils.isBlank(conferenceC.getStatus())) {
                    mConferenceCall.setStatus(conferenceC.getStatus());
                }

                // At most one entry is applied per update, so a later entry with the same id is
                // ignored.
                break;
            }
        }
    }

    /**
     * Same rules as updateCall, applied to this user's caller record instead of the call record.
     */
    public void updateCaller(List<ApiConferenceCaller> conferenceCallers) {
        for (ApiConferenceCaller conferenceCaller : conferenceCallers) {
            if (StringUtils.isBlank(conferenceCaller.getId())) {
                continue;
            }

            if (mConferenceCaller == null || conferenceCaller.getId().equals(mConferenceCaller.getId())) {
                BaseApiEntityAccess<ConferenceCallerModel, ApiConferenceCaller> access = EldeNorOrm.conferenceCallerModelAccess();
                if (mConferenceCaller == null) {
                    mConferenceCaller = access.fromParent(conferenceCaller);
                } else if (!StringUtils.isBlank(conferenceCaller.getStatus())) {
                    mConferenceCaller.setStatus(conferenceCaller.getStatus());
                }

                break;
            }
        }
    }

    /**
     * False when no caller record is held; the status must equal "joined" exactly, case included.
     */
    public boolean isCallerJoined() {
        return mConferenceCaller != null &&
                "joined".equals(mConferenceCaller.getStatus());
    }

    public boolean isCallActive() {
        return mConferenceCall != null &&
                "started".equals(mConferenceCall.getStatus());
    }

    /**
     * Three statuses count as ended. Both this and isCallActive are false for any other status,
     * such as one seen before "started".
     */
    public boolean isCallEnded() {
        return mConferenceCall != null &&
                ("terminated".equals(mConferenceCall.getStatus()) ||
                        "failed".equals(mConferenceCall.getStatus()) ||
                        "finished".equals(mConferenceCall.getStatus()));
    }

    /**
     * True only for "left" or "failed" on a held caller record.
     */
    public boolean isCallerDone() {
        return mConferenceCaller != null &&
                ("left".equals(mConferenceCaller.getStatus()) ||
                        "failed".equals(mConferenceCaller.getStatus()));
    }

    public ConferenceCallerModel getConferenceCaller() {
        return mConferenceCaller;
    }

    public void setHold(boolean isHold) {
        this.mOnHold = isHold;
    }

    public boolean isOnHold() {
        return mOnHold;
    }
}
