/*
 * Changes the signed-in user's password in a background operation and then signs back in with the
 * new password. doInBackground checks the new password against the local rules and the stored
 * "password_min_length" policy. It then turns both passwords into saltAndHashPassword values keyed
 * by the user name and submits them through AccountOperations.changePassword. Any failure in that
 * stage is recorded with setException, and the re-login is skipped. On success, doLogin ends the
 * current session, logs in with the new password and installs the new context as the active one,
 * holding user sync off while it does so. If the server demands multifactor authentication, the
 * operation returns the MFA challenge and still records the exception.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.exception.LoginException;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.operation.AccountOperations;
import co.eldenor.android.sdk.worker.UserSyncWorker;
import co.eldenor.client.api.ApiPasswordChange;
import co.eldenor.client.api.ApiPolicyStatement;
import co.eldenor.client.connect.MfaChallenge;
import co.eldenor.client.connect.MultifactorAuthenticationRequiredException;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public final class ChangePasswordOperation extends BaseOperation<Object>
{
    /***********************************************************************************************
     * Private Variables
     **********************************************************************************************/

    private static final String TAG = ChangePasswordOperation.class.getName();

    /**
     * The user name is used both to derive the two password values and to log in again afterwards.
     */
    private final String mUserName;
    private final String mOldPassword;
    /**
     * The raw new password is kept because the re-login needs it and the policy check uses its
     * length.
     */
    private final String mNewPassword;

    /***********************************************************************************************
     * Constructor / Execute Method
     **********************************************************************************************/

    private ChangePasswordOperation(final MainApplication application, final String userName,
                                    final String oldPassword, final String newPassword,
                                    final OperationCallback callback)
    {
        super(application, callback);
        mUserName = userName;
        mOldPassword = oldPassword;
        mNewPassword = newPassword;
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance; it starts
     * the operation at once and returns it so the caller can keep a reference.
     */
    public static ChangePasswordOperation execute(final MainApplication application,
                                                  final String userName, final String oldPassword,
                                                  final String newPassword,
                                                  final OperationCallback callback)
    {
        ChangePasswordOperation operation =
                new ChangePasswordOperation(application, userName, oldPassword, newPassword,
                        callback);
        operation.execute();
        return operation;
    }

    /***********************************************************************************************
     * Operation Methods
     **********************************************************************************************/

    @Override
    public Object doInBackground(String... params)
    {
        try
        {
            List<AccountOperations.RegistrationError> errors =
                    new ArrayList<AccountOperations.RegistrationError>();
            String newPassword = mNewPassword;
            // The new password is passed in both argument positions. Rule failures collect in
            // errors and are summarized into the exception message, which the catch below records.
            if(!AccountOperations.validatePassword(newPassword, newPassword, errors))
            {
                final String errorMessage = OperationUtil.summarizeValidation(errors);
                throw new InvalidParameterException(errorMessage);
            }

            final SdkContext sdkContext = MainApplication.getActiveUserContext();

            // Check password policy
            ApiPolicyStatement policy =
                    EldeNorOrm.policyStatementModelAccess().getPolicyByName(
                            sdkContext.getUserId(),
                            "password_min_length");
            // A null policy means no minimum length is stored for this user, so only the local
            // rules apply.
            if(policy != null)
            {
                // A non-numeric parameter makes Integer.valueOf throw NumberFormatException, which
                // the outer catch records as a failure. A value of 0 or less turns the check off.
                // For example, a parameter of "8" rejects a 7-character password.
                final Integer minLength =
                        Integer.valueOf(policy.getParameter());
                if(minLength > 0)
                {
                    if(mNewPassword.length() < minLength)
                    {
                        throw new InvalidParameterException("Policy requirement: min length " +
                                minLength);
                    }
                }
            }

            // The request carries the saltAndHashPassword outputs rather than the raw passwords;
            // only the raw new password's length goes to changePassword separately.
            final String currentPasswordHashed =
                    AccountOperations.saltAndHashPassword(mUserName, mOldPassword);
            final String newPasswordHashed =
                    AccountOperations.saltAndHashPassword(mUserName, mNewPassword);

            final ApiPasswordChange req = new ApiPasswordChange();
            req.setLogin(mUserName);
            req.setCurrentPassword(currentPasswordHashed);
            req.setNewPassword(newPasswordHashed);

            final AccountOperations.RegistrationResult result =
                    AccountOperations.changePassword(sdkContext, req, mNewPassword.length());
            // A rejected change turns the server's message into an exception, so the re-login
            // below does not run.
            if(!result.getSuccess())
            {
                throw new InvalidParameterException(result.getMessage());
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to change password", e);
            setException(e);
        }

        // Login with the new password
        if(getException() == null)
        {
            // The re-login runs only if every step above succeeded without recording an exception.
            try
            {
                doLogin();
            }
            catch(MultifactorAuthenticationRequiredException e)
            {
                setException(e);
                // The MFA exception stays recorded, but the challenge becomes the result so the
                // caller can continue the sign-in; it may be null if the challenge could not be
                // obtained.
                return getMfaChallengeFromException(e);
            }
            catch(Exception e)
            {
                // 12 is the logout reason code passed after a failed re-login
                UserLogoutOperation.doLogoutOperation(mContext,
                        MainApplication.getActiveUserContext(),
                        12);
                // The logout with reason 12 has already run, so a failed re-login leaves no active
                // session; the result stays null.
                Log.e(TAG, "Failed to login after password change", e);
                setException(e);
            }
        }

        return null;
    }

    /**
     * Login with the new credentials.
     *
     * @throws LoginException
     */
    private void doLogin() throws LoginException
    {
        // Do not sync immediately upon logging back in
        UserSyncWorker.setCancelSync(true);

        // Log out of the existing context (logout reason code 13)
        UserLogoutOperation.doLogoutOperation(mContext, MainApplication.getActiveUserContext(),
                13);

        // The client id for login comes from the environment stored for the current base URL. This
        // lookup happens after the old session has already been logged out with reason 13.
        final String baseUrl = MainApplication.getBaseUrl();
        final EnvironmentModel env = EldeNorOrm.environmentModelAccess().getByUrl(baseUrl);
        // The SDK must be loaded before SdkContext.login is called.
        if(!MainApplication.isSdkLoaded())
        {
            Log.d(TAG, "Loading sdk prior to login...");
            MainApplication.loadSdk();
        }
        final SdkContext sdkContext =
                SdkContext.login(env.getClientId(), mUserName, mNewPassword, false);
        // The new context becomes the active one before its connection is refreshed.
        MainApplication.setActiveUserContext(sdkContext);

        // Refresh the connection
        sdkContext.getConnection().refresh();

        // Sync is switched back on only when login and refresh both succeed; if either throws, the
        // cancel flag stays set.
        UserSyncWorker.setCancelSync(false);
    }

    /**
     * Converts the MFA exception into a challenge for the caller. If that conversion throws, it
     * logs a warning and returns null, so the operation result is null while the MFA exception is
     * still recorded.
     */
    private MfaChallenge getMfaChallengeFromException(
            final MultifactorAuthenticationRequiredException e)
    {
        try
        {
            return SdkContext.getMFAChallenge(e);
        }
        catch(Exception ex)
        {
            Log.w(TAG, "Could not complete login", ex);
            return null;
        }
    }
}
