/*
 * Sends each message to logcat through Log.println at its priority, under the fixed
 * "EldeNorCallsSDK" tag.
 */
package co.eldenor.android.sdk.calls.log;

import android.util.Log;

public class EldeNorDefaultLogHandler extends EldeNorBaseLogHandler {

    private static final String TAG = "EldeNorCallsSDK";

    @Override
    public void doLog(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    @Override
    public String getDefaultTag() {
        return TAG;
    }
}
