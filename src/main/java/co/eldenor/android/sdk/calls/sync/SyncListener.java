/*
 * Callbacks SyncModule relays from JS: start, stop, data changes, sync messages.
 */
package co.eldenor.android.sdk.calls.sync;

import java.util.Map;

public interface SyncListener {
    void onStart();
    void onStop();
    void onChange(Map<String, Object> data);
    void onSync(String sync);
}
