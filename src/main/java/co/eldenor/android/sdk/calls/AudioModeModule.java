/*
 * Native module that the call UI's JS calls to switch audio modes. setMode checks the mode and
 * turns failures into promise rejections. applyMode then either asks each Telecom connection for a
 * route, or sets the AudioManager mode and speaker itself when there is no connection getter, the
 * connection service is off or the mode is DEFAULT. The app sets the connection getter once
 * through a static setter, and every module instance reads it.
 */
package co.eldenor.android.sdk.calls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.util.List;

/**
 * Sets the device audio up for the call UI: normal audio outside calls, the earpiece (or a wired
 * headset) for audio calls and the speaker for video calls. While calls run through the connection
 * service, Telecom owns the audio, so the route is asked of the call connections instead.
 */
@ReactModule(name = AudioModeModule.MODULE_NAME)
public class AudioModeModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "AudioMode";
    private static final String TAG = "AudioModeModule";

    // Audio modes JS may ask for
    public static final int DEFAULT = 0;
    public static final int AUDIO_CALL = 1;
    public static final int VIDEO_CALL = 2;

    /**
     * Static, so the getter set once by the app is kept across React context reloads.
     */
    private static ConnectionGetter connectionGetter;

    public AudioModeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static void setConnectionGetter(ConnectionGetter getter) {
        connectionGetter = getter;
    }

    /**
     * Event received from JS when the call UI changes its audio mode. The promise resolves with
     * true once the mode is applied and is rejected for an unknown mode or a failure.
     */
    @ReactMethod
    public void setMode(int mode, Promise promise) {
        // Only 0, 1 and 2 are accepted; any other value rejects the promise without touching
        // audio.
        if (mode != DEFAULT && mode != AUDIO_CALL && mode != VIDEO_CALL) {
            promise.reject(new IllegalArgumentException("Invalid audio mode " + mode));
            return;
        }
        try {
            applyMode(mode);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set audio mode " + mode, e);
            promise.reject(e);
        }
    }

    @SuppressLint("NewApi")
    private void applyMode(int mode) {
        boolean speaker = mode == VIDEO_CALL;
        // Read once into a local, so a concurrent setConnectionGetter cannot change the getter
        // between the check and its use.
        ConnectionGetter getter = connectionGetter;

        // DEFAULT never goes through Telecom, so returning to DEFAULT always resets AudioManager
        // to normal mode. Example: VIDEO_CALL with the connection service on sets ROUTE_SPEAKER on
        // every connection and returns without touching AudioManager.
        if (mode != DEFAULT && getter != null && getter.useConnectionService()) {
            int route = speaker ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_WIRED_OR_EARPIECE;
            for (Connection connection : getter.getConnections()) {
                connection.setAudioRoute(route);
            }
            return;
        }

        AudioManager audioManager = (AudioManager) getReactApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // Example: AUDIO_CALL on this path gives MODE_IN_COMMUNICATION with the speaker off, and
        // DEFAULT gives MODE_NORMAL with the speaker off.
        audioManager.setMode(mode == DEFAULT ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(speaker);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Gives the module the app's live call connections, and whether calls use the connection
     * service at all.
     */
    public interface ConnectionGetter {
        List<Connection> getConnections();

        boolean useConnectionService();
    }
}
