/*
 * Hosts the multi-factor sign-in step. startActivityForMFA packs the token, the credentials and
 * the challenge's type, binding method and code into intent extras. onCreate reads the type and
 * binding method back and picks one of three challenge fragments, which is handed the whole extras
 * bundle. The toolbar and container views are bound before any fragment is added to the container.
 * Leaving through the toolbar's up button either logs the active user out and then finishes, or
 * just finishes, depending on a flag set at launch; the up button is not handled while the
 * recovery fragment is visible.
 */
package co.eldenor.android.messenger.mfa.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.mfa.fragments.MfaRecoveryFragment;
import co.eldenor.android.messenger.mfa.fragments.OOBAuthFragment;
import co.eldenor.android.messenger.mfa.fragments.OOBWFragment;
import co.eldenor.android.messenger.mfa.fragments.OTPAuthFragment;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.signup.BaseLoginActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.client.connect.MfaChallenge;
import co.eldenor.messenger.R;

public class MultiFactorAuthActivity extends BaseLoginActivity {

    private static final String TAG = MultiFactorAuthActivity.class.getSimpleName();

    /**
     * Intent extra keys written by startActivityForMFA; the chosen fragment receives the same
     * bundle, so renaming a key changes what it is given under each name.
     */
    public static final String EXTRA_MFA_TOKEN = "mfa_token";
    public static final String EXTRA_CHALLENGE_TYPE = "challenge_type";
    public static final String EXTRA_BINDING_METHOD = "binding_method";
    public static final String EXTRA_OOB_CODE = "oob_code";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_ENVIRONMENT_CLIENT_ID = "environment_client_id";
    public static final String EXTRA_IS_PASSWORD_HASHED = "is_password_hashed";
    public static final String EXTRA_OTP_PASSWORD = "otp_password";
    /**
     * Holds the startApp flag. It is read back with a default of true, so a launch without it
     * takes the logout path on up navigation.
     */
    public static final String EXTRA_START_NEW_TASK_ON_UP_NAV = "launcher_activity";

    /**
     * Suffixes matched against the end of the challenge type in getFragmentTypeToUse.
     */
    public static final String OTP = "otp";
    public static final String OOB = "oob";
    /**
     * Selectors passed from getFragmentTypeToUse to getProperFragment; they are not fragment
     * manager tags, which are class simple names.
     */
    public static final String FRAGMENT_TYPE_OOBW = "fragment_oobw";
    public static final String FRAGMENT_TYPE_OOB = "fragment_oob";
    public static final String FRAGMENT_TYPE_OTP = "fragment_otp";

    @BindView(R.id.mfa_container_view)
    View mContainerView;

