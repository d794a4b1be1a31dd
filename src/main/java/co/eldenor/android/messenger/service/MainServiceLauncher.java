/*
 * Static entry points that start SDK-related work: one queues a badge update on BadgeService, the
 * other sends an in-process broadcast that carries the load-SDK flag.
 */
package co.eldenor.android.messenger.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class MainServiceLauncher {
    private static final String TAG = MainServiceLauncher.class.getSimpleName();

    public static final String FLAG_BADGE_UPDATE = "BADGE_UPDATE";
    public static final String FLAG_LOAD_SDK = "LOAD_SDK";

    public static void startBadgeUpdateIntent(Context context, String sdkUserId) {
        Intent intent = new Intent(FLAG_BADGE_UPDATE);
        // BadgeService.onHandleWork does not read this extra or the action.
        intent.putExtra("sdk_user_id", sdkUserId);
        BadgeService.enqueueWork(context, intent);
    }

    public static void broadcastLoadSdkIntent(Context context) {
        // The intent comes from a notify worker created with a null argument and is addressed with
        // the "base" name and the LOAD_SDK flag. LocalBroadcastManager delivers it only to
        // receivers in this process.
        Intent intent = WorkerFactory.getInstance().createNotifyWorker(null).generateReceiverBroadcastIntent(
            MainApplication.getAppContext(), "base", FLAG_LOAD_SDK);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
