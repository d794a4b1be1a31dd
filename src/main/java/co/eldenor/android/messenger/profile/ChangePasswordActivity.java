/*
 * Screen where the signed-in user changes their password. When the update button is pressed, the
 * old, new and confirmation fields are read, checked locally, then sent through
 * ChangePasswordOperation for the user's login. The operation's callback shows progress and turns
 * results into toasts, or hands off to the multi-factor activity when the server demands a
 * challenge. Success and the Up button both go through close(), which fires policy enforcement
 * before finishing when a boolean intent extra asks for it.
 */
package co.eldenor.android.messenger.profile;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.activity.AbstractReturningActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.management.PolicyEnforcementUtils;
import co.eldenor.android.messenger.mfa.activities.MultiFactorAuthActivity;
import co.eldenor.android.messenger.operation.ChangePasswordOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.PasswordUtils;
import co.eldenor.android.messenger.widget.PasswordInputWidget;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.connect.MfaChallenge;
import co.eldenor.client.connect.MultifactorAuthenticationRequiredException;
import co.eldenor.messenger.R;

import java.security.InvalidParameterException;

public class ChangePasswordActivity
        extends AbstractReturningActivity
{
    private static final String TAG = ChangePasswordActivity.class.getName();
    /**
     * Intent extra key; when true, closing the screen fires policy enforcement. If the extra is
     * absent it defaults to false.
     */
    public static final String EXTRA_SYNC_POLICIES = "sync_policies";

    @BindView(R.id.root_view)
    ScrollView mScrollContainer;
    @BindView(R.id.old_password)
    EditText mOldPasswordField;
    @BindView(R.id.new_password)
    PasswordInputWidget mNewPasswordFieldWidget;
    @BindView(R.id.confirm_password)
    EditText mConfirmPasswordField;
    @BindView(R.id.update_button)
    Button mUpdateButton;
    /**
     * Copied from EXTRA_SYNC_POLICIES in onCreate and read only by close().
     */
    private boolean mSyncPolicies;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setupActionBar(3);
        ButterKnife.bind(this);

        PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();

        // Each masked field gets the default typeface set explicitly alongside the shared password
        // transformation.
        mOldPasswordField.setTypeface(Typeface.DEFAULT);
        mOldPasswordField.setTransformationMethod(passwordTransformationMethod);
        mNewPasswordFieldWidget.setHint("New Password");
        mConfirmPasswordField.setTypeface(Typeface.DEFAULT);
        mConfirmPasswordField.setTransformationMethod(passwordTransformationMethod);

        mScrollContainer.setVerticalScrollBarEnabled(false);
        Intent intent = getIntent();
        // The update button gets its listener only inside this check, so without an intent, clicks
        // do nothing.
        if (intent != null)
        {
            mSyncPolicies = intent.getBooleanExtra(EXTRA_SYNC_POLICIES, false);
            mUpdateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changePassword();
                }
            });
        }

        // Commits a transaction with no fragments but a named back-stack entry, so the first Back
        // press pops that entry instead of finishing the activity.
        getSupportFragmentManager().beginTransaction().addToBackStack("Change Password").commit();
    }

    private void changePassword()
    {
        String oldPassword = mOldPasswordField.getText().toString();
        String newPassword = mNewPasswordFieldWidget.getTextInputEditText().getText().toString();
        String confirmPassword = mConfirmPasswordField.getText().toString();
        // Only the new and confirmation fields are required; a blank old password passes on to the
        // server.
        if (StringUtils.isBlank(newPassword) || StringUtils.isBlank(confirmPassword))
        {
            showLongToast("All fields are required");
            return;
        }

        // Returns an error message for a blacklisted password, or null when the password is
        // acceptable; the message is shown as an exception.
        String errorForBlacklistedPassword = PasswordUtils.checkIfPasswordIsBlacklisted(newPassword);

        if (errorForBlacklistedPassword != null)
        {
            showException(new InvalidParameterException(errorForBlacklistedPassword));
            return;
        }

        if (!newPassword.equals(confirmPassword))
        {
            showLongToast("Passwords don't match");
            return;
        }

        // With no active user there is nobody to change the password for, so the request is
        // dropped after a logged warning and the user sees no message.
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null)
        {
            Log.w(TAG, "Active user context is null");
            return;
        }

        executeChangePasswordOperation(oldPassword, newPassword, sdkContext);
    }

    private void executeChangePasswordOperation(
            String oldPassword,
            final String newPassword,
            final SdkContext sdkContext)
    {
        // Loads the user record for the active user id, which is passed as both arguments, to get
        // the login name the operation needs.
        final ApiUser user = EldeNorOrm.userModelAccess().get(sdkContext.getUserId(), sdkContext.getUserId());
        ChangePasswordOperation.execute(MainApplication.getAppContext(), user.getLogin(), oldPassword, newPassword,
                new OperationCallback()
                {
                    @Override
                    public void onPreExecute()
                    {
                        showProgressDelayed("Changing password...");
                    }

                    @Override
                    public void onPostExecute(Object data, Exception error)
                    {
                        hideProgress();

                        if (error != null)
                        {
                            // The MFA path needs both the exception type and an MfaChallenge
                            // payload; an MFA exception without a challenge falls through to the
                            // generic error display.
                            if (error instanceof MultifactorAuthenticationRequiredException && data instanceof MfaChallenge)
                            {
                                // Before leaving for MFA, the user is flagged to be logged out on
                                // the next app launch.
                                SdkContextPrefs.getInstance().setFlagLogUserOutOnAppLaunchPref(sdkContext.getUserId(), true);
                                MfaChallenge mfaChallenge = (MfaChallenge) data;
                                handleMfaException((MultifactorAuthenticationRequiredException) error, user.getLogin(),
                                        newPassword, mfaChallenge);
                            } else
                            {
                                // The server's message for a wrong old password is matched
                                // literally and replaced with a short "Incorrect password" toast.
                                if ("Invalid object for this operation".equals(error.getLocalizedMessage()))
                                {
                                    showShortToast("Incorrect password");
                                } else
                                {
                                    showException(error);
                                }

                            }

                        } else
                        {
                            showLongToast("Password was successfully changed");
                            close();
                        }
                    }
                }).registerFor(this);
    }

    private void close()
    {
        if (mSyncPolicies)
        {
            PolicyEnforcementUtils.firePolicyEnforced();
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up navigation closes the screen; because there is no break, the switch ends and the
            // item still reaches the superclass handler.
            case android.R.id.home:
                close();
        }

        return super.onOptionsItemSelected(item);
    }

    private void handleMfaException(MultifactorAuthenticationRequiredException e, String loginName, String newPassword,
                                     MfaChallenge mfaChallenge)
    {
        String baseUrl = MainApplication.getBaseUrl();
        EnvironmentModel environmentModel = EldeNorOrm.environmentModelAccess().getByUrl(baseUrl);
        // The client id comes from the environment stored for the current base URL, and the MFA
        // activity receives the token, login, new password and challenge.
        MultiFactorAuthActivity.startActivityForMFA(this, e.getMfaToken(), loginName, newPassword, environmentModel.getClientId(), false, mfaChallenge, Boolean.TRUE);
    }
}
