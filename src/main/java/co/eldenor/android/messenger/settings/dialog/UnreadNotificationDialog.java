/*
 * Shows a single-choice dialog for the unread-messages summary notification and applies the picked
 * option for the active user. The checked item comes from two places: whether the unread channel
 * exists and the user's persistent-unread preference. Picking an item first writes the preference.
 * It then either deletes the channel and cancels the shown notification, or rebuilds the channels
 * and starts an update task. Only after that is the listener told and the dialog dismissed.
 * Without an active user context, reading reports Disabled and applying changes nothing.
 */
package co.eldenor.android.messenger.settings.dialog;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tasks.UpdateUnreadNotificationTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.notification.NotificationChannelConstants;
import co.eldenor.android.sdk.notification.NotificationChannelHelper;
import co.eldenor.android.sdk.prefs.NotificationPrefs;
import co.eldenor.android.sdk.worker.NotifyWorker;

/**
 * Chooses the unread-messages summary notification: off (its channel is deleted), on, or on and
 * persistent. The parent list is refreshed after a choice.
 */
public class UnreadNotificationDialog extends AppCompatDialogFragment {

    /**
     * Told after the setting changed, so the settings list can redraw its row.
     */
    public interface SettingsChangeListener {
        void refreshParent();
    }

    /**
     * These values are the indexes of OPTION_LABELS, so the dialog's `which` maps straight onto
     * them. Reordering the labels means renumbering these.
     */
    private static final int OPTION_DISABLED = 0;
    private static final int OPTION_ENABLED = 1;
    private static final int OPTION_PERSISTENT = 2;
    private static final CharSequence[] OPTION_LABELS = {"Disabled", "Enabled", "Enabled and persistent"};

    /**
     * This is a plain field, so a recreated fragment has it null until setSettingsChangeListener
     * is called again. The click handler checks for null.
     */
    private SettingsChangeListener mSettingsChangeListener;

    public void setSettingsChangeListener(SettingsChangeListener listener) {
        mSettingsChangeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Unread messages notification")
                .setSingleChoiceItems(OPTION_LABELS, getCurrentOption(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The option is applied before refreshParent, so the parent reads the new
                        // channel and preference state.
                        applyOption(which);
                        if (mSettingsChangeListener != null) {
                            mSettingsChangeListener.refreshParent();
                        }
                        dismiss();
                    }
                })
                .create();
    }

    /**
     * Derives the checked index. No active user or no unread channel gives 0 (Disabled); otherwise
     * the persistent preference picks 2 or 1. For example, an existing channel with the preference
     * false gives 1.
     */
    private int getCurrentOption() {
        Context context = EldeNorOrm.context();
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null || !NotificationChannelHelper.doesChannelExist(context,
                NotificationChannelConstants.ALL_UNREADS_NOTIFICATION_CHANNEL_ID)) {
            return OPTION_DISABLED;
        }
        return NotificationPrefs.getNotifyPersistentUnread(context, sdkContext.getUserId())
                ? OPTION_PERSISTENT : OPTION_ENABLED;
    }

    private void applyOption(int option) {
        Context context = EldeNorOrm.context();
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            return;
        }
        // The flag is written for every option, so Disabled and Enabled both store false and only
        // option 2 stores true.
        NotificationPrefs.setNotifyPersistentUnread(context, sdkContext.getUserId(),
                option == OPTION_PERSISTENT);
        if (option == OPTION_DISABLED) {
            // Deleting the channel is what getCurrentOption later reads as Disabled.
            NotificationChannelHelper.deleteNotificationChannel(context,
                    NotificationChannelConstants.ALL_UNREADS_NOTIFICATION_CHANNEL_ID);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService may return null, so the cancel is skipped in that case.
            if (notificationManager != null) {
                notificationManager.cancel(NotifyWorker.ALL_UNREAD_MESSAGE_NOTIFICATION_ID);
            }
        } else {
            // Rebuilding is harmless for channels that exist and recreates the deleted one.
            NotificationChannelHelper.buildNotificationChannels(context);
            // Running on THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead
            // of queueing behind them on the default serial executor.
            new UpdateUnreadNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
