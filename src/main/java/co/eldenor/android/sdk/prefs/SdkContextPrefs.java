package co.eldenor.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ClientModel;

/**
 * Wrapper around {@link android.content.SharedPreferences} used to persist configuration options
 * and maintain system data buried in shared prefs.
 *
 * <p/>
 * The application is also reliant upon the preference of {@link SdkContextPrefs#setSelfUserId}
 * for the user's ID associated with their registered account.
 *
 */
public final class SdkContextPrefs {

    //region Constants for Preference Keys

    /** SDK preference filename */
    private static final String PREF_FILE_NAME = "EldeNorSdk";

    /** Key for storage of the selected device */
    private static final String DEVICE_ID_KEY = "DeviceId";

    /** Key for storage of the client associated with the selected device */
    private static final String CLIENT_ID_KEY = "ClientId";

    /** Key for storage of the logged in user's ID */
    private static final String SELF_USER_ID_KEY = "SelfUserId";

    /** Key for storage of the logged in contact ID */
    private static final String SELF_CONTACT_ID_KEY = "SelfContactId";

    /** Key for storage of the SSO login flag */
    private static final String SSO_LOGIN_KEY = "SsoLogin";

    /** Key for storage of the oldest retrieved message's creation timestamp */
    private static final String OLDEST_MESSAGE_CREATED_AT = "OldestMessageCreatedAt";

    /** Key for storage of the user's setting for downloading attachments from inbound messages */
    private static final String ATTACHMENT_DOWNLOAD_PREF = "AttachmentDownloadPref";

    /** Key for storage of the flag of log user out on app launch pref */
    private static final String FLAG_LOG_USER_OUT = "FlagLogUserOut";

    /** Key for storage of configured flag in accounts settings call preference*/
    private static final String ACCOUNT_CALL_FUNCTION_KEY = "AccountCallFunction";

    /** Key for storage of user's customizable settings call enabled flag */
    private static final String USER_CALL_FUNCTION_PREF_KEY = "UserPrefCallFunction";

    /** Key for storage of the configured provider in accounts settings call preference*/
    private static final String CONFERENCE_PROVIDER_KEY = "ConferenceProvider";

    /** Key for storage of the configured conference mode in the accounts settings call preference*/
    private static final String CONFERENCE_MODE_KEY = "CallMode";

    /** Key for storage the user's customizable settings mic enabled preference */
    private static final String MIC_KEY = "Mic";

    /** Key for storage the user's customizable settings cam enabled preference */
    private static final String CAM_KEY = "Cam";

    /** Key for storage the flag for the first time that settings have been loaded */
    private static final String FIRST_CONFERENCE_LOAD_SETTINGS_KEY = "FirstLoadSettings";

    //endregion

    /** Constant used for {@link #setAttachmentDownloadPref} to indicate that attachments
     * should always be downloaded. */
    public static final int ATTACHMENT_DOWNLOAD_ALWAYS = 0;

    /** Constant used for {@link #setAttachmentDownloadPref} to indicate that attachments
     * should only be downloaded on WiFi networks.
     * This is the default option for the {@link SdkContextPrefs#getAttachmentDownloadPref}
     * method. */
    public static final int ATTACHMENT_DOWNLOAD_WIFI_ONLY = 1;

    /** Constant used for {@link #setAttachmentDownloadPref} to indicate that attachments
     * should only be downloaded when they are manually selected for download. */
    public static final int ATTACHMENT_DOWNLOAD_SELECTED = 2;

    //region Fields

    /** A SharedPreferences instance for storage of application preferences  */
    private SharedPreferences prefs;

    /** An Editor instance for storage of application preferences */
    private SharedPreferences.Editor editor;

    /**
     * Singleton instance of the SDK preferences.
     */
    private static SdkContextPrefs instance;

    //endregion

    /**
     * Static method for obtaining a singleton instance of the SDK preferences.
     *
     * @return An instance of the SDK preferences.
     */
    public static synchronized SdkContextPrefs getInstance() {
        // Lazily created singleton. Synchronization makes concurrent first callers share one
        // instance.
        if (instance == null) {
            instance = new SdkContextPrefs();
        }
        return instance;
    }

    /**
     * Clears all preferences from this object.
     */
    public void clear() {
        // Removes the whole file for every user, including the per-user conferencing flags.
        editor.clear().apply();
    }

