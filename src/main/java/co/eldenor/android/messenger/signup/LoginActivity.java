package co.eldenor.android.messenger.signup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.main.MainPreferences;
import co.eldenor.android.messenger.operation.SsoLoginOperation;
import co.eldenor.android.messenger.operation.SyncEnvironmentOperation;
import co.eldenor.android.messenger.operation.UserLoginOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.UUID;

/**
 * Logs in with user name and password. An MFA challenge is taken over by MultiFactorAuthActivity;
 * a successful login goes on through checkOrgEnrollments. EmailVerificationActivity starts this
 * screen with the AUTO_LOGIN action to log in right after verification. With the server's SSO, the
 * server's sign-in page is opened instead, and its redirect back here, with the state this screen
 * sent, logs in with its code.
 */
public class LoginActivity extends BaseLoginActivity {
    private static final String ACTION_AUTO_LOGIN =
            LoginActivity.class.getPackage().getName() + ".intent.AUTO_LOGIN";
    static final String EXTRA_USERNAME = "username";
    private static final String EXTRA_PASSWORD = "password";
    private static final String EXTRA_PASSWORD_HASHED = "pw_hashed";
    private static final String AUTH_FLOW_SSO = "sso";
    /** The manifest routes this back to this screen. */
    private static final String SSO_REDIRECT_URI = "co.eldenor.messenger://sso";
    /** The state of the sign-in this screen started; only the redirect that brings it back logs in. */
    private static String sSsoState;

    private EditText mUsernameField;
    private EditText mPasswordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the server's SSO, its sign-in page takes the login; it sends the user back with a code.
        EnvironmentModel environment = EldeNorOrm.environmentModelAccess().getByUrl(MainApplication.getBaseUrl());
        if (getIntent().getData() == null && environment != null && AUTH_FLOW_SSO.equals(environment.getAuthFlow())) {
            sSsoState = UUID.randomUUID().toString();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainApplication.getBaseUrl() + "/oauth/authorize")
                    .buildUpon().appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", environment.getClientId())
                    .appendQueryParameter("redirect_uri", SSO_REDIRECT_URI)
                    .appendQueryParameter("state", sSsoState).build()));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        setupActionBar(ACTION_BAR_MODE_BACK);

        mUsernameField = (EditText) findViewById(R.id.login_username);
        mPasswordField = (EditText) findViewById(R.id.login_password);
        mUsernameField.setText(MainPreferences.getInstance().getUsername());

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = StringUtils.trim(mUsernameField.getText().toString());
                String password = mPasswordField.getText().toString();
                if (StringUtils.isBlank(username)) {
                    mUsernameField.setError(getString(R.string.required_field));
                } else if (StringUtils.isBlank(password)) {
                    mPasswordField.setError(getString(R.string.required_field));
                } else {
                    login(username, password, false);
                }
            }
        });
        findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                intent.putExtra(EXTRA_USERNAME, mUsernameField.getText().toString().trim());
                startActivityForResult(intent, MainApplication.REQUEST_FORGOT_PASSWORD);
            }
        });

        Intent intent = getIntent();
        if (intent.getData() != null) {
            String state = intent.getData().getQueryParameter("state");
            if (sSsoState == null || !sSsoState.equals(state)) {
                showShortToast("Sign-in failed. Please try again.");
                finish();
                return;
            }
            sSsoState = null;
            SsoLoginOperation.execute(MainApplication.getAppContext(), environment,
                    intent.getData().getQueryParameter("code"), SSO_REDIRECT_URI, loginCallback()).registerFor(this);
        } else if (ACTION_AUTO_LOGIN.equals(intent.getAction())) {
            String username = intent.getStringExtra(EXTRA_USERNAME);
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            mUsernameField.setText(username);
            // Without a password (the e-mail link was opened on another device) the user types it.
            if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password)) {
                login(username, password, intent.getBooleanExtra(EXTRA_PASSWORD_HASHED, false));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainApplication.REQUEST_FORGOT_PASSWORD && resultCode == Activity.RESULT_OK) {
            // The reset code was sent: ask for it and the new password.
            Intent intent = new Intent(this, ResetPasswordActivity.class);
            intent.putExtra(EXTRA_USERNAME, data.getStringExtra(EXTRA_USERNAME));
            startActivityForResult(intent, MainApplication.REQUEST_RESET_PASSWORD);
        } else if (requestCode == MainApplication.REQUEST_RESET_PASSWORD && resultCode == Activity.RESULT_OK) {
            mUsernameField.setText(data.getStringExtra(EXTRA_USERNAME));
            mPasswordField.setText("");
            showShortToast("Password reset. Please log in with the new password.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void login(final String username, final String password, final boolean isPasswordHashed) {
        // The server's base device is the login's client; it is fetched first when not yet known
        // (or still being made by the app's start).
        EnvironmentModel environment = EldeNorOrm.environmentModelAccess().getByUrl(MainApplication.getBaseUrl());
        if (environment == null || environment.getClientId() == null) {
            SyncEnvironmentOperation.execute(getApplicationContext(), new OperationCallback() {
                @Override
                public void onPreExecute() {
                    showProgressDelayed("Logging in...");
                }

                @Override
                public void onPostExecute(Object result, Exception e) {
                    hideProgress();
                    if (result == null) {
                        showException(e);
                    } else {
                        login(username, password, isPasswordHashed);
                    }
                }
            }).registerFor(this);
            return;
        }

        UserLoginOperation.execute(getApplicationContext(), username, password, environment.getClientId(),
                isPasswordHashed, loginCallback()).registerFor(this);
    }

    /** Shows progress while logging in, then checks the user's enrollments (and goes on), or shows the failure. */
    private OperationCallback loginCallback() {
        return new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Logging in...");
            }

            @Override
            public void onPostExecute(Object result, Exception e) {
                hideProgress();
                if (result instanceof SdkContext) {
                    checkOrgEnrollments((SdkContext) result);
                } else {
                    showException(e);
                }
            }
        };
    }
}
