/*
 * Holds the string ids under which notification channels and channel groups are registered and
 * looked up.
 */
package co.eldenor.android.sdk.notification;

/**
 * Android keeps a channel under its id, so changing a value here registers a new channel and
 * leaves the old one on existing installs.
 */
public class NotificationChannelConstants {

    //Notification Channels
    public static final String LOGOUT_NOTIFICATION_CHANNEL_ID = "logout_notification_id";
    public static final String MESSAGE_SEND_FAILED_NOTIFICATION_CHANNEL_ID = "message_send_failed_notification_id";
    public static final String NEW_MESSAGE_NOTIFICATION_CHANNEL_ID = "new_message_notification_id";
    public static final String ALL_UNREADS_NOTIFICATION_CHANNEL_ID = "muted_new_message_notification_id";
    public static final String IN_CALL_NOTIFICATION_CHANNEL_ID = "in_call_notification_id";
    public static final String INCOMING_CALLS_NOTIFICATION_CHANNEL_ID = "incoming_calls_notification_id";
    public static final String MISSED_CALL_NOTIFICATION_CHANNEL_ID = "missed_call_notification_id";
    public static final String INCOMING_CALL_NOTIFICATION_CHANNEL_ID = "incoming_call_notification_id";

    //Notification Groups
    public static final String GENERAL_CHANNEL_GROUP_ID = "general_group_channel_id";
    /**
     * Group ids tie channels to the groups created by NotificationChannelHelper.
     */
    public static final String MESSAGE_CHANNEL_GROUP_ID = "message_group_channel_id";
    public static final String CALL_CHANNEL_GROUP_ID = "call_group_channel_id";
}