    /**
     * Clears all preferences for the given user.
     */
    public void clear(final String userId) {
        // Each key is removed with its own asynchronous apply(). After this, every getter returns
        // its default, e.g. FirstLoadSettings reads true again.
        editor.remove(userId + "." + DEVICE_ID_KEY).apply();
        editor.remove(userId + "." + CLIENT_ID_KEY).apply();
        editor.remove(userId + "." + SELF_USER_ID_KEY).apply();
        editor.remove(userId + "." + SELF_CONTACT_ID_KEY).apply();
        editor.remove(userId + "." + SSO_LOGIN_KEY).apply();
        editor.remove(userId + "." + OLDEST_MESSAGE_CREATED_AT).apply();
        editor.remove(userId + "." + ATTACHMENT_DOWNLOAD_PREF).apply();
        editor.remove(userId + "." + FLAG_LOG_USER_OUT).apply();
        editor.remove(userId + "." + ACCOUNT_CALL_FUNCTION_KEY).apply();
        editor.remove(userId + "." + USER_CALL_FUNCTION_PREF_KEY).apply();
        editor.remove(userId + "." + CONFERENCE_PROVIDER_KEY).apply();
        editor.remove(userId + "." + CONFERENCE_MODE_KEY).apply();
        editor.remove(userId + "." + MIC_KEY).apply();
        editor.remove(userId + "." + CAM_KEY).apply();
        editor.remove(userId + "." + FIRST_CONFERENCE_LOAD_SETTINGS_KEY).apply();
    }

    //region Device and User ID

    /**
     * Gets the identifier by which the current device has registered.
     *
     * @return identifier of the device that has been registered, or {@code null} if none
     * has been set.
     */
    public String getDeviceId(final String userId) {
        // Keys are "<userId>.<name>", so the same file holds entries for several users.
        return prefs.getString(userId + "." + DEVICE_ID_KEY, null);
    }

    /**
     * Sets the identifier by which the current device has registered.
     *
     * @param deviceId Unique EldeNor identifier for the current device.
     * @return a boolean indicating if the save was successful
     */
    public boolean setDeviceId(final String userId, final String deviceId) {
        return editor.putString(userId + "." + DEVICE_ID_KEY, deviceId).commit();
    }

    /**
     * Gets the Eldenor Client ID associated with the current device.
     *
     * @return client ID, or {@code null} if one has not been assigned.
     */
    public String getClientId(final String userId) {
        return prefs.getString(userId + "." + CLIENT_ID_KEY, null);
    }

    /**
     * Sets the Eldenor Client ID associated with the current device.
     *
     * @param clientId Unique EldeNor identifier for the current client.
     * @return a boolean indicating if the save was successful
     */
    public boolean setClientId(final String userId, final String clientId) {
        return editor.putString(userId + "." + CLIENT_ID_KEY, clientId).commit();
    }

    /**
     * Gets the self user's ID.
     *
     * @return Eldenor self user ID, or {@code -1L} if it is not set yet.
     */
    public long getSelfUserId(final String userId) {
        // -1 means no self user ID has been saved.
        return prefs.getLong(userId + "." + SELF_USER_ID_KEY, -1L);
    }

    /**
     * Sets the self user's ID.
     *
     * @param selfUserId ID of the user
     * @return a boolean indicating if the save was successful
     */
    public boolean setSelfUserId(final String userId, final long selfUserId) {
        return editor.putLong(userId + "." + SELF_USER_ID_KEY, selfUserId).commit();
    }

    /**
     * Gets the self contact ID.
     *
     * @return Eldenor self contact ID, or {@code -1L} if it is not set yet.
     */
    public long getSelfContactId(final String userId) {
        return prefs.getLong(userId + "." + SELF_CONTACT_ID_KEY, -1L);
    }

    /**
     * Sets the self contact ID.
     *
     * @param selfContactId ID of the contact
     * @return a boolean indicating if the save was successful
     */
    public boolean setSelfContactId(final String userId, final long selfContactId) {
        return editor.putLong(userId + "." + SELF_CONTACT_ID_KEY, selfContactId).commit();
    }

    //endregion

    //region SSO Login

    /**
     * Gets the sso login flag.
     *
     * @return boolean indicating if the current login attempts have been used for SSO
     * configuration.
     */
    public boolean getSsoLogin(final String userId) {
        // A missing key reads as false. The contains() check makes that explicit before reading.
        return prefs.contains(userId + "." + SSO_LOGIN_KEY) &&
                prefs.getBoolean(userId + "." + SSO_LOGIN_KEY, false);
    }

