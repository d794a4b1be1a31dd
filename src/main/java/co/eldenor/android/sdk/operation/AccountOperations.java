/*
 * Performs unauthenticated account actions (sign-up, validation, password recovery and reset)
 * against the server through a freshly built API client, and authenticated password changes
 * through the session connection, retrying once after a refresh when authorization fails. Every
 * server reply passes through processRegistrationResults, which turns the response key into a
 * success flag plus the server's message text. A successful sign-up is mirrored into a local
 * unverified registration record, and a successful password change records a password length.
 * Client-side validation gathers every RegistrationError it finds instead of stopping at the
 * first, and password strength combines a character-category count with an entropy estimate.
 */
package co.eldenor.android.sdk.operation;

import android.util.Log;
import android.util.Patterns;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.local.RegistrationModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiPasswordChange;
import co.eldenor.client.api.ApiPasswordRecover;
import co.eldenor.client.api.ApiPasswordReset;
import co.eldenor.client.api.ApiResponseMessage;
import co.eldenor.client.api.ApiSignupRequest;
import co.eldenor.client.api.ApiValidationRequest;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.UserOperations;
import co.eldenor.client.api.impl.EldeNorTemplate;

import java.util.Date;
import java.util.List;

import org.springframework.social.NotAuthorizedException;

/**
 * Methods for performing back-end operations to perform actions on
 * accounts, like registration and password changes.
 */
public class AccountOperations extends BaseOperations {

    private static final String TAG = AccountOperations.class.getName();

    /**
     * Sizes of the character pools that passwordEntropy adds when a password contains at least one
     * character of that kind; whitespace adds a pool of one.
     */
    private static final int NUM_DIGITS = 10;
    private static final int NUM_LETTERS = 26;
    private static final int NUM_PUNCTUATION = 32;

    /**
     * Length limits that validateName, validateLogin and validatePassword check against trimmed
     * values; a login must meet both bounds, so 4 to 40 characters inclusive is accepted.
     */
    public static final int MAX_NAME_LENGTH = 128;
    public static final int MAX_LOGIN_LENGTH = 40;
    public static final int MIN_LOGIN_LENGTH = 4;
    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * A password must span at least two categories as counted by countCharTypes and also reach at
     * least 36 bits in passwordEntropy; failing either one yields PASSWORD_TOO_WEAK.
     */
    private static final double MIN_PASSWORD_CHAR_TYPES = 2;
    private static final double MIN_PASSWORD_ENTROPY_BITS = 36;

    /**
     * Action names for processRegistrationResults, which lowercases them and expects a response
     * key of name + ".success", so changePassword succeeds only when the key is
     * changepassword.success (compared ignoring case).
     */
    private static final String ACCOUNT_REGISTRATION_KEY = "registration";
    private static final String ACCOUNT_VERIFICATION_KEY = "validation";
    private static final String ACCOUNT_CHANGE_PASSWORD_KEY = "changePassword";
    private static final String ACCOUNT_RECOVER_PASSWORD_KEY = "recoverPassword";
    private static final String ACCOUNT_RESET_PASSWORD_KEY = "resetPassword";

    /**
     * Simple struct to wrap the results of a registration operation
     * in order to return the success flag and user message.
     */
    public static class RegistrationResult {
        /**
         * True only when the server's response key matched the action's success key; message is
         * the server's text, or a fixed retry notice when no response arrived.
         */
        private final boolean success;
        private final String message;
        public RegistrationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        public boolean getSuccess() {
            return success;
        }
        public String getMessage() {
            return message;
        }
    }

    /**
     * Validation failures appended to the caller's list by validateRegistration and the individual
     * validators; one input can produce several, such as a login that is both too short and holds
     * illegal characters.
     */
    public enum RegistrationError {
        FIRST_NAME_REQUIRED,
        LAST_NAME_REQUIRED,
        LOGIN_REQUIRED,
        EMAIL_REQUIRED,
        PASSWORD_REQUIRED,
        PASSWORD_CONFIRM_REQUIRED,
        FIRST_NAME_TOO_LONG,
        LAST_NAME_TOO_LONG,
        LOGIN_TOO_SHORT,
        LOGIN_TOO_LONG,
        LOGIN_ILLEGAL_CHARS,
        EMAIL_INVALID,
        PASSWORD_MISMATCH,
        PASSWORD_TOO_SHORT,
        PASSWORD_TOO_WEAK,
        MOBILE_PHONE_INVALID,
    }