    @BindView(R.id.toolbar)
    Toolbar mToolBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setActionBarMode(0);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multi_factor_activity);
        ButterKnife.bind(this);

        setUpToolBar();

        Bundle extras = getIntent().getExtras();

        String fragmentType = getFragmentTypeToUse(extras);
        Fragment fragment = getProperFragment(fragmentType, extras);
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // only on a fresh start avoids stacking a second copy in the container.
        if (fragment != null && savedInstanceState == null) {
            launchFragment(fragment);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Tags are class simple names (see launchFragment), so this finds the recovery
            // fragment by its class name; returning false leaves up navigation unhandled while it
            // is visible.
            if (isFragmentVisible(MfaRecoveryFragment.class.getSimpleName())) {
                return false;
            } else {
                // After the logout starts or the activity finishes, control still falls through to
                // super.onOptionsItemSelected below.
                handleUserLeavingActivity();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If the activity was started as a new task, log the user out before closing,
     * otherwise just close
     */
    private void handleUserLeavingActivity() {
        // An intent built from a null challenge carries no extras, so it reads the default true
        // and logs out.
        if (getIntent().getBooleanExtra(EXTRA_START_NEW_TASK_ON_UP_NAV, true)) {
            final SdkContext context =
                    MainApplication.getActiveUserContext();

            UserLogoutOperation.execute(MainApplication.getAppContext(),
                    context,
                    12,
                    new OperationCallback() {
                        @Override
                        public void onPreExecute() {
                            showProgressDelayed("Logging out...");
                        }

                        @Override
                        public void onPostExecute(Object data, Exception e) {
                            hideProgress();
                            // Runs whether or not e is set, so the screen closes even when logout
                            // reports an error.
                            finish();
                        }
                    });
        } else {
            finish();
        }

    }

    public boolean isFragmentVisible(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // False both when nothing has this tag and when a fragment is added but not currently
        // visible.
        return fragment != null && fragment.isVisible();
    }

    private void setUpToolBar() {
        setSupportActionBar(mToolBar);
        mToolBar.setTitleTextColor(Color.WHITE);
        if (getSupportActionBar() != null) {
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Multifactor Authentication");
        }
    }

    /**
     * Tags each fragment with its class simple name, the convention isFragmentVisible relies on; a
     * null fragment from an unknown challenge is ignored.
     */
    private void launchFragment(Fragment fragment) {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(mContainerView.getId(), fragment, fragment.getClass().getSimpleName())
                    .commit();
        }
    }

    /**
     * Example: a type ending in "oob" with binding method "prompt" gives FRAGMENT_TYPE_OOB, while
     * "oob" with any other or a null binding method gives FRAGMENT_TYPE_OOBW. A type ending in
     * "otp" gives FRAGMENT_TYPE_OTP, and any other suffix gives FRAGMENT_TYPE_OOBW. Null extras or
     * a null type give null.
     */
    private String getFragmentTypeToUse(Bundle extras) {
        String fragmentTag;

        if (extras != null) {
            String challengeType = extras.getString(EXTRA_CHALLENGE_TYPE);
            String bindingMethod = extras.getString(EXTRA_BINDING_METHOD);

            if (challengeType != null) {
                if (challengeType.endsWith(OOB)) {
                    if ("prompt".equals(bindingMethod)) {
                        fragmentTag = FRAGMENT_TYPE_OOB;
                    } else {
                        // any other binding method falls back to the default
                        fragmentTag = FRAGMENT_TYPE_OOBW;
                    }
                } else if (challengeType.endsWith(OTP)) {
                    fragmentTag = FRAGMENT_TYPE_OTP;
                } else {
                    // assume OOBW
                    fragmentTag = FRAGMENT_TYPE_OOBW;
                }
            } else {
                // no Extra for challenge type found
                return null;
            }
        } else {
            // no extras found
            return null;
        }

        return fragmentTag;
    }

    /**
     * A null or unrecognised selector yields null, which onCreate and launchFragment treat as no
     * fragment to show.
     */
    private Fragment getProperFragment(String tag, Bundle extras) {
        Fragment fragment;
        if (tag != null) {
            switch (tag) {
                case FRAGMENT_TYPE_OOB:
                    fragment = OOBAuthFragment.newInstance(extras);
                    break;
                case FRAGMENT_TYPE_OTP:
                    fragment = OTPAuthFragment.newInstance(extras);
                    break;
                case FRAGMENT_TYPE_OOBW:
                    fragment = OOBWFragment.newInstance(extras);
                    break;
                default:
                    fragment = null;
            }
        } else {
            fragment = null;
        }

        return fragment;
    }

    /**
     * Starts MultiFactorAuthActivity with the MfaToken and challenge passed in
     *
     * @param context the calling context
     * @param mfaToken the token used for verification
     * @param challenge the challenge parameters
     */
    public static void startActivityForMFA(Context context, String mfaToken,
            String username, String password, String environmentClientId, boolean isPasswordHashed,
            MfaChallenge challenge, Boolean startApp) {

        Intent intent = new Intent(context, MultiFactorAuthActivity.class);

        // With a null challenge the intent gets no extras and no flags but is still started, and
        // onCreate then finds no challenge type and adds no fragment.
        if (challenge != null) {
            intent.putExtra(EXTRA_MFA_TOKEN, mfaToken);
            intent.putExtra(EXTRA_CHALLENGE_TYPE, challenge.getChallengeType());
            intent.putExtra(EXTRA_BINDING_METHOD, challenge.getBindingMethod());
            intent.putExtra(EXTRA_OOB_CODE, challenge.getOobCode());
            intent.putExtra(EXTRA_USERNAME, username);
            intent.putExtra(EXTRA_PASSWORD, password);
            intent.putExtra(EXTRA_ENVIRONMENT_CLIENT_ID, environmentClientId);
            intent.putExtra(EXTRA_IS_PASSWORD_HASHED, isPasswordHashed);
            intent.putExtra(EXTRA_START_NEW_TASK_ON_UP_NAV, startApp);
            // startApp is unboxed here, so it must be non-null whenever challenge is. CLEAR_TASK
            // empties the existing task so this activity becomes its root, while NEW_TASK alone
            // still lets a non-activity context start it.
            if (startApp) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

        } else {
            Log.d(TAG, "MfaChallenge was null");
        }

        context.startActivity(intent);
    }

}
