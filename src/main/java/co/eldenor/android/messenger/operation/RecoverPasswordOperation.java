/*
 * Sends a password-recovery request for a login name and email to the server at the configured
 * base URL. The result is always null, so any failure is reported only through the recorded
 * exception.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.operation.AccountOperations;
import co.eldenor.client.api.ApiPasswordRecover;

import java.security.InvalidParameterException;

/**
 * Requests a password recover.
 */
public final class RecoverPasswordOperation extends BaseOperation<Void> {

    private static final String TAG = RecoverPasswordOperation.class.getName();

    private final String mUserName;
    private final String mEmail;

    private RecoverPasswordOperation(MainApplication application,
                                     String userName,
                                     String email,
                                     OperationCallback callback) {
        super(application, callback);
        mUserName = userName;
        mEmail = email;
    }

    public static RecoverPasswordOperation execute(MainApplication application,
                                                   String userName,
                                                   String email,
                                                   OperationCallback callback) {
        final RecoverPasswordOperation operation = new RecoverPasswordOperation(application,
                userName, email, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Void doInBackground(String... params) {
        try {
            // Login and email are set as given; neither is checked here for null or empty.
            final ApiPasswordRecover recover = new ApiPasswordRecover();
            recover.setLogin(mUserName);
            recover.setEmail(mEmail);

            final AccountOperations.RegistrationResult result = AccountOperations.recoverPassword(recover,
                    MainPreferences.getInstance().getBaseUrl());
            // A refusal from the server is turned into an InvalidParameterException carrying the
            // server's message, which the catch below records like any other failure.
            if (!result.getSuccess()) {
                throw new InvalidParameterException(result.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to recover password", e);
            // Callers tell success from failure only by whether getException() is non-null after
            // the run.
            setException(e);
        }
        return null;
    }
}
