/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService. Nothing
 * delivers pushes here (Google's servers are not reachable); a subclass is driven by calling
 * onMessageReceived(RemoteMessage) / onNewToken(String) directly. It is an android.app.Service so it can be
 * declared in the manifest.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
