/*
 * Completes a multi-factor login with a one-time password. The MFA token and code are exchanged
 * for an access grant, which loginMFA then uses with the user name, password and base URL supplied
 * by BaseLoginOperation.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.exception.LoginException;

public class OTPLoginOperation extends BaseLoginOperation {
    private String mMfaToken;
    private String mOneTimePassword;

    public OTPLoginOperation(MainApplication application, String mfaToken, String otp,
            String userName, String password, String baseUrl, boolean keepSignedIn,
            OperationCallback callback) {
        super(application, userName, password, baseUrl, keepSignedIn, callback);
        mMfaToken = mfaToken;
        mOneTimePassword =otp;
    }

    @Override
    public SdkContext login(String userName, String password, String baseUrl,
                               boolean keepSignedIn)
            throws LoginException {
        // The grant request runs before loginMFA; if it throws, the exception leaves login() and
        // loginMFA is never called.
        return SdkContext.loginMFA(userName, password, baseUrl,
                SdkContext.getOTPAccessGrant(mMfaToken, mOneTimePassword));
    }
}
