/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a push message
 * carrying a data map, built with RemoteMessage.Builder as in the real library.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Only the data map is held, whereas the real message also gives the sender, the message id and
 * the notification.
 */
public final class RemoteMessage {

    private final Map<String, String> mData;

    private RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Builder {

        private final Map<String, String> mData = new HashMap<>();

        /**
         * The address is ignored here, whereas the real builder keeps it.
         */
        public Builder(String to) {
        }

        public Builder setData(Map<String, String> data) {
            mData.clear();
            mData.putAll(data);
            return this;
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mData);
        }
    }
}
