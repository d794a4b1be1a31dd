/*
 * Completes a multi-factor login by trading an out-of-band code and its binding code, together
 * with the MFA token, for an access grant. It then logs in with that grant through the shared
 * BaseLoginOperation flow.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.exception.LoginException;

public class OOBLoginOperation extends BaseLoginOperation {
    private String mMfaToken;

    private String mOOBCode;
    private String mBindingCode;

    public OOBLoginOperation(MainApplication application, String mfaToken, String oobCode,
            String bindCode, String userName, String password, String baseUrl, boolean keepSignedIn,
            OperationCallback callback) {
        super(application, userName, password, baseUrl, keepSignedIn, callback);
        mMfaToken = mfaToken;
        mOOBCode = oobCode;
        mBindingCode = bindCode;
    }

    @Override
    public SdkContext login(String userName, String password, String baseUrl,
                               boolean keepSignedIn)
            throws LoginException {
        // The grant request runs first; if it throws, loginMFA is never reached and the exception
        // leaves login().
        return SdkContext.loginMFA(userName, password, baseUrl,
                SdkContext.getOOBAccessGrant(mMfaToken, mOOBCode, mBindingCode));
    }

    @Override
    public void onPostExecute(Object context) {
        // The toast comes after the base class's post-execute handling, and it appears only when
        // an exception was recorded.
        super.onPostExecute(context);
        if (getException() != null) {
            ToastUtils.showExceptionToast(getContext(), getException());
        }
    }
}
