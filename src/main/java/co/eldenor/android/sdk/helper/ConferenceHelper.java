/*
 * Holds one process-wide ConferenceHelper with a Context and two hooks whose base bodies do
 * nothing.
 */
package co.eldenor.android.sdk.helper;

import android.content.Context;

import co.eldenor.client.api.ApiSyncChangeSet;

public class ConferenceHelper {

    private static ConferenceHelper instance;

    /**
     * Can be assigned only once: a second call throws IllegalStateException, even with the same
     * instance, and getInstance returns null until the first call.
     */
    public static void setInstance(ConferenceHelper newInstance) {
        if (instance != null) {
            throw new IllegalStateException("Conference helper has been already assigned");
        }
        instance = newInstance;
    }

    public static ConferenceHelper getInstance() {
        return instance;
    }

    private Context mContext;

    public void setContext(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void onConferenceRelatedApiChanged(ApiSyncChangeSet changeSet) {
        // no-op by default
    }

    public void loadSdkIfNeeded() {
        // no-op by default
    }
}
