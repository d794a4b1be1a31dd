/*
 * Registers the SDK's notification channel groups and channels with the system
 * NotificationManager, and offers delete and existence checks by channel id. Below Android 8.0,
 * where channels do not exist, every public method except isAPIO does nothing or returns false.
 * buildNotificationChannels creates the three groups first and then seven channels, each placed in
 * a group with its own importance and badge setting. buildNotificationChannel is the shared step
 * that configures one channel and hands it to the manager.
 */
package co.eldenor.android.sdk.notification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import co.eldenor.android.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannelHelper {
    /**
     * Can be called repeatedly. Re-creating an existing channel id updates its name and
     * description but does not reset the importance, sound or vibration the device already holds.
     */
    public static void buildNotificationChannels(Context context) {
        // NotificationChannel and NotificationChannelGroup exist only from API 26, so the whole
        // build is skipped on older devices.
        if (isAPIO()) {
            // Groups are registered before any channel, so each channel's group id names a group
            // the manager already knows.
            buildNotificationGroups(context);

            //Logout
            buildNotificationChannel(context,
                    NotificationChannelConstants.LOGOUT_NOTIFICATION_CHANNEL_ID,
                    NotificationChannelConstants.GENERAL_CHANNEL_GROUP_ID,
                    context.getString(R.string.logout_notification_channel_name),
                    context.getString(R.string.logout_notification_channel_description),
                    NotificationManager.IMPORTANCE_DEFAULT,
                    false);

            //Message Sending Failed
            buildNotificationChannel(context,
                    NotificationChannelConstants.MESSAGE_SEND_FAILED_NOTIFICATION_CHANNEL_ID,
                    NotificationChannelConstants.MESSAGE_CHANNEL_GROUP_ID,
                    context.getString(R.string.message_failed_notification_channel_name),
                    context.getString(R.string.message_failed_notification_channel_description),
                    NotificationManager.IMPORTANCE_DEFAULT,
                    false);

            //New Message
            buildNotificationChannel(context,
                    NotificationChannelConstants.NEW_MESSAGE_NOTIFICATION_CHANNEL_ID,
                    NotificationChannelConstants.MESSAGE_CHANNEL_GROUP_ID,
                    context.getString(R.string.new_message_notification_channel_name),
                    context.getString(R.string.new_message_notification_channel_description),
                    NotificationManager.IMPORTANCE_DEFAULT,
                    true);

            //All Unreads
            buildNotificationChannel(context,
                    NotificationChannelConstants.ALL_UNREADS_NOTIFICATION_CHANNEL_ID,
                    NotificationChannelConstants.MESSAGE_CHANNEL_GROUP_ID,
                    context.getString(R.string.all_unreads_notification_channel_name),
                    context.getString(R.string.all_unread_notification_channel_description),
                    NotificationManager.IMPORTANCE_MIN,
                    true);

            //In Call
            buildNotificationChannel(context,
                    NotificationChannelConstants.IN_CALL_NOTIFICATION_CHANNEL_ID,
                    NotificationChannelConstants.CALL_CHANNEL_GROUP_ID,
                    context.getString(R.string.in_call_notification_channel_name),
                    context.getString(R.string.in_call_notification_channel_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    false);

            //Incoming Calls
            buildNotificationChannel(context,
                    NotificationChannelConstants.INCOMING_CALLS_NOTIFICATION_CHANNEL_ID,
                    NotificationChannelConstants.CALL_CHANNEL_GROUP_ID,
                    context.getString(R.string.incoming_notification_channel_name),
                    context.getString(R.string.incoming_notification_channel_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    true);

            //Missed Calls
            buildNotificationChannel(context,
                    NotificationChannelConstants.MISSED_CALL_NOTIFICATION_CHANNEL_ID,
                    NotificationChannelConstants.CALL_CHANNEL_GROUP_ID,
                    context.getString(R.string.missed_notification_channel_name),
                    context.getString(R.string.missed_notification_channel_description),
                    NotificationManager.IMPORTANCE_DEFAULT,
                    true);
        }
    }

    /**
     * Registers only the incoming-calls channel, with the same arguments buildNotificationChannels
     * uses for it, and creates no groups itself.
     */
    public static void buildIncomingCallNotification(Context context){
        if (isAPIO()) {
            buildNotificationChannel(context,
                    NotificationChannelConstants.INCOMING_CALLS_NOTIFICATION_CHANNEL_ID,
                    NotificationChannelConstants.CALL_CHANNEL_GROUP_ID,
                    context.getString(R.string.incoming_notification_channel_name),
                    context.getString(R.string.incoming_notification_channel_description),
                    NotificationManager.IMPORTANCE_HIGH,
                    true);
        }
    }

    private static void buildNotificationGroups(Context context) {
        final NotificationChannelGroup generalGroup = new NotificationChannelGroup(
                NotificationChannelConstants.GENERAL_CHANNEL_GROUP_ID,
                context.getString(R.string.general_group_name)
        );
        final NotificationChannelGroup messageGroup = new NotificationChannelGroup(
                NotificationChannelConstants.MESSAGE_CHANNEL_GROUP_ID,
                context.getString(R.string.message_group_name)
        );
        final NotificationChannelGroup callGroup = new NotificationChannelGroup(
                NotificationChannelConstants.CALL_CHANNEL_GROUP_ID,
                context.getString(R.string.call_group_name)
        );

        // All three groups go to the manager in a single createNotificationChannelGroups call.
        List<NotificationChannelGroup> channelGroups = new ArrayList<>();
        channelGroups.add(generalGroup);
        channelGroups.add(messageGroup);
        channelGroups.add(callGroup);

        NotificationManager notificationManager = getNotificationManager(context);
        //noinspection ConstantConditions
        notificationManager.createNotificationChannelGroups(channelGroups);
    }

    /**
     * Builds one channel from the given values. A null groupId leaves the channel ungrouped, and
     * showBadge decides whether the launcher may badge its notifications.
     */
    private static void buildNotificationChannel(Context context, String channelId, String groupId,
                                                 String channelName, String channelDescription, int importance, boolean showBadge) {
        final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription(channelDescription);
        // Badges are on for the new message, all unreads, incoming calls and missed call channels,
        // and off for logout, send failed and in call.
        notificationChannel.setShowBadge(showBadge);
        if(groupId != null)
            notificationChannel.setGroup(groupId);
        //To disable sound and vibration from incoming call channel
        if (channelId.equalsIgnoreCase(NotificationChannelConstants.INCOMING_CALLS_NOTIFICATION_CHANNEL_ID)) {
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
        }

        NotificationManager notificationManager = getNotificationManager(context);
        //noinspection ConstantConditions
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Re-creating a deleted id later restores the old channel with the settings it had before
     * deletion.
     */
    public static void deleteNotificationChannel(Context context, String channelId) {
        if(isAPIO()) {
            NotificationManager notificationManager = getNotificationManager(context);
            //noinspection ConstantConditions
            notificationManager.deleteNotificationChannel(channelId);
        }
    }

    /**
     * True from Android 8.0 (API 26), the first release with notification channels.
     */
    public static boolean isAPIO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Returns false below API 26, since no channels exist there. Above it, an unregistered id
     * makes getNotificationChannel return null, and so this returns false.
     */
    public static boolean doesChannelExist(Context context, String channelId) {
        if(isAPIO()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //noinspection ConstantConditions
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            return notificationChannel != null;
        } else {
            return false;
        }
    }

    /**
     * Shared lookup of the system NotificationManager; doesChannelExist performs the same cast
     * inline.
     */
    private static NotificationManager getNotificationManager(Context context){
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
