/*
 * Checks the form locally in a fixed order: user name rules, password rules, then that both
 * password fields match. Only the first failing message is shown, as a toast. Once the checks
 * pass, SignupOperation gets the trimmed user name, e-mail, first and last names. On success the
 * screen opens EmailVerificationActivity with login, e-mail and password, and finishes, so back
 * does not return to the filled form.
 */
package co.eldenor.android.messenger.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.operation.SignupOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.LoginUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

/**
 * Sign-up form. The server e-mails a validation code; EmailVerificationActivity takes it with the
 * login, e-mail and password entered here.
 */
public class SignupActivity extends AbstractAsyncActivity {
    private EditText mFirstNameField;
    private EditText mLastNameField;
    private EditText mUsernameField;
    private EditText mEmailField;
    private EditText mPasswordField;
    private EditText mConfirmPasswordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        setupActionBar(ACTION_BAR_MODE_BACK);

        mFirstNameField = (EditText) findViewById(R.id.signup_first_name);
        mLastNameField = (EditText) findViewById(R.id.signup_last_name);
        mUsernameField = (EditText) findViewById(R.id.signup_username);
        mEmailField = (EditText) findViewById(R.id.signup_email);
        mPasswordField = (EditText) findViewById(R.id.signup_password);
        mConfirmPasswordField = (EditText) findViewById(R.id.signup_confirm_password);

        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signup();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void signup() {
        // These are final because the success callback puts them into the verification intent.
        final String username = StringUtils.trim(mUsernameField.getText().toString());
        final String email = StringUtils.trim(mEmailField.getText().toString());
        final String password = mPasswordField.getText().toString();

        // Each check runs only while message is still null. For example, an invalid user name plus
        // mismatched passwords yields only the user name message.
        String message = LoginUtils.validateUsername(this, username);
        if (message == null) {
            message = LoginUtils.validatePassword(this, password);
        }
        // Both passwords are compared untrimmed, as typed.
        if (message == null && !password.equals(mConfirmPasswordField.getText().toString())) {
            message = "The passwords do not match";
        }
        if (message != null) {
            showShortToast(message);
            return;
        }

        // Names and e-mail are checked by the operation before anything is sent.
        SignupOperation.execute(
                getApplicationContext(),
                username,
                password,
                email,
                StringUtils.trim(mFirstNameField.getText().toString()),
                StringUtils.trim(mLastNameField.getText().toString()),
                null,
                null,
                new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                        showProgressDelayed("Signing up...");
                    }

                    @Override
                    public void onPostExecute(Object result, Exception e) {
                        hideProgress();
                        // On error nothing is started and the form keeps its contents for another
                        // try.
                        if (e != null) {
                            showException(e);
                            return;
                        }
                        Intent intent = new Intent(SignupActivity.this, EmailVerificationActivity.class);
                        intent.putExtra(EmailVerificationActivity.EXTRA_LOGIN, username);
                        intent.putExtra(EmailVerificationActivity.EXTRA_EMAIL, email);
                        // The password travels in the intent extras to the verification screen.
                        intent.putExtra(EmailVerificationActivity.EXTRA_PASSWORD, password);
                        startActivity(intent);
                        finish();
                    }
                })
                .registerFor(this);
    }
}
