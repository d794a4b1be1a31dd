/*
 * Completes a multi-factor login with a recovery code. The MFA token and recovery code are
 * exchanged for an access grant, and loginMFA then logs in with it using the credentials held by
 * BaseLoginOperation.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.exception.LoginException;

public class RecoveryCodeLoginOperation extends BaseLoginOperation {
    private String mMfaToken;
    private String mRecoveryCode;

    public RecoveryCodeLoginOperation(MainApplication application, String mfaToken,
            String recoveryCode, String userName, String password, String baseUrl,
            boolean keepSignedIn, OperationCallback callback) {
        super(application, userName, password, baseUrl, keepSignedIn, callback);
        mMfaToken = mfaToken;
        mRecoveryCode = recoveryCode;
    }

    @Override
    public SdkContext login(String userName, String password, String baseUrl,
                               boolean keepSignedIn)
            throws LoginException {
        // If the grant request throws, the exception leaves login() before loginMFA runs.
        return SdkContext.loginMFA(userName, password, baseUrl,
                SdkContext.getRecoveryCodeAccessGrant(mMfaToken, mRecoveryCode));
    }
}
