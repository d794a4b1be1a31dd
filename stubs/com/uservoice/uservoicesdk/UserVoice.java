/*
 * Stand-in for the UserVoice SDK's com.uservoice.uservoicesdk.UserVoice (the support portal). The SDK is not
 * served by any public Maven repository; launching the portal only logs.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.util.Log;

public class UserVoice {

    private static final String TAG = "UserVoice";
    private static Config sConfig;

    public static void init(Config config, Context context) {
        sConfig = config;
    }

    public static void launchUserVoice(Context context) {
        Log.i(TAG, "Support portal " + (sConfig != null ? sConfig.getSite() : "(not initialised)")
                + " is not available here");
    }
}
