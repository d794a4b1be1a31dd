/*
 * Remembers the last push token per account in the private "DeviceDetail" preference file, under
 * keys like "alice.LastPushToken". A lazily created singleton opens the file from EldeNorOrm's
 * context and keeps one editor, whose writes are each flushed at once.
 */
package co.eldenor.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import co.eldenor.android.sdk.dao.EldeNorOrm;

public final class DeviceDetailPrefs {
    private static final String PREF_FILE_NAME = "DeviceDetail";
    private static final String LAST_PUSH_TOKEN_KEY = "LastPushToken";

    private static DeviceDetailPrefs instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private DeviceDetailPrefs() {
        Context applicationContext = EldeNorOrm.context();
        prefs = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
        editor = prefs.edit();
    }

    public static synchronized DeviceDetailPrefs getInstance() {
        if (instance == null) {
            instance = new DeviceDetailPrefs();
        }

        return instance;
    }

    public void clear() {
        editor.clear().apply();
    }

    /**
     * Removes only this account's token; the tokens of other accounts stay in the file.
     */
    public void clear(String accountUserName) {
        editor.remove(accountUserName + "." + LAST_PUSH_TOKEN_KEY).apply();
    }

    /**
     * Falls back to an empty string instead of null, so for an account with no stored token, e.g.
     * "bob", the result is "" and comparing it never throws.
     */
    public String getLastPushToken(String accountUserName) {
        return prefs.getString(accountUserName + "." + LAST_PUSH_TOKEN_KEY, "");
    }

    /**
     * commit() writes synchronously and returns false if the disk write failed.
     */
    public boolean setLastPushToken(String accountUserName, String value) {
        return editor.putString(accountUserName + "." + LAST_PUSH_TOKEN_KEY, value).commit();
    }
}
