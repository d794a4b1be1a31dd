/*
 * Sets a new password for a user from a reset token, sending the token and a salted hash of the
 * new password to the server at the configured base URL. The result is always null. Any failure,
 * including a refusal the server reports, is left as the recorded exception.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.operation.AccountOperations;
import co.eldenor.client.api.ApiPasswordReset;

import java.security.InvalidParameterException;

/**
 * Resets the password for a user, given an existing user ID and token.
 */
public final class ResetPasswordOperation extends BaseOperation<Void> {

    private static final String TAG = ResetPasswordOperation.class.getSimpleName();

    private final String mUserId;
    private final String mUserName;
    private final String mToken;
    private final String mPassword;

    private ResetPasswordOperation(MainApplication application, String userId, String userName,
                                   String token, String password, OperationCallback callback) {
        super(application, callback);
        mUserId = userId;
        mUserName = userName;
        mToken = token;
        mPassword = password;
    }

    public static ResetPasswordOperation execute(MainApplication application, String userId,
                                                 String userName, String token, String password,
                                                 OperationCallback callback) {
        final ResetPasswordOperation operation =
                new ResetPasswordOperation(application, userId, userName, token, password, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Void doInBackground(String... params) {
        try {
            final ApiPasswordReset reset = new ApiPasswordReset();
            reset.setLogin(mUserName);
            reset.setToken(mToken);
            // The password is salted and hashed with the user name before it goes on the request,
            // so the plain-text password is never set on the request object, and the hash depends
            // on mUserName as well.
            reset.setNewPassword(AccountOperations.saltAndHashPassword(mUserName, mPassword));

            final String url = MainPreferences.getInstance().getBaseUrl();
            // mUserId is passed separately from the request body, while the login inside the body
            // is the user name.
            final AccountOperations.RegistrationResult result =
                    AccountOperations.resetPassword(mUserId, reset, url);
            if (!result.getSuccess()) {
                // A refusal becomes an InvalidParameterException with the server's message, and it
                // is caught and recorded by the same handler as transport errors.
                throw new InvalidParameterException(result.getMessage());
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to reset password", e);
            setException(e);
        }
        return null;
    }
}
