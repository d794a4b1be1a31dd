/*
 * Verifies a user's email by sending the email address and token to the account service at the
 * base URL stored in preferences. The operation yields no value, so the callback learns of success
 * only from the absence of a recorded exception.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.operation.AccountOperations;
import co.eldenor.client.api.ApiValidationRequest;

import java.security.InvalidParameterException;

public final class VerifyEmailOperation extends BaseOperation<Void> {
    private static final String TAG = VerifyEmailOperation.class.getName();
    private final String mUserName;
    private final String mEmail;
    private final String mToken;
    private final String mPassword;

    private VerifyEmailOperation(MainApplication context, String userName, String email, String token,
                                 String password, OperationCallback callback) {
        super(context, callback);
        mUserName = userName;
        mEmail = email;
        mToken = token;
        mPassword = password;
    }

    public static VerifyEmailOperation execute(MainApplication context, String userName, String email,
                                               String token, String password, OperationCallback callback) {
        VerifyEmailOperation task = new VerifyEmailOperation(context, userName, email, token, password, callback);
        task.execute();
        return task;
    }

    @Override
    public Void doInBackground(String... params) {
        try {
            ApiValidationRequest validationRequest = new ApiValidationRequest();
            validationRequest.setEmail(mEmail);
            validationRequest.setToken(mToken);

            // Runs on the worker and sends only the email and token set above. The base URL is
            // read from preferences at call time.
            AccountOperations.RegistrationResult result = AccountOperations.verifyUser(validationRequest,
                    MainPreferences.getInstance().getBaseUrl());
            if(!result.getSuccess()) {
                // An unsuccessful result becomes an exception carrying the server's message, so it
                // takes the same path as a thrown error: it is logged, recorded via setException,
                // and null is returned.
                throw new InvalidParameterException(result.getMessage());
            }

            return null;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to verify email", e);
            setException(e);
            return null;
        }
    }
}
