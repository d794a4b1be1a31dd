/*
 * Turns a list of account-registration validation errors into one user-facing text, with one
 * bullet line per recognised error under a fixed heading.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.sdk.operation.AccountOperations;

import java.util.List;

public final class OperationUtil {

    private static final String TAG = OperationUtil.class.getName();

    private OperationUtil() { }

    /**
     * The heading is always included, so an empty list yields only "Please check the following:
     * \n". A null list, or a null entry reaching the switch, throws NullPointerException. For
     * [EMAIL_REQUIRED, PASSWORD_MISMATCH] the result is the heading followed by "- Email is
     * required\n- Passwords do not match\n". Lines follow list order, and duplicate errors produce
     * repeated lines.
     */
    public static String summarizeValidation(List<AccountOperations.RegistrationError> errors) {
        String summary = "Please check the following: \n";
        for (AccountOperations.RegistrationError error : errors) {
            switch (error) {
                case FIRST_NAME_REQUIRED:
                    summary += "- First name is required\n";
                    break;
                case LAST_NAME_REQUIRED:
                    summary += "- Last name is required\n";
                    break;
                case LOGIN_REQUIRED:
                    summary += "- User name is required\n";
                    break;
                case EMAIL_REQUIRED:
                    summary += "- Email is required\n";
                    break;
                case PASSWORD_REQUIRED:
                    summary += "- Password is required\n";
                    break;
                case PASSWORD_CONFIRM_REQUIRED:
                    summary += "- Password confirmation is required\n";
                    break;
                case FIRST_NAME_TOO_LONG:
                    summary += "- First name is too long\n";
                    break;
                case LAST_NAME_TOO_LONG:
                    summary += "- Last name is too long\n";
                    break;
                case LOGIN_TOO_SHORT:
                    summary += "- User name is too short\n";
                    break;
                case LOGIN_TOO_LONG:
                    summary += "- User name is too long\n";
                    break;
                case LOGIN_ILLEGAL_CHARS:
                    summary += "- User name is invalid\n";
                    break;
                case EMAIL_INVALID:
                    summary += "- Email is invalid\n";
                    break;
                case PASSWORD_MISMATCH:
                    summary += "- Passwords do not match\n";
                    break;
                case PASSWORD_TOO_SHORT:
                    summary += "- Password is too short\n";
                    break;
                case PASSWORD_TOO_WEAK:
                    summary += "- Password is too weak\n";
                    break;
                case MOBILE_PHONE_INVALID:
                    summary += "- Mobile phone is invalid\n";
                    break;
                default:
                    // Error values with no case here add nothing to the summary and are only
                    // logged as a warning, so the text can end up as the heading alone.
                    Log.w(TAG, "Unknown registration error encountered: " + error);
            }
        }
        return summary;
    }
}
