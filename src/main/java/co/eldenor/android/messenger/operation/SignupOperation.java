/*
 * Registers a new user account in the background: the given fields are built into an
 * ApiSignupRequest with a salted hash in place of the plain password, checked with the SDK's
 * validation, then sent to the server at the configured base URL. Validation errors and a failed
 * registration are both turned into exceptions inside the try block, so every failure path ends in
 * setException and a null result. Because the result type is Void, a caller learns of failure only
 * through the stored exception.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.operation.AccountOperations;
import co.eldenor.client.api.ApiSignupRequest;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Operation for processing a user sign-up request.
 */
public final class SignupOperation extends BaseOperation<Void> {

    private static final String TAG = SignupOperation.class.getName();

    private final String mUserName;
    private final String mEmail;
    private final String mPassword;
    private final String mFirstName;
    private final String mLastName;
    private final String mMobilePhone;
    private final String mSignupCode;

    private SignupOperation(MainApplication context, String userName, String password,
            String email, String firstName, String lastName, String mobilePhone,
            String signupCode, OperationCallback callback) {
        super(context, callback);

        mUserName = userName;
        mPassword = password;
        mEmail = email;
        mFirstName = firstName;
        mLastName = lastName;
        mMobilePhone = mobilePhone;
        mSignupCode = signupCode;
    }

    public static SignupOperation execute(MainApplication context, String userName,
            String password, String email, String firstName, String lastName, String mobilePhone,
            String signupCode, OperationCallback callback) {
        SignupOperation operation = new SignupOperation(context, userName, password, email,
                firstName, lastName, mobilePhone, signupCode, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Void doInBackground(String... params) {
        try {
            ApiSignupRequest signupRequest = generateSignupRequest();
            ArrayList<AccountOperations.RegistrationError> validationErrors = new ArrayList<AccountOperations.RegistrationError>();
            // Validation runs before any network call; the errors it collects are summarized into
            // the message of a single InvalidParameterException.
            if (!AccountOperations.validateRegistration(signupRequest, validationErrors)) {
                String validationMsg = OperationUtil.summarizeValidation(validationErrors);
                throw new InvalidParameterException(validationMsg);
            }

            // The base URL is read from preferences each time the operation runs.
            String baseUrl = MainPreferences.getInstance().getBaseUrl();
            AccountOperations.RegistrationResult result = AccountOperations.registerUser(signupRequest, baseUrl);
            if (!result.getSuccess()) {
                // The server's message becomes the exception text, which is then caught just below
                // like the validation error.
                throw new RuntimeException(result.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to sign up", e);
            setException(e);
        }

        return null;
    }

    private ApiSignupRequest generateSignupRequest() {
        // The user name is passed along with the password to build the hash, and the plain
        // password is never put on the request.
        String password = AccountOperations.saltAndHashPassword(mUserName, mPassword);
        ApiSignupRequest signupRequest = new ApiSignupRequest();

        signupRequest.setLogin(mUserName);
        signupRequest.setFirstName(mFirstName);
        signupRequest.setLastName(mLastName);
        signupRequest.setEmail(mEmail);
        signupRequest.setMobilePhone(mMobilePhone);
        signupRequest.setSignupCode(mSignupCode);
        signupRequest.setPassword(password);
        // Confirmation is set from the same hashed value, so the two fields always match in the
        // request.
        signupRequest.setPasswordConfirmation(password);

        return signupRequest;
    }

}