    /**
     * Sets a flag which indicates the current login attempts have been used for SSO configuration.
     *
     * @param ssoLogin Whether this login attempt is for sso configuration.
     * @return a boolean indicating if the save was successful
     */
    public boolean setSsoLogin(final String userId, final boolean ssoLogin) {
        return editor.putBoolean(userId + "." + SSO_LOGIN_KEY, ssoLogin).commit();
    }

    //endregion

    /**
     * Gets the createdAt timestamp of the oldest retrieved message.
     *
     * @return a long representing the timestamp, or {@code 0L} if not set
     */
    public long getOldestMessageCreatedAt(final String userId) {
        // 0 means no oldest message timestamp has been recorded yet.
        return prefs.getLong(userId + "." + OLDEST_MESSAGE_CREATED_AT, 0L);
    }

    /**
     * Sets the createdAt timestamp of the oldest retrieved message.
     *
     * @param createdAt A timestamp of the oldest retrieved message.
     * @return a boolean indicating if the save was successful
     */
    public boolean setOldestMessageCreatedAt(final String userId, final long createdAt) {
        return editor.putLong(userId + "." + OLDEST_MESSAGE_CREATED_AT, createdAt).commit();
    }

    //region Conferencing Prefs

    /**
     * Gets the configured conference provider on server
     *
     * @return the provider, or {@link ClientModel.Provider#NONE} by default
     */
    public String getProviderPref(final String userId) {
        // The NONE default matches the fallback in SdkClientPrefHelper, so a fresh user with no
        // conferencing reads as unchanged.
        return prefs.getString(userId + "." + CONFERENCE_PROVIDER_KEY,
                ClientModel.Provider.NONE.toString());
    }

    /**
     * Set the conference provider
     *
     * @param provider the provider to set
     * @return a boolean indicating if the save was successful
     */
    public boolean setProviderPref(final String userId, final String provider) {
        return editor.putString(userId + "." + CONFERENCE_PROVIDER_KEY, provider).commit();
    }

    /**
     * Gets the configured value for account's call function support availability
     * @return a boolean indicating if the call function is available on the account level
     */
    public boolean getAccountCallFunctionPref(final String userId) {
        // This stays false until SdkClientPrefHelper computes and stores it.
        return prefs.getBoolean(userId + "." + ACCOUNT_CALL_FUNCTION_KEY, false);
    }

    /**
     * Changes the configured value for account's call function support availability. If key doesn't
     * exist, it'll be created anew.
     *
     * @param flag the flag to set
     * @return a boolean indicating if the save was successful
     */
    public boolean setAccountCallFunctionPref(final String userId, final boolean flag) {
        return editor.putBoolean(userId + "." + ACCOUNT_CALL_FUNCTION_KEY, flag).commit();
    }

    /**
     * Gets the user preference for call function support availability.
     * <p/>
     * <b>NOTE:</b> User should still be able to disable call functionality even if the customer is
     * configured for call function support.
     *
     * @return the flag registered for the currently logged in user
     */
    public boolean getUserCallFunctionPref( final String userId) {
        // With no stored value the user is assumed to want the call function. The account-level
        // flag still gates it.
        return prefs.getBoolean(userId + "." + USER_CALL_FUNCTION_PREF_KEY, true);
    }

    /**
     * Sets the user preference for call function support availability.
     *
     * @param flag the flag to set
     * @return a boolean indicating if the save was successful
     */
    public boolean setUserCallFunctionPref(final String userId, final boolean flag) {
        return editor.putBoolean(userId + "." + USER_CALL_FUNCTION_PREF_KEY, flag).commit();
    }

    /**
     * Gets the configured conference mode on server
     *
     * @return the mode, or {@link ClientModel.ConferenceMode#NONE} by default
     */
    public String getConferenceModePref(final String userId) {
        // The NONE default is compared case-insensitively by SdkClientPrefHelper.
        return prefs.getString(userId + "." + CONFERENCE_MODE_KEY,
                ClientModel.ConferenceMode.NONE.toString());
    }

    /**
     * Sets the conference mode
     *
     * @param mode the mode to set
     * @return a boolean indicating if the save was successful
     */
    public boolean setConferenceModePref(final String userId, final String mode) {
        return editor.putString(userId + "." + CONFERENCE_MODE_KEY, mode).commit();
    }

