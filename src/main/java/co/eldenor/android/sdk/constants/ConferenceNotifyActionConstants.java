/*
 * Intent action strings for incoming, ended, cancelled, rejected and clean-up call notifications,
 * plus the NOTIFY_CALL_ACTION string.
 */
package co.eldenor.android.sdk.constants;

public class ConferenceNotifyActionConstants {
    public static final String ACTION_NOTIFY_INCOMING_CALL = "INCOMING_CALL";
    public static final String ACTION_NOTIFY_END_CALL = "END_CALL";
    public static final String ACTION_CANCEL_NOTIFY_INCOMING_CALL = "CANCEL_NOTIFY_INCOMING_CALL";
    public static final String ACTION_NOTIFY_CLEAN_UP_IN_CALL_NOTIFICATIONS = "CLEAN_UP_IN_CALL_NOTIFICATIONS";
    // Intent action for reject button
    public static final String ACTION_NOTIFY_REJECT_CALL = "REJECT_CAL";
    public static final String NOTIFY_CALL_ACTION = "NOTIFY_CALL_ACTION";
}
