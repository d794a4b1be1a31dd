package co.eldenor.android.messenger.worker;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.worker.BadgeWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Worker that updates unread notifications and the launcher badge count.
 */
public class EldeNorBadgeWorker extends BadgeWorker {

    private static final String TAG = EldeNorBadgeWorker.class.getSimpleName();

    private static final int MAX_BADGE_VALUE = 9999;

    @Override
    public void doWork() {
        super.doWork();

        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {

            // Update notifications & badge count
            try {
                // Update all unread notifications
                WorkerFactory.getInstance().createNotifyWorker().updateAllUnreadsNotification(sdkContext.getUserId());

                // Update the app's launcher icon/badge number
                updateBadgeCount(sdkContext.getUserId());
            } catch (Exception e) {
                Log.e(TAG, "Exception caught during badge update", e);
            }

        }
    }

    private void updateBadgeCount(String owner) {
        // Update badge count, capped at a maximum value
        long unreadCount = EldeNorOrm.conversationModelAccess().getTotalUnreadCount(owner);
        int badgeValue = unreadCount > MAX_BADGE_VALUE ? MAX_BADGE_VALUE : (int) unreadCount;

        // Apply badge count update to app launcher
        try {
            ShortcutBadger.applyCount(MainApplication.getAppContext(), badgeValue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to update badge", e);
        }
    }
}
