/*
 * Stores notification behaviour settings in the private "Notifications" preference file. The class
 * keeps no instance: each static method takes a Context and fetches the file itself, and Android
 * returns the same cached SharedPreferences object for a given file name. Most values are per
 * account under "<user>.<Key>", and only the notification-exists flag is global. Getters fall back
 * to the *_DEFAULT constants or to false. Every setter except setNotificationExists commits
 * synchronously and returns whether the write succeeded.
 */
package co.eldenor.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class NotificationPrefs {
    private static final String PREF_FILE_NAME = "Notifications";
    private static final String NOTIFICATION_EXISTS_KEY = "NotificationExists";
    private static final String NOTIFY_WITH_SOUND_KEY = "NotifyWithSound";
    private static final String NOTIFY_FORCE_AUDIO_KEY = "NotifyForceAudio";
    private static final String NOTIFY_WITH_VIBRATE_KEY = "NotifyWithVibrate";
    private static final String NOTIFY_WITH_LIGHT_KEY = "NotifyWithLight";
    private static final String NOTIFY_ALERT_ONCE_KEY = "NotifyAlertOnce";
    /**
     * The stored string is "NotifyOnAllMessages", not a name based on the constant; saved values
     * live under that string, so editing it makes every account read the default again.
     */
    private static final String NOTIFY_WHEN_IN_APP_KEY = "NotifyOnAllMessages";
    private static final String NOTIFY_REMINDER_KEY = "NotifyReminder";
    private static final String NOTIFYING_SINCE_MESSAGE_KEY = "NotifyingSinceMessage";
    private static final String NOTIFYING_SINCE_PREV_LATEST_MESSAGE_ID_KEY = "NotifyingSincePrevLatestMessageId";
    private static final String NOTIFY_MUTE_IN_APP_TOAST_KEY = "NotifyMuteInAppToast";
    /**
     * Stored as "PersistentUnread" without the Notify prefix most other keys use; changing the
     * string would drop saved values.
     */
    private static final String NOTIFY_PERSISTENT_UNREAD_KEY = "PersistentUnread";

    /**
     * Fallbacks for absent keys: sound, vibration and light are on until an account turns them
     * off, the other flags are off, and the reminder and message ids read -1 when never saved.
     */
    private static final boolean NOTIFICATION_EXISTS_DEFAULT = false;
    private static final boolean NOTIFY_WITH_SOUND_DEFAULT = true;
    private static final boolean NOTIFY_FORCE_AUDIO_DEFAULT = false;
    private static final boolean NOTIFY_WITH_VIBRATE_DEFAULT = true;
    private static final boolean NOTIFY_WITH_LIGHT_DEFAULT = true;
    private static final boolean NOTIFY_ALERT_ONCE_DEFAULT = false;
    private static final boolean NOTIFY_WHEN_IN_APP_DEFAULT = false;
    private static final int NOTIFY_REMINDER_DEFAULT = -1;
    private static final long NOTIFYING_SINCE_MESSAGE_DEFAULT = -1;

    /**
     * Private so the class cannot be instantiated; all access goes through the static methods.
     */
    private NotificationPrefs() {
    }

    /**
     * Wipes every account's settings and the global flag; apply() updates memory at once and
     * writes to disk in the background.
     */
    public static void clear(Context context) {
        context.getSharedPreferences(PREF_FILE_NAME, 0).edit().clear().apply();
    }

    /**
     * Removes the global notification-exists flag and eight of this account's keys, each through a
     * fresh editor and its own apply. The prev-latest message id, mute-toast and persistent-unread
     * keys are not among them, so they keep their values.
     */
    public static void clear(Context context, String accountUserName) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, 0);
        prefs.edit().remove(NOTIFICATION_EXISTS_KEY).apply();
        prefs.edit().remove(accountUserName + "." + NOTIFY_WITH_SOUND_KEY).apply();
        prefs.edit().remove(accountUserName + "." + NOTIFY_FORCE_AUDIO_KEY).apply();
        prefs.edit().remove(accountUserName + "." + NOTIFY_WITH_VIBRATE_KEY).apply();
        prefs.edit().remove(accountUserName + "." + NOTIFY_WITH_LIGHT_KEY).apply();
        prefs.edit().remove(accountUserName + "." + NOTIFY_ALERT_ONCE_KEY).apply();
        prefs.edit().remove(accountUserName + "." + NOTIFY_WHEN_IN_APP_KEY).apply();
        prefs.edit().remove(accountUserName + "." + NOTIFY_REMINDER_KEY).apply();
        prefs.edit().remove(accountUserName + "." + NOTIFYING_SINCE_MESSAGE_KEY).apply();
    }

    public static boolean getNotificationExists(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean(NOTIFICATION_EXISTS_KEY, NOTIFICATION_EXISTS_DEFAULT);
    }

    /**
     * Uses apply(), so unlike the other setters it returns nothing and cannot report a failed
     * write; the in-memory value changes at once.
     */
    public static void setNotificationExists(Context context, boolean value) {
        context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putBoolean(NOTIFICATION_EXISTS_KEY, value).apply();
    }

    /**
     * For "alice" this reads "alice.NotifyWithSound"; an account that never saved the setting gets
     * true.
     */
    public static boolean getNotifyWithSound(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean(accountUserName + "." + NOTIFY_WITH_SOUND_KEY, NOTIFY_WITH_SOUND_DEFAULT);
    }

    public static boolean setNotifyWithSound(Context context, String accountUserName, boolean value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putBoolean(accountUserName + "." + NOTIFY_WITH_SOUND_KEY, value).commit();
    }

    public static boolean getNotifyForceAudio(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean(accountUserName + "." + NOTIFY_FORCE_AUDIO_KEY, NOTIFY_FORCE_AUDIO_DEFAULT);
    }

    public static boolean setNotifyForceAudio(Context context, String accountUserName, boolean value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putBoolean(accountUserName + "." + NOTIFY_FORCE_AUDIO_KEY, value).commit();
    }

    public static boolean getNotifyWithVibrate(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean(accountUserName + "." + NOTIFY_WITH_VIBRATE_KEY, NOTIFY_WITH_VIBRATE_DEFAULT);
    }

    public static boolean setNotifyWithVibrate(Context context, String accountUserName, boolean value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putBoolean(accountUserName + "." + NOTIFY_WITH_VIBRATE_KEY, value).commit();
    }

    public static boolean getNotifyWithLight(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean(accountUserName + "." + NOTIFY_WITH_LIGHT_KEY, NOTIFY_WITH_LIGHT_DEFAULT);
    }

    public static boolean setNotifyWithLight(Context context, String accountUserName, boolean value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putBoolean(accountUserName + "." + NOTIFY_WITH_LIGHT_KEY, value).commit();
    }

    public static boolean getNotifyAlertOnce(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean(accountUserName + "." + NOTIFY_ALERT_ONCE_KEY, NOTIFY_ALERT_ONCE_DEFAULT);
    }

    public static boolean setNotifyAlertOnce(Context context, String accountUserName, boolean value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putBoolean(accountUserName + "." + NOTIFY_ALERT_ONCE_KEY, value).commit();
    }

    public static boolean getNotifyWhenInApp(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean(accountUserName + "." + NOTIFY_WHEN_IN_APP_KEY, NOTIFY_WHEN_IN_APP_DEFAULT);
    }

    public static boolean setNotifyWhenInApp(Context context, String accountUserName, boolean value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putBoolean(accountUserName + "." + NOTIFY_WHEN_IN_APP_KEY, value).commit();
    }

    /**
     * Returns -1 when no reminder was saved; any stored int, including 0, comes back unchanged.
     */
    public static int getNotifyReminder(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getInt(accountUserName + "." + NOTIFY_REMINDER_KEY, NOTIFY_REMINDER_DEFAULT);
    }

    public static boolean setNotifyReminder(Context context, String accountUserName, int value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putInt(accountUserName + "." + NOTIFY_REMINDER_KEY, value).commit();
    }

    /**
     * Returns -1 for an account with no stored value; the value is kept as a long, so reading the
     * same key with getInt would throw ClassCastException.
     */
    public static long getNotifyingSinceMessage(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getLong(accountUserName + "." + NOTIFYING_SINCE_MESSAGE_KEY, NOTIFYING_SINCE_MESSAGE_DEFAULT);
    }

    public static boolean setNotifyingSinceMessage(Context context, String accountUserName, long value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putLong(accountUserName + "." + NOTIFYING_SINCE_MESSAGE_KEY, value).commit();
    }

    /**
     * Shares NOTIFYING_SINCE_MESSAGE_DEFAULT, so a missing previous-latest id also reads -1; the
     * key is "<user>.NotifyingSincePrevLatestMessageId".
     */
    public static long getNotifyingPrevLatestMessageId(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getLong(accountUserName + "." + NOTIFYING_SINCE_PREV_LATEST_MESSAGE_ID_KEY, NOTIFYING_SINCE_MESSAGE_DEFAULT);
    }

    public static boolean setNotifyingPrevLatestMessageId(Context context, String accountUserName, long value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putLong(accountUserName + "." + NOTIFYING_SINCE_PREV_LATEST_MESSAGE_ID_KEY, value).commit();
    }

    /**
     * The false fallback is written inline rather than through a named constant, so an account
     * with nothing stored reads as not muted.
     */
    public static boolean getNotifyMuteInAppToast(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean(accountUserName + "." + NOTIFY_MUTE_IN_APP_TOAST_KEY, false);
    }

    public static boolean setNotifyMuteInAppToast(Context context, String accountUserName, boolean value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putBoolean(accountUserName + "." + NOTIFY_MUTE_IN_APP_TOAST_KEY, value).commit();
    }

    /**
     * Likewise falls back to false inline when the account has no stored value.
     */
    public static boolean getNotifyPersistentUnread(Context context, String accountUserName) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).getBoolean(accountUserName + "." + NOTIFY_PERSISTENT_UNREAD_KEY, false);
    }

    public static boolean setNotifyPersistentUnread(Context context, String accountUserName, boolean value) {
        return context.getSharedPreferences(PREF_FILE_NAME, 0).edit().putBoolean(accountUserName + "." + NOTIFY_PERSISTENT_UNREAD_KEY, value).commit();
    }
}