    //region REGISTRATION OPERATIONS

    /**
     * Helper method, builds an API instance for performing
     * unauthenticated registration, verification, and password
     * recovery operations.
     */
    private static EldeNor getApi(String baseUrl) {
        String apiBaseUrl = getBaseUrl(baseUrl);
        // A new client without credentials is built on every call, so nothing is shared between
        // requests.
        return new EldeNorTemplate.Builder(apiBaseUrl).build();
    }

    /**
     * Invoke the sign-up API method with the provided data.
     *
     * @return The results of the registration attempt, if the boolean flag
     * is true the user will be logged in, if false the string message
     * should be shown on screen.
     */
    public static RegistrationResult registerUser(ApiSignupRequest registrationData, String baseUrl) {
        // Fails before any network work when the request is missing.
        ArgUtils.notNull(registrationData, "registrationData");
        EldeNor api = getApi(baseUrl);
        ApiResponseMessage resMsg = api.userOperations().signup(registrationData);
        RegistrationResult res = processRegistrationResults(resMsg, ACCOUNT_REGISTRATION_KEY);
        // Only a successful sign-up is persisted locally; the record starts unverified and not
        // replaced, and its creation and update times share the same instant.
        if (res.getSuccess()) {
            RegistrationModel model = new RegistrationModel();
            Date currentDate = new Date();
            model.setCreatedAt(currentDate);
            model.setUpdatedAt(currentDate);
            model.setLogin(registrationData.getLogin());
            model.setEmail(registrationData.getEmail());
            model.setPasswordHash(registrationData.getPassword());
            model.setVerified(false);
            model.setReplaced(false);
            EldeNorOrm.registrationModelAccess().create(model);
        }
        return res;
    }

    /**
     * Sends the validation request without authentication and reports success only when the server
     * answers with the key validation.success.
     */
    public static RegistrationResult verifyUser(ApiValidationRequest verificationData, String baseUrl) {
        ArgUtils.notNull(verificationData, "verificationData");
        EldeNor api = getApi(baseUrl);
        ApiResponseMessage resMsg = api.userOperations().validate(verificationData);
        return processRegistrationResults(resMsg, ACCOUNT_VERIFICATION_KEY);
    }

    public static RegistrationResult changePassword(SdkContext context,
                                                    ApiPasswordChange request,
                                                    long numChars) {
        ArgUtils.notNull(request, "request");
        UserOperations userOps = getUserOperations(context.getConnection());
        ApiResponseMessage resMsg;
        // On NotAuthorizedException the connection is refreshed and the same call runs once more;
        // a second authorization failure, or any other exception, propagates to the caller.
        try {
            resMsg = userOps.changePassword(context.getUserId(), request);
        } catch (NotAuthorizedException naEx) {
            Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
            context.getConnection().refresh();
            resMsg = userOps.changePassword(context.getUserId(), request);
        }
        RegistrationResult res = processRegistrationResults(resMsg, ACCOUNT_CHANGE_PASSWORD_KEY);
        // The stored length is the caller's numChars; nothing in the request is measured here.
        if (res.success) {
            ProfileOperations.storePasswordLength(context.getUserId(), numChars);
        }
        return res;
    }

    public static RegistrationResult recoverPassword(ApiPasswordRecover request, String baseUrl) {
        ArgUtils.notNull(request, "request");
        EldeNor api = getApi(baseUrl);
        ApiResponseMessage resMsg = api.userOperations().recoverPassword(request);
        return processRegistrationResults(resMsg, ACCOUNT_RECOVER_PASSWORD_KEY);
    }

    public static RegistrationResult resetPassword(String userId,
                                                   ApiPasswordReset request,
                                                   String baseUrl) {
        ArgUtils.notNull(request, "request");

        // A blank user ID falls back to the literal "me" as the identifier passed to the reset
        // call.
        if (StringUtils.isBlank(userId)) {
            userId = "me";
        }

        ApiResponseMessage resMsg;
        // The client build is inside the try, so its failures are handled the same way; any
        // exception whose localized message contains "No token set" becomes a RuntimeException
        // saying the recovery token is no longer valid, and every other exception is rethrown
        // unchanged.
        try {
            EldeNor api = getApi(baseUrl);
            resMsg = api.userOperations().resetPassword(userId, request);
        } catch (Exception ex) {
            String errText = ex.getLocalizedMessage();
            if (errText != null && errText.contains("No token set")) {
                throw new RuntimeException("Password recovery token is no longer valid");
            } else {
                throw ex;
            }
        }

        return processRegistrationResults(resMsg, ACCOUNT_RESET_PASSWORD_KEY);
    }

