/*
 * Wraps one private SharedPreferences file of app-wide settings: user id, username, base URL,
 * forced-logout reason, drawer state and the show-archived toggle. There is a single lazily
 * created instance per process, built from EldeNorOrm's context, and every write goes through one
 * shared Editor. The user id, URL and username setters commit synchronously and return whether the
 * write succeeded, while the others use apply. Getters return null, -1 or false when nothing is
 * stored.
 */
package co.eldenor.android.messenger.main;

import android.content.Context;
import android.content.SharedPreferences;

import co.eldenor.android.sdk.dao.EldeNorOrm;

/**
 * Convenience class for getting application preferences which are not dependent on the
 * active user in an application context.
 */
public final class MainPreferences {
    private static final String PREF_FILE_NAME = "co.eldenor.messenger";
    private static final String BASE_URL_KEY = "baseURL";
    private static final String USER_ID_KEY = "userID";
    private static final String USER_NAME_KEY = "username";
    private static final String FORCED_LOGOUT_REASON_KEY = "forcedLogout";
    private static final String DRAWER_STATE_KEY = "drawerState";
    private static final String SHOW_ARCHIVED_KEY = "showArchived";
    private static MainPreferences sInstance;
    private SharedPreferences mPrefs;
    /**
     * Reused by every setter; each put is flushed right away by its own commit or apply.
     */
    private SharedPreferences.Editor mEditor;

    private MainPreferences() {
        Context context = EldeNorOrm.context();
        // Mode 0 is MODE_PRIVATE. Uses the ORM's context, so EldeNorOrm must be initialised
        // before first use.
        mPrefs = context.getSharedPreferences(PREF_FILE_NAME, 0);
        mEditor = mPrefs.edit();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized MainPreferences getInstance() {
        if (sInstance == null) {
            sInstance = new MainPreferences();
        }

        return sInstance;
    }

    /**
     * Removes every key, including the user id and base URL, and is written with apply.
     */
    public void clear() {
        mEditor.clear().apply();
    }

    public String getUserId() {
        return mPrefs.getString(USER_ID_KEY, null);
    }

    public boolean setUserId(String userId) {
        return mEditor.putString(USER_ID_KEY, userId).commit();
    }

    public String getBaseUrl() {
        return mPrefs.getString(BASE_URL_KEY, null);
    }

    public boolean setBaseUrl(String url) {
        return mEditor.putString(BASE_URL_KEY, url).commit();
    }

    public String getUsername() {
        return mPrefs.getString(USER_NAME_KEY, null);
    }

    public boolean setUsername(String username) {
        return mEditor.putString(USER_NAME_KEY, username).commit();
    }

    /**
     * Returns -1 when no forced logout has been recorded.
     */
    public int getForcedLogoutReason() {
        return mPrefs.getInt(FORCED_LOGOUT_REASON_KEY, -1);
    }

    public void setForcedLogoutReason(int reason) {
        mEditor.putInt(FORCED_LOGOUT_REASON_KEY, reason).apply();
    }

    public boolean getDrawerState() {
        return mPrefs.getBoolean(DRAWER_STATE_KEY, false);
    }

    public void setDrawerState(boolean drawerOpen) {
        mEditor.putBoolean(DRAWER_STATE_KEY, drawerOpen).apply();
    }

    public boolean getShowArchivedState() {
        return mPrefs.getBoolean(SHOW_ARCHIVED_KEY, false);
    }

    public void setShowArchivedState(boolean showArchived) {
        mEditor.putBoolean(SHOW_ARCHIVED_KEY, showArchived).apply();
    }
}
