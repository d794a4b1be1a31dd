/*
 * Rejects registration passwords that appear in a list of common passwords read from a bundled
 * asset file. The list is loaded lazily into a static set on the first check and reused
 * afterwards. If loading fails, the check passes the password and tries loading again on the next
 * call.
 */
package co.eldenor.android.messenger.utils;

import android.content.Context;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public final class PasswordUtils {
    private static final String TAG = PasswordUtils.class.getName();
    /**
     * Stays null until a load succeeds.
     */
    private static Set<String> sBlacklist;

    private PasswordUtils() {
    }

    /**
     * Provides a basic password check based on a list of commonly-used passwords
     * that should not be allowed when registering an account
     * @param password the password to check
     * @return String describing why password is invalid, or null if okay
     */
    public static String checkIfPasswordIsBlacklisted(String password) {
        if (sBlacklist == null) {
            sBlacklist = loadPasswords();
        }

        // A failed load is logged and treated as no match, so a missing asset does not block
        // registration.
        if (sBlacklist == null) {
            Log.w(TAG, "Failed to load password blacklist");
            return null;
        }

        // Matching is exact and case-sensitive on whole lines, so "Password" and "password" are
        // separate entries.
        if (sBlacklist.contains(password)) {
            return "Password too common";
        } else {
            return null;
        }
    }

    private static Set<String> loadPasswords() {
        return readFileLines(MainApplication.getAppContext(), "passwords.txt");
    }

    /**
     * Each line becomes one set entry, and duplicate lines collapse into one. An IOException while
     * opening or reading returns null, which the caller treats as not loaded.
     */
    private static Set<String> readFileLines(Context context, String filename) {
        Set<String> lines = new HashSet<>();

        InputStream is;
        BufferedReader br;
        try {
            is = context.getAssets().open(filename);
            br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Error reading blacklisted password file: " + ex);
            return null;
        }

        try {
            br.close();
        } catch (IOException ex) {
            Log.w(TAG, "Error closing blacklisted password file: " + ex);
        }

        return lines;
    }
}