    //endregion

    //region UTILITY METHODS

    public static String saltAndHashPassword(String login, String unhashedPwd) {
        // Both inputs must be non-blank; a blank value raises IllegalArgumentException before any
        // hashing.
        if (StringUtils.isBlank(login)) {
            throw new IllegalArgumentException("Login required for salting");
        }
        if (StringUtils.isBlank(unhashedPwd)) {
            throw new IllegalArgumentException("Password required for salting");
        }

        // The login is lowercased before joining, so logins that differ only in case give the same
        // hash; for login "UserX" and password "pw" the hashed text is "userx:pw". A null result
        // from sha256 is logged and returned as null.
        String pwdData = login.toLowerCase() + ':' + unhashedPwd;
        String hashedPwd = CryptoSupport.sha256(pwdData);
        if (hashedPwd == null) {
            Log.w(TAG, "Failed to hash salted password");
        }
        return hashedPwd;
    }

    //endregion

    //region VALIDATION

    /**
     * Pre-validates that the user has entered information that
     * appears valid prior to launching a request to sign-up on
     * the server.
     */
    public static boolean validateRegistration(ApiSignupRequest ctx, List<RegistrationError> errors) {
        ArgUtils.notNull(ctx, "registration");

        // Uses &= instead of && so that every check runs and all errors are collected; errors may
        // be null, in which case only the boolean result is produced.
        boolean valid = true;
        valid &= validateNotBlank(ctx.getFirstName(), RegistrationError.FIRST_NAME_REQUIRED, errors);
        valid &= validateNotBlank(ctx.getLastName(), RegistrationError.LAST_NAME_REQUIRED, errors);
        valid &= validateNotBlank(ctx.getLogin(), RegistrationError.LOGIN_REQUIRED, errors);
        valid &= validateNotBlank(ctx.getEmail(), RegistrationError.EMAIL_REQUIRED, errors);
        valid &= validateNotBlank(ctx.getPassword(), RegistrationError.PASSWORD_REQUIRED, errors);
        valid &= validateNotBlank(ctx.getPasswordConfirmation(), RegistrationError.PASSWORD_CONFIRM_REQUIRED, errors);

        // Format checks run only on non-blank values, which are trimmed first; a blank field has
        // already been reported by the REQUIRED checks above, so it yields one error and not an
        // extra format error.
        boolean hasFirstAndLast = !StringUtils.isBlank(ctx.getFirstName()) && !StringUtils.isBlank(ctx.getLastName());
        if (hasFirstAndLast) {
            valid &= validateName(ctx.getFirstName().trim(), ctx.getLastName().trim(), errors);
        }

        boolean hasLogin = !StringUtils.isBlank(ctx.getLogin());
        if (hasLogin) {
            valid &= validateLogin(ctx.getLogin().trim(), errors);
        }

        boolean hasEmail = !StringUtils.isBlank(ctx.getEmail());
        if (hasEmail) {
            valid &= validateEmail(ctx.getEmail().trim(), errors);
        }

        boolean hasPassword = !StringUtils.isBlank(ctx.getPassword());
        boolean hasPasswordConfirmation = !StringUtils.isBlank(ctx.getPasswordConfirmation());
        // The password rules need both fields; if either is blank, only its REQUIRED error
        // appears, with no mismatch or strength errors.
        if (hasPassword && hasPasswordConfirmation) {
            valid &= validatePassword(ctx.getPassword().trim(), ctx.getPasswordConfirmation().trim(), errors);
        }

        // Mobile phone is optional: it has no REQUIRED check, and a blank value skips validation
        // entirely.
        boolean hasMobilePhone = !StringUtils.isBlank(ctx.getMobilePhone());
        if (hasMobilePhone) {
            valid &= validateMobilePhone(ctx.getMobilePhone().trim(), errors);
        }
        return valid;
    }

