package co.eldenor.android.messenger.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.NetworkUtils;

/**
 * BroadcastReceiver that listens for network availability changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

  private static final String TAG = NetworkChangeReceiver.class.getName();

  /**
   * Shared by every receiver instance, so reconnect work runs once per offline-to-online
   * transition rather than once per broadcast.
   */
  private static boolean sConnected = false;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (NetworkUtils.isOnline(context)) {
      // Repeated "online" broadcasts while already connected are ignored; only a change from
      // offline triggers the reconnect work.
      if (!sConnected) {
        Log.d(TAG, "Network state changed to available");

        // Set connected to true
        sConnected = true;

        // Trigger action for reconnect
        onNetworkReconnect(context);
      }
    } else {
      Log.d(TAG, "Network is unavailable");

      // Set connected to false
      sConnected = false;
    }
  }

  /**
   * Does nothing when no user is active, so a reconnect before login starts no sync or transfers.
   */
  private void onNetworkReconnect(Context context) {
    // Get active user
    SdkContext userContext = MainApplication.getActiveUserContext();
    if (userContext == null) {
      return;
    }

    // Sync on reconnect
    SdkServiceLauncher.startUserSyncWork(context, userContext.getUserId());

    // Resume attachment transfers on reconnect
    SdkServiceLauncher.startAttachmentTransferIntent(EldeNorOrm.context(), userContext.getUserId());
  }
}
