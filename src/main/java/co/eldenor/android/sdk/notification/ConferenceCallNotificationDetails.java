package co.eldenor.android.sdk.notification;

import android.os.Bundle;

/**
 * Details of one conference call read from the call extras bundle ("EXTRAS_*" keys plus the SDK
 * user id). A copy of the whole bundle is kept, so toBundle() hands on every extra, the SDK user
 * id included. Id getters give null when their key is absent.
 */
public class ConferenceCallNotificationDetails {

    private final Bundle mExtras;

    public ConferenceCallNotificationDetails(Bundle extras) {
        this.mExtras = extras == null ? new Bundle() : new Bundle(extras);
    }

    public Long getCallId() {
        return getLong("EXTRAS_CALL_ID");
    }

    public Long getConversationId() {
        return getLong("EXTRAS_CONVERSATION_ID");
    }

    public Long getUserId() {
        return getLong("EXTRAS_USER_ID");
    }

    public String getConferenceUserId() {
        return mExtras.getString("EXTRAS_CONFERENCE_USER_ID");
    }

    public String getConversationName() {
        return mExtras.getString("EXTRAS_CONVERSATION_NAME");
    }

    public String getDisplayName() {
        return mExtras.getString("EXTRAS_DISPLAY_NAME");
    }

    /**
     * A new copy of the extras the details were made from.
     */
    public Bundle toBundle() {
        return new Bundle(mExtras);
    }

    private Long getLong(String key) {
        return mExtras.containsKey(key) ? mExtras.getLong(key) : null;
    }
}