    /**
     * Process the message returned by the user operations methods in
     * the RESTful API client library and return a pass/fail result.
     */
    private static RegistrationResult processRegistrationResults(ApiResponseMessage message, String actionName) {
        // A null response always fails with a fixed retry message; otherwise success needs a
        // non-null key equal, ignoring case, to the lowercased action name plus ".success", and
        // the text is taken from the response whether or not it succeeded.
        actionName = actionName.toLowerCase();
        boolean success = false;
        String text;
        if (message == null) {
            Log.w(TAG, "Account " + actionName + " response was null");
            text = "No response from server, please try again later.";
        } else {
            if (message.getKey() != null && message.getKey().toLowerCase().equals(actionName + ".success")) {
                Log.d(TAG, "Account " + actionName +" succeeded");
                success = true;
            } else {
                Log.d(TAG, "Account " + actionName +" failed");
            }
            text = message.getText();
        }
        return new RegistrationResult(success, text);
    }

    /**
     * Helper method to validate a given string is not blank, and either
     * add the argued RegistrationError to the given list if it is
     * blank, or if it is not to return true so that the calling
     * method can compound the results.
     */
    private static boolean validateNotBlank(String argument, RegistrationError errIfInvalid,
                                            List<RegistrationError> errors) {
        // A value blank per StringUtils.isBlank adds the given error when a list is supplied and
        // returns false, so callers can fold the results with &=.
        if (StringUtils.isBlank(argument)) {
            if (errors != null) {
                errors.add(errIfInvalid);
            }
            return false;
        }
        return true;
    }

    /**
     * Performs basic verification that the first and last name
     * are within the max length specified by the constants, if not
     * it adds a registration error to the given list if the list
     * is not null.
     */
    public static boolean validateName(String first, String last, List<RegistrationError> errors) {
        // Callers pass trimmed, non-null names; a name of exactly 128 characters passes and one of
        // 129 fails, and both names are checked so that both errors can be added.
        boolean valid = true;
        if (first.length() > MAX_NAME_LENGTH) {
            if (errors != null) {
                errors.add(RegistrationError.FIRST_NAME_TOO_LONG);
            }
            valid = false;
        }
        if (last.length() > MAX_NAME_LENGTH) {
            if (errors != null) {
                errors.add(RegistrationError.LAST_NAME_TOO_LONG);
            }
            valid = false;
        }
        return valid;
    }

    /**
     * Performs basic verification of the login / username that
     * length and characters are valid, if not it adds an error
     * if the list given is not null.
     */
    public static boolean validateLogin(String login, List<RegistrationError> errors) {
        // All three checks run independently, so "a b" (3 characters, with a space) adds both
        // LOGIN_TOO_SHORT and LOGIN_ILLEGAL_CHARS. The allowed characters are ASCII letters,
        // digits, underscore, dot, hyphen and plus.
        boolean valid = true;
        if (login.length() < MIN_LOGIN_LENGTH) {
            if (errors != null) {
                errors.add(RegistrationError.LOGIN_TOO_SHORT);
            }
            valid = false;
        }
        if (login.length() > MAX_LOGIN_LENGTH) {
            if (errors != null) {
                errors.add(RegistrationError.LOGIN_TOO_LONG);
            }
            valid = false;
        }
        if (!login.matches("[a-zA-Z0-9_\\.\\-\\+]+")) {
            if (errors != null) {
                errors.add(RegistrationError.LOGIN_ILLEGAL_CHARS);
            }
            valid = false;
        }
        return valid;
    }

