/*
 * Collects a user name and an e-mail, and requires only the user name to be non-blank before
 * running RecoverPasswordOperation. The e-mail is trimmed and passed on without any check. While
 * the operation runs, a delayed progress indicator is shown. On success the screen returns
 * RESULT_OK with the trimmed user name so the caller can open the next screen. On failure the
 * exception is shown and the screen stays open for another try.
 */
package co.eldenor.android.messenger.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.operation.RecoverPasswordOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

/**
 * Asks the server to e-mail a password reset code (LoginActivity, REQUEST_FORGOT_PASSWORD). The
 * result carries the user name on to the reset screen.
 */
public class ForgotPasswordActivity extends AbstractAsyncActivity {
    private EditText mUsernameField;
    private EditText mEmailField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setupActionBar(ACTION_BAR_MODE_BACK);

        mUsernameField = (EditText) findViewById(R.id.forgot_password_username);
        mEmailField = (EditText) findViewById(R.id.forgot_password_email);
        // The field is pre-filled from the caller's extra. A missing extra gives null, which
        // setText shows as an empty field.
        mUsernameField.setText(getIntent().getStringExtra(LoginActivity.EXTRA_USERNAME));

        findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recoverPassword();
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

    private void recoverPassword() {
        // Declared final because the callback captures it for the result intent; the caller
        // therefore receives the trimmed name.
        final String username = StringUtils.trim(mUsernameField.getText().toString());
        String email = StringUtils.trim(mEmailField.getText().toString());
        if (StringUtils.isBlank(username)) {
            mUsernameField.setError(getString(R.string.required_field));
            return;
        }

        RecoverPasswordOperation.execute(getApplicationContext(), username, email, new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Requesting a reset code...");
            }

            @Override
            public void onPostExecute(Object result, Exception e) {
                hideProgress();
                // No result is set on error, so leaving with back answers the default
                // RESULT_CANCELED.
                if (e != null) {
                    showException(e);
                    return;
                }
                Intent data = new Intent();
                data.putExtra(LoginActivity.EXTRA_USERNAME, username);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }).registerFor(this);
    }
}
