/*
 * Stand-in for the UserVoice SDK's com.uservoice.uservoicesdk.Config (support portal settings). The SDK is
 * not served by any public Maven repository; there is no portal to identify the user to.
 */
package com.uservoice.uservoicesdk;

public class Config {

    private final String mSite;

    public Config(String site) {
        mSite = site;
    }

    public void identifyUser(String id, String name, String email) {
    }

    String getSite() {
        return mSite;
    }
}