    public static boolean validateEmail(String email, List<RegistrationError> errors) {
        // The whole string must match Android's Patterns.EMAIL_ADDRESS; validateRegistration
        // passes a trimmed value.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            if (errors != null) {
                errors.add(RegistrationError.EMAIL_INVALID);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean validatePassword(String password, String confirmation,
                                           List<RegistrationError> errors) {
        boolean valid = true;

        // Compared exactly, including case; validateRegistration trims both values first, so
        // surrounding spaces never cause a mismatch there.
        if (!password.equals(confirmation)) {
            if (errors != null) {
                errors.add(RegistrationError.PASSWORD_MISMATCH);
            }
            valid = false;
        }

        // Length and strength use the trimmed password, and all three checks run, so a short
        // password that also mismatches reports several errors.
        if (password.trim().length() < MIN_PASSWORD_LENGTH) {
            if (errors != null) {
                errors.add(RegistrationError.PASSWORD_TOO_SHORT);
            }
            valid = false;
        }

        if (!isPasswordStrongEnough(password.trim())) {
            if (errors != null) {
                errors.add(RegistrationError.PASSWORD_TOO_WEAK);
            }
            valid = false;
        }

        return valid;
    }

    public static boolean validateMobilePhone(String mobilePhone, List<RegistrationError> errors) {
        // The whole string must match Android's Patterns.PHONE.
        if (!Patterns.PHONE.matcher(mobilePhone).matches()) {
            if (errors != null) {
                errors.add(RegistrationError.MOBILE_PHONE_INVALID);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Performs the strength calculation of the password using
     * character types and entropy calculations to determine the
     * password is sufficient to protect data. Returns false if
     * the password is insufficient prior to performing the math.
     */
    public static boolean isPasswordStrongEnough(String password) {

        // Each character sets exactly one flag, tested in the order lowercase, uppercase, digit,
        // whitespace; anything else, including symbols and letters that have no case, counts as
        // punctuation.
        char[] chars = password.toCharArray();
        boolean hasLowercase = false, hasUppercase = false, hasDigit = false;
        boolean hasWhitespace = false, hasPunctuation = false;

        for (Character c : chars) {
            if (Character.isLowerCase(c)) {
                hasLowercase = true;
            } else if (Character.isUpperCase(c)) {
                hasUppercase = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (Character.isWhitespace(c)) {
                hasWhitespace = true;
            } else {
                // Assume punctuation
                hasPunctuation = true;
            }
        }

        // Check that we have a sufficient number of character categories
        double typeCount = countCharTypes(hasLowercase, hasUppercase, hasDigit, hasWhitespace, hasPunctuation);
        // Example: "abcdefgh" sets only the lowercase flag, giving a count of 1, and is rejected
        // here before the entropy step.
        if (typeCount < MIN_PASSWORD_CHAR_TYPES) {
            return false;
        }

        // Calculate entropy based on character types
        double totalBits = passwordEntropy(password.length(),
                hasLowercase, hasUppercase, hasDigit,
                hasWhitespace, hasPunctuation);
        // Example: "abc123" draws on a pool of 36 characters, about 5.17 bits each, so 6 × 5.17 ≈
        // 31.0 bits, below 36, and it fails; "abcd1234" gives 8 × 5.17 ≈ 41.4 bits and passes.
        return totalBits >= MIN_PASSWORD_ENTROPY_BITS;

    }

    /**
     * Calculate the entropy (randomness) of the password based
     * on the given length as well as the use or non-use of the
     * main sets of characters.
     */
    public static double passwordEntropy(int length, boolean hasLower, boolean hasUpper, boolean hasDigit,
                                         boolean hasWhitespace, boolean hasPunctuation) {
        // Calculate number of available characters
        int numChars = 0;
        // The pool size is the sum of the sizes of every category present; lowercase and uppercase
        // each add 26, so "Password1" gets 26 + 26 + 10 = 62.
        if (hasLower) {
            numChars += NUM_LETTERS;
        }
        if (hasUpper) {
            numChars += NUM_LETTERS;
        }
        if (hasDigit) {
            numChars += NUM_DIGITS;
        }
        if (hasWhitespace) {
            numChars += 1;
        }
        if (hasPunctuation) {
            numChars += NUM_PUNCTUATION;
        }

        // Guards against an empty pool, which would otherwise give a non-finite result in the
        // logarithm below.
        if (numChars == 0) {
            return 0;
        }

        // Calculate entropy
        double p = 1.0 / numChars;
        // p and H cancel out, so L is log2(numChars) bits per character and the total is length ×
        // L; for "Password1", log2(62) ≈ 5.95 and 9 × 5.95 ≈ 53.6 bits.
        double H = 1.0 / p;
        double L = Math.log(H) / Math.log(2);
        return length * L;
    }

    private static int countCharTypes(boolean hasLower, boolean hasUpper, boolean hasDigit,
                                      boolean hasWhitespace, boolean hasPunctuation) {
        int count = 0;
        if (hasLower) {
            count += 1;
        }
        if (hasUpper) {
            count += 1;
        }
        if (hasDigit) {
            count += 1;
        }
        // Whitespace and punctuation share one category, so "ab !" scores 2 (lowercase plus the
        // combined symbol group), not 3.
        if (hasWhitespace | hasPunctuation) {
            count += 1;
        }
        return count;
    }

    //endregion

}
