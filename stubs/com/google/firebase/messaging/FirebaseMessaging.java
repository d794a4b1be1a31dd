/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging, which needs
 * Google's servers and the google-services configuration. The registration token is made here: a random
 * UUID-based value, the same for the life of the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String mToken = "stand-in-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The task is returned already finished, whereas the real one completes later, once the token
     * is fetched.
     */
    public Task<String> getToken() {
        return new Task<>(mToken, null);
    }
}
