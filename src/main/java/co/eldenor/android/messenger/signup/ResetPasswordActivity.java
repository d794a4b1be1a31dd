/*
 * Takes the e-mailed reset code and a new password. It requires a non-blank code and a password
 * that LoginUtils.validatePassword accepts, then runs ResetPasswordOperation with the user name
 * from the launching intent. Success returns RESULT_OK with that same user name, which
 * LoginActivity puts back into its login field. Errors are shown and leave the screen open for
 * another try.
 */
package co.eldenor.android.messenger.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.operation.ResetPasswordOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.LoginUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

/**
 * Sets a new password with the e-mailed reset code (LoginActivity, REQUEST_RESET_PASSWORD).
 */
public class ResetPasswordActivity extends AbstractAsyncActivity {
    private String mUsername;
    private EditText mTokenField;
    private EditText mPasswordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setupActionBar(ACTION_BAR_MODE_BACK);

        // Read once from the caller's extra. If the extra is missing, null is sent to the
        // operation and returned in the result.
        mUsername = getIntent().getStringExtra(LoginActivity.EXTRA_USERNAME);
        mTokenField = (EditText) findViewById(R.id.reset_password_code);
        mPasswordField = (EditText) findViewById(R.id.reset_password_new_password);

        findViewById(R.id.reset_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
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

    private void resetPassword() {
        String token = StringUtils.trim(mTokenField.getText().toString());
        // Not trimmed, so the password is validated and sent exactly as typed.
        String password = mPasswordField.getText().toString();
        // The code is checked before the password, so each tap reports at most one problem.
        if (StringUtils.isBlank(token)) {
            mTokenField.setError(getString(R.string.required_field));
            return;
        }
        // validatePassword returns null for an acceptable password and a message otherwise, which
        // is shown as a toast.
        String message = LoginUtils.validatePassword(this, password);
        if (message != null) {
            showShortToast(message);
            return;
        }

        // No user id: the server finds the user by login and code.
        ResetPasswordOperation.execute(getApplicationContext(), null, mUsername, token, password,
                new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                        showProgressDelayed("Resetting password...");
                    }

                    @Override
                    public void onPostExecute(Object result, Exception e) {
                        hideProgress();
                        if (e != null) {
                            showException(e);
                            return;
                        }
                        Intent data = new Intent();
                        // The result echoes mUsername, because this screen has no user name field
                        // of its own.
                        data.putExtra(LoginActivity.EXTRA_USERNAME, mUsername);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }).registerFor(this);
    }
}
