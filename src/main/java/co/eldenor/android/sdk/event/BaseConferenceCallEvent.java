/*
 * Shared base for conference-call events. Each event carries the conference account's user ID, the
 * call ID and the local caller ID alongside the SDK user ID. Values come either straight from a
 * subclass constructor or from a Bundle, and subclasses override toBundle to write them back out.
 */
package co.eldenor.android.sdk.event;

import android.os.Bundle;

import co.eldenor.android.sdk.util.BundleUtils;

/**
 * Base class for a conference call
 */
public abstract class BaseConferenceCallEvent extends BaseSdkEvent {

    public BaseConferenceCallEvent(String sdkUserId,
                                   String conferenceUserId,
                                   Long conferenceCallId,
                                   Long conferenceCallerId) {
        super(sdkUserId);
        mConferenceUserId = conferenceUserId;
        mConferenceCallId = conferenceCallId;
        mConferenceCallerId = conferenceCallerId;
    }

    /**
     * If a key is missing from the bundle, the user ID becomes null but both IDs become 0, not
     * null, because Bundle.getLong falls back to 0 and the result is then boxed.
     */
    public BaseConferenceCallEvent(Bundle bundle) {
        super(BundleUtils.extractSdkUserId(bundle));
        mConferenceUserId = bundle.getString("EXTRAS_CONFERENCE_USER_ID");
        mConferenceCallId = bundle.getLong("EXTRAS_CALL_ID");
        mConferenceCallerId = bundle.getLong("EXTRAS_CALLER_ID");
    }

    public Bundle toBundle() {
        return null;
    }

    /**
     * The conference account's user ID.
     */
    public String getConferenceUserId(){
        return mConferenceUserId;
    }

    /**
     * The conference call's ID
     */
    public Long getConferenceCallId(){
        return mConferenceCallId;
    }

    /**
     * The local caller's ID.
     */
    public Long getConferenceCallerId(){
        return mConferenceCallerId;
    }

    private String mConferenceUserId;
    private Long mConferenceCallerId;
    private Long mConferenceCallId;
}
