/*
 * Lets a user confirm an email address with a verification code, then hands off to auto-login. The
 * form is filled either from the sign-up screen's extras, which carry the plain password, or from
 * a VIEW link whose token, login and email query parameters are read. In the link case, the
 * password is looked up as a stored hash in the registration table when possible. The complete
 * button checks the fields, the username rules and the email format, then runs the verify
 * operation. On success it opens the login screen with the username, password and hashed flag.
 * Nothing is processed while a user is logged in.
 */
package co.eldenor.android.messenger.signup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.VerifyEmailOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.LoginUtils;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.local.RegistrationModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

public class EmailVerificationActivity extends AbstractAsyncActivity {
    /**
     * mPassword and mIsPasswordHashed are set together: plain from sign-up extras, a hash from the
     * registration table, or null after a link for a different username.
     */
    private boolean             mIsPasswordHashed;
    private String              mPassword;

    @BindView(R.id.scroll_container)
    ScrollView mScrollContainer;

    @BindView(R.id.email_verification_code)
    EditText mVerificationCodeField;

    @BindView(R.id.email_verification_username)
    EditText mUsernameField;

    @BindView(R.id.email_verification_email)
    EditText mEmailField;

    @BindView(R.id.email_verification_complete)
    Button mCompleteButton;

    private static final String TAG = EmailVerificationActivity.class.getName();
    /**
     * A link is accepted only when its host equals one of these exactly; any other host is logged
     * and ignored.
     */
    private static final String[] KNOWN_HOSTS = {"activate.app.example", "activate"};

    /**
     * Extra keys sent by the sign-up screen; processIntent checks the literal "login", which
     * equals EXTRA_LOGIN.
     */
    public static final String EXTRA_LOGIN = "login";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PASSWORD = "password";

    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_LOGIN = "login";
    private static final String PARAM_EMAIL = "email";

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        setupActionBar(3);
        ButterKnife.bind(this);

