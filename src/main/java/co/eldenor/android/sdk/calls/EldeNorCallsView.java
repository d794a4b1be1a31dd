/*
 * A frame layout that owns a React application context for the call UI. The constructor registers
 * the native modules on that context and publishes it through ReactContextUtils so that code
 * outside the view can reach them. The setters and switchTo build up the call UI properties in one
 * bundle that lasts between calls, and dispose releases the context.
 */
package co.eldenor.android.sdk.calls;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import co.eldenor.android.sdk.calls.sync.SyncModule;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Hosts the call UI, which is a React view, together with its React context and the native modules
 * the call UI talks to (ClientAccess, Sync, AudioMode and LockScreen). The mode, base URL, client id,
 * call id and hold flag are the properties the call UI is started with; switchTo hands them over.
 * The React view itself is not added: the call UI's JS bundle and the React Native runtime are not
 * part of this build.
 */
public class EldeNorCallsView extends FrameLayout {
    private static final String TAG = "EldeNorCallsView";

    // Names of the call UI properties
    private static final String PROP_MODE = "mode";
    private static final String PROP_BASE_URL = "baseUrl";
    private static final String PROP_CLIENT_ID = "clientId";
    private static final String PROP_CALL_ID = "callId";
    private static final String PROP_HOLD = "hold";

    /**
     * Kept between switchTo calls: mode and base URL stay until they are set again, while each
     * switchTo overwrites client, call and hold.
     */
    private final Bundle mProperties = new Bundle();
    private ReactApplicationContext mReactContext;

    public EldeNorCallsView(Context context) {
        super(context);
        mReactContext = new ReactApplicationContext(context);
        mReactContext.addNativeModule(new ClientAccessModule(mReactContext));
        mReactContext.addNativeModule(new SyncModule(mReactContext));
        mReactContext.addNativeModule(new AudioModeModule(mReactContext));
        mReactContext.addNativeModule(new LockScreenModule(mReactContext));
        // Replaces any context published earlier, so the most recently created view wins.
        ReactContextUtils.setReactContext(mReactContext);
    }

    /**
     * ClientModel.ConferenceMode name, AUDIO_ONLY or AUDIO_VIDEO; used from the next switchTo.
     */
    public void setMode(String mode) {
        mProperties.putString(PROP_MODE, mode);
    }

    /**
     * Server the call UI connects to; used from the next switchTo.
     */
    public void setBaseUrl(String baseUrl) {
        mProperties.putString(PROP_BASE_URL, baseUrl);
    }

    /**
     * Shows the given call of the given client in the call UI, held or live. A null call id shows
     * the client's calls with none selected.
     */
    public void switchTo(String clientId, String callId, boolean hold) {
        mProperties.putString(PROP_CLIENT_ID, clientId);
        // A null call id is stored as a null string value, which is how the no-selection case is
        // passed on.
        mProperties.putString(PROP_CALL_ID, callId);
        mProperties.putBoolean(PROP_HOLD, hold);
        Log.d(TAG, "Call UI properties: mode=" + mProperties.getString(PROP_MODE)
                + " callId=" + callId + " hold=" + hold);
    }

    /**
     * Releases the React context; the view is not used again afterwards.
     */
    public void dispose() {
        if (mReactContext != null) {
            mReactContext.onHostDestroy();
            // Cleared only if the published context is still this view's, so disposing an older
            // view does not unpublish a newer view's context.
            if (ReactContextUtils.getReactContext() == mReactContext) {
                ReactContextUtils.setReactContext(null);
            }
            // Nulled so that a second dispose leaves the context alone.
            mReactContext = null;
        }
        removeAllViews();
    }
}
