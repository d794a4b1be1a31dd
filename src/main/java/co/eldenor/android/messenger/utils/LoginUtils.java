/*
 * Input checks for login forms: an email format test, plus username and password validators that
 * return a localized error string or null when the input passes.
 */
package co.eldenor.android.messenger.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import co.eldenor.messenger.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginUtils {

    /**
     * Null or empty text fails before Android's built-in email pattern runs.
     */
    public final static boolean isValidEmail(CharSequence text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Returns error message or null for valid EldeNor usernames
     */
    public static String validateUsername(final Context context, final String username) {
        // username must be non-null. Length is checked before characters, so "a!" reports too
        // short rather than invalid characters.
        if (username.length() < 4) {
            return context.getResources().getString(R.string.error_username_too_short);
        }
        if (username.length() > 40) {
            return context.getResources().getString(R.string.error_username_too_long);
        }
        // Allows only ASCII letters, digits, underscore, dot, hyphen and plus, at least one of
        // them. "john.doe+1" passes, and "john doe" fails on the space.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_.\\-+]+$");
        Matcher matcher = pattern.matcher(username);
        if (!matcher.matches()) {
            return context.getResources().getString(R.string.error_username_invalid_chars);
        }
        return null;
    }

    /**
     * Returns error message or null for valid EldeNor passwords. Only a
     * minimum length check is done here
     */
    public static String validatePassword(final Context context, final String password) {
        // password must be non-null. Any password of six or more characters passes.
        if (password.length() < 6) {
            return context.getResources().getString(R.string.error_password_too_short);
        }
        return null;
    }

}