        mScrollContainer.setVerticalScrollBarEnabled(false);
        setupListeners();
        // onCreate and onNewIntent both go through processIntent, so a link arriving while this
        // screen is already open refills the form.
        processIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupListeners() {
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyEmail();
            }
        });
    }

    private void processIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        // check that the user isn't logged in
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if(sdkContext != null) {
            // A logged-in user cannot verify here, so the screen closes without touching the form.
            showLongToast("Please log out to continue with email verification");
            finish();
            return;
        }

        setIntent(null); // make sure no other code processes this intent later

        // the intent is either from the SignUpActivity or from the email link
        if(intent.hasExtra("login")) {
            processPostSignUpIntent(intent);

        } else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            processPostEmailClickIntent(intent);

        } else {
            String action = (intent.getAction() == null) ? "" : intent.getAction();
            Log.w(TAG, "Encountered unknown intent (action=" + action + ")");
        }
    }

    private void processPostSignUpIntent(Intent intent) {
        // Any code from an earlier link is cleared, and the password is the one typed at sign-up,
        // so it is marked as not hashed.
        mVerificationCodeField.setText("");
        mUsernameField.setText(intent.getStringExtra(EXTRA_LOGIN));
        mEmailField.setText(intent.getStringExtra(EXTRA_EMAIL));
        mPassword = intent.getStringExtra(EXTRA_PASSWORD);
        mIsPasswordHashed = false;
    }

    private void processPostEmailClickIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            Log.w(TAG, "Received VIEW intent with null uri");
            return;
        }
        // check the uri's host to be sure that it is from a known host
        for(String host : KNOWN_HOSTS) {
            // A URI with no host gives null here, and host.equals(null) is false, so such a link
            // falls through to the warning.
            if(host.equals(uri.getHost())) {
                updateFromUriParams(uri);
                return;
            }
        }
        Log.w(TAG, "Received VIEW intent from unknown host");
    }

    private void updateFromUriParams(Uri uri) {
        String verificationCode = StringUtils.trim(uri.getQueryParameter(PARAM_TOKEN));
        String username         = StringUtils.trim(uri.getQueryParameter(PARAM_LOGIN));
        // Example for the email repair below: a decoded local part "first last" becomes
        // "first+last".
        String email            = StringUtils.trim(uri.getQueryParameter(PARAM_EMAIL));

        // when the server incorrectly encodes the URI, the URI decodes the email incorrectly as well
        if(email != null) {
            // fix the email by replacing spaces with plus signs
            email = email.replace(' ', '+');
        }

        // The token from the link always replaces whatever code the field held.
        mVerificationCodeField.setText(verificationCode);
        // This is the username the form held before the link, for example one filled from a
        // sign-up intent on the same device.
        String currUsername = StringUtils.trim(mUsernameField.getText().toString());

        // if the username doesn't match, we have no password, and it must
        // therefore have been clicked from a different device
        if(currUsername == null || !currUsername.equals(username)) {
            // A different user's link replaces username and email and drops the password; when the
            // usernames match, the email and password already held are kept.
            mUsernameField.setText(username);
            mEmailField.setText(email);
            mPassword = null;
            mIsPasswordHashed = false;
        }

        // focus the email field
        mEmailField.requestFocus();
        mEmailField.setSelection(mEmailField.getText().length()); // put the cursor at the end

        // chances are that the user signed up on this device, so look for the password in the
        // signup database
        String foundUsername = mUsernameField.getText().toString();
        if(StringUtils.isBlank(mPassword) && !StringUtils.isBlank(foundUsername)) {
            // Matches registration rows whose login column equals the shown username, and getFirst
            // takes the first one.
            String where = EldeNorMessengerProvider.columnEq("login");
            String[] whereArgs = {foundUsername};
            RegistrationModel registrationModel = EldeNorOrm.registrationModelAccess()
                    .getFirst(null, where, whereArgs, null);

            if(registrationModel != null) {
                mPassword = registrationModel.getPasswordHash();
                // A blank stored hash leaves the flag false.
                mIsPasswordHashed = !StringUtils.isBlank(mPassword);
            }
        }
    }

    private void verifyEmail() {
        final String verificationCode   = StringUtils.trim(
                mVerificationCodeField.getText().toString());
        final String username           = StringUtils.trim(
                mUsernameField.getText().toString());
        final String email              = StringUtils.trim(
                mEmailField.getText().toString());
        // The password and flag are copied into finals at click time, so the callback uses these
        // values even if a later link changes the fields.
        final String password           = mPassword;
        final boolean isPasswordHashed  = mIsPasswordHashed;

        // Validate form
        if(!validateForm(verificationCode, username, email)) {
            return;
        }

        // Order of checks: empty fields first, then the username rules, whose message is shown as
        // a toast, then the email format.
        String message = LoginUtils.validateUsername(this, username);
        if (message != null) {
            ToastUtils.showShortToast(this, message);
            return;
        }

        if (!LoginUtils.isValidEmail(email)) {
            ToastUtils.showShortToast(this, "Invalid email");
            return;
        }

        // Verify email in background
        VerifyEmailOperation.execute(
                getApplicationContext(),
                username,
                email,
                verificationCode,
                password,
                new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                        showProgressDelayed(getString(R.string.verifying_email));
                    }

                    @Override
                    public void onPostExecute(Object result, Exception exception) {
                        hideProgress();

                        if (exception != null) {
                            showException(exception);
                        } else {
                            showShortToast(getString(R.string.email_verified));
                            // On success the same username, password and hashed flag go to the
                            // login screen; a null password is passed on as is.
                            displayLoginActivity(username, password, isPasswordHashed);
                        }
                    }
                })
                .registerFor(this);
    }

    private boolean validateForm(String verificationCode, String username, String email) {
        // Only the first empty field gets an error and the rest are not checked, so fixing one may
        // reveal the next.
        if(verificationCode.isEmpty()) {
            mVerificationCodeField.setError(getString(R.string.required_field));
            return false;
        }

        if (username.isEmpty()) {
            mUsernameField.setError(getString(R.string.required_field));
            return false;
        }

        if (email.isEmpty()) {
            mEmailField.setError(getString(R.string.required_field));
            return false;
        }

        return true;
    }

    private void displayLoginActivity(String username, String password, boolean isPasswordHashed) {
        // The login screen is reached through an action built from its package name and that
        // package name as a category. Example: package p gives action "p.intent.AUTO_LOGIN".
        Intent intent = new Intent(this, LoginActivity.class);
        String packageName = LoginActivity.class.getPackage().getName();
        intent.addCategory(packageName);
        intent.setAction(packageName + ".intent.AUTO_LOGIN");
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("pw_hashed", isPasswordHashed);
        startActivity(intent);
        finish();
    }

}
