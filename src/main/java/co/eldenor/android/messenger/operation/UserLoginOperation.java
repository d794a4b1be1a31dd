/*
 * Logs a user in through the SDK and, when the login ends in a multi-factor challenge, opens the
 * MFA screen instead of the usual result handling. BaseLoginOperation drives the shared flow,
 * calling login() here, and holds the user name, password, client id and hash flag that the MFA
 * branch forwards.
 */
package co.eldenor.android.messenger.operation;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.mfa.activities.MultiFactorAuthActivity;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.exception.LoginException;
import co.eldenor.client.connect.MfaChallenge;
import co.eldenor.client.connect.MultifactorAuthenticationRequiredException;

public final class UserLoginOperation extends BaseLoginOperation {
    private static final String TAG = UserLoginOperation.class.getName();

    private MainApplication mContext;

    private UserLoginOperation(MainApplication context, String userName, String password, String deviceId,
            boolean isDigest, OperationCallback callback) {
        // The arguments are reordered: the base class takes the device id first, while this
        // constructor takes it third.
        super(context, deviceId, userName, password, isDigest, callback);
        mContext = context;
    }

    @Override
    public SdkContext login(String deviceId, String userName, String password, boolean isDigest)
            throws LoginException {
        return SdkContext.login(deviceId, userName, password, isDigest);
    }

    @Override
    public void onPostExecute(Object result) {
        if(result instanceof MfaChallenge) {
            // This relies on the recorded exception being the MFA-required exception, since its
            // token is read after a cast with no type check. The inherited post-execute step is
            // skipped in this branch.
            MultifactorAuthenticationRequiredException mfaException = (MultifactorAuthenticationRequiredException) getException();
            MultiFactorAuthActivity.startActivityForMFA(mContext, mfaException.getMfaToken(), mUserName,  mPassword, mEnvironmentClientId,
                    mIsPasswordHashed, (MfaChallenge) result, false);
        }
        else {
            super.onPostExecute(result);
        }
    }

    public static UserLoginOperation execute(MainApplication context, String userName, String password,
                                               String deviceId, boolean isDigest, OperationCallback callback) {
        UserLoginOperation task = new UserLoginOperation(context, userName, password, deviceId, isDigest, callback);
        task.execute();
        return task;
    }
}
