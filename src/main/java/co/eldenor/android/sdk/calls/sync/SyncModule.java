package co.eldenor.android.sdk.calls.sync;

import co.eldenor.android.sdk.calls.ReactContextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.ArrayList;
import java.util.List;

@ReactModule(name = SyncModule.MODULE_NAME)
public class SyncModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "Sync";

    /**
     * Static so messages sent before the module exists, or while JS is stopped, are kept; a new
     * module instance drains what an older one queued.
     */
    private static List<String> queue = new ArrayList<>();
    private static SyncListener listener;

    /**
     * Per instance, so a fresh module starts not ready and queues until JS calls onStart.
     */
    private boolean ready = false;

    public SyncModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Sets native sync listener. Callbacks to this listener
     * will happen when the associated JS events in this module
     * are dispatched.
     */
    public static void setListener(SyncListener syncListener) {
        listener = syncListener;
    }

    /**
     * Event received from JS when the synced data changes.
     */
    @ReactMethod
    public void onChange(ReadableMap snapshot) {
        if (listener != null) {
            // A null snapshot from JS would throw here.
            listener.onChange(snapshot.toHashMap());
        }
    }

    /**
     * Event received from JS when it is ready to receive sync
     * messages from native. Queued messages are delivered then.
     */
    @ReactMethod
    public void onStart() {
        // Set before the listener runs so messages synced from inside onStart go out directly
        // rather than into the queue being drained.
        synchronized (SyncModule.class) {
            ready = true;
        }
        if (listener != null) {
            listener.onStart();
        }

        // drain the queue
        synchronized (SyncModule.class) {
            while (ready && !queue.isEmpty()) {
                String message = queue.remove(0);
                sendEvent("sync", message);
            }
        }
    }

    /**
     * Event received from JS when it is no longer listening for
     * messages. Pending messages are discarded; later ones are
     * queued until the next start.
     */
    @ReactMethod
    public void onStop() {
        synchronized (SyncModule.class) {
            ready = false;
        }
        if (listener != null) {
            listener.onStop();
        }
        // Clearing drops messages queued while stopped, so only messages synced after this stop
        // reach the next start.
        synchronized (SyncModule.class) {
            if (!queue.isEmpty()) {
                queue.clear();
            }
        }
    }

    /**
     * Event received from JS with a sync message, forwarded to the listener.
     */
    @ReactMethod
    public void onSync(String sync) {
        if (listener != null) {
            listener.onSync(sync);
        }
    }

    /**
     * Sends a native event to JS.
     *
     * @param eventName The name of the event to send.
     * @param params The params to send with the event.
     */
    public void sendEvent(String eventName, Object params) {
        ReactContextUtils.emitEvent(getReactApplicationContext(), eventName, params);
    }

    public static void sync(String sync) {
        // Deliver to JS now if it is ready, otherwise queue until the next start

        SyncModule module = ReactContextUtils.getNativeModule(SyncModule.class);
        // With no module yet, the message queues and is delivered on the first onStart.
        synchronized (SyncModule.class) {
            if (module != null && module.ready) {
                module.sendEvent("sync", sync);
            } else {
                queue.add(sync);
            }
        }
    }

    /**
     * Gets the module name.
     *
     * @return The String name of the module.
     */
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