    /**
     * Gets the configured input preference mic on server
     *
     * @return the mic preference, or {@link co.eldenor.android.sdk.model.api.ClientModel.OutputPreference#BOTH}
     * by default if none is stored
     */
    public String getMicPref(final String userId) {
        // Falls back to the BOTH string when no mic preference is stored.
        return prefs.getString(userId + "." + MIC_KEY,
                ClientModel.OutputPreference.BOTH.toString());
    }

    /**
     * Sets the configured mic preference
     *
     * @param mic the mic setting
     * @return a boolean indicating if the save was successful
     */
    public boolean setMicPref(final String userId, final String mic) {
        return editor.putString(userId + "." + MIC_KEY, mic).commit();
    }

    /**
     * Gets the configured input preference cam on server
     *
     * @return the cam preference, or {@link co.eldenor.android.sdk.model.api.ClientModel.OutputPreference#BOTH}
     * by default if none is stored
     */
    public String getCamPref(final String userId) {
        // Falls back to the BOTH string when no cam preference is stored.
        return prefs.getString(userId + "." + CAM_KEY,
                ClientModel.OutputPreference.BOTH.toString());
    }

    /**
     * Sets the configured cam preference
     *
     * @param cam the cam setting
     * @return a boolean indicating if the save was successful
     */
    public boolean setCamPref(final String userId, final String cam) {
        return editor.putString(userId + "." + CAM_KEY, cam).commit();
    }

    /**
     * Checks if it is the first time the conference settings (Provider/ConferencingMode) have been
     * loaded.
     *
     * @return first load flag
     */
    public boolean getFirstConferenceLoadSettingsPref(final String userId) {
        // Reads true until setFirstConferenceLoadSettingsPref stores false. clear(userId) makes it
        // true again.
        return prefs.getBoolean(userId + "." + FIRST_CONFERENCE_LOAD_SETTINGS_KEY, true);
    }

    /**
     * Changes the flag if this is the first time the conference settings (Provider/ConferencingMode)
     * have been loaded.
     *
     * @param first flag
     * @return boolean of success of the transaction
     */
    public boolean setFirstConferenceLoadSettingsPref(final String userId, final boolean first) {
        return editor.putBoolean(userId + "." + FIRST_CONFERENCE_LOAD_SETTINGS_KEY, first).commit();
    }

    //endregion

    //region Attachment Download Preferences

    /**
     * Gets a user preference for downloading attachments for new messages.
     *
     * @return one of the values of the ATTACHMENT_DOWNLOAD_* static constants
     */
    public int getAttachmentDownloadPref(final String userId) {
        // Defaults to ATTACHMENT_DOWNLOAD_WIFI_ONLY (1). Neither the getter nor the setter checks
        // that a value is one of the 0 to 2 constants.
        return prefs.getInt(userId + "." + ATTACHMENT_DOWNLOAD_PREF, ATTACHMENT_DOWNLOAD_WIFI_ONLY);
    }

    /**
     * Sets a user preference for the download on new messages.
     *
     * @param pref one of the ATTACHMENT_DOWNLOAD_* static constant values.
     * @return a boolean indicating if the save was successful
     */
    public boolean setAttachmentDownloadPref(final String userId, final int pref) {
        return editor.putInt(userId + "." + ATTACHMENT_DOWNLOAD_PREF, pref).commit();
    }

    //endregion

    /**
     * Gets whether or not the user should be logged out on app launch.
     *
     * @return true if the flag is set
     */
    public boolean getFlagLogUserOutOnAppLaunchPref(final String userId) {
        // A missing flag means the user is not logged out on launch.
        return prefs.getBoolean(userId + "." + FLAG_LOG_USER_OUT, false);
    }

    /**
     * Sets whether or not the user should be logged out on app launch.
     *
     * @param flagLogUserOut whether or not to log out on app launch
     * @return a boolean indicating if the save was successful
     */
    public boolean setFlagLogUserOutOnAppLaunchPref(final String userId, final boolean flagLogUserOut) {
        return editor.putBoolean(userId + "." + FLAG_LOG_USER_OUT, flagLogUserOut).commit();
    }


    private SdkContextPrefs() {
        // EldeNorOrm.context() must be ready before the first getInstance(). The one editor
        // created here is shared by all writes.
        prefs = EldeNorOrm.context().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

}
