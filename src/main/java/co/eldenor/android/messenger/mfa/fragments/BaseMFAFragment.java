/*
 * Shared base for the multi-factor login screens. It inflates the layout a subclass names, binds
 * the header and the Cancel/Continue buttons through ButterKnife, and routes those buttons to the
 * subclass's startLoginOperations and cancelLoginOperations. A subclass builds a BaseOperation,
 * stores it in mOperation and runs it through execute. The callback from
 * getLoginCompletionOperation shows and hides a shared progress dialog. It then either installs
 * the returned SdkContext as the active user and hands it to the hosting BaseLoginActivity, or
 * shows a failure toast. One operation is tracked at a time, and it is cancelled when the fragment
 * is destroyed.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.signup.BaseLoginActivity;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

public abstract class BaseMFAFragment extends Fragment {

    /**
     * Argument keys used inside fragment bundles; addRequiredBundleItems and
     * OOBAuthFragment.newInstance translate the caller's snake_case keys into these.
     */
    public static final String ARG_KEY_MFA_TOKEN = "mfaToken";
    public static final String ARG_KEY_OOB_CODE = "oobCode";
    public static final String ARG_KEY_BINDING_CODE = "bindingCode";
    public static final String ARG_KEY_ENVIRONMENT_CLIENT_ID = "environmentClientId";
    public static final String ARG_KEY_OTP_PASSWORD = "otpPassword";
    public static final String ARG_KEY_USERNAME = "username";
    public static final String ARG_KEY_PASSWORD = "password";
    public static final String ARG_KEY_IS_PASSWORD_HASHED = "isPasswordHashed";

    @BindView(R.id.mfa_header_message)
    TextView mHeaderMessage;

    @BindView(R.id.button_cancel)
    Button mCancelButton;

    @BindView(R.id.button_continue)
    Button mContinueButton;
    /**
     * The operation currently in flight, kept so cancelOperation can stop it; subclasses overwrite
     * it on each new start.
     */
    public BaseOperation mOperation;
    /**
     * Created once in onCreate and shared by every callback built by getLoginCompletionOperation.
     */
    private ProgressDialog mProgressDialog;

    public BaseMFAFragment() {
        // Required empty public constructor
    }

    @OnClick(R.id.button_continue)
    public void onContinueClick(View view) {
        startLoginOperations();
    }

    @OnClick(R.id.button_cancel)
    public void onCancelClick(View view) {
        cancelLoginOperations();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog needs the host activity. It cannot be dismissed by back or an outside touch,
        // so it stays up until onPostExecute dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle("Authenticating User...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(getFragmentView(), container, false);
        // Fills the @BindView fields and click handlers against the inflated view; those fields
        // stay null until this runs.
        ButterKnife.bind(this, fragmentView);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any operation still running when the fragment is destroyed.
        cancelOperation();
    }

    public void cancelOperation() {

        if (mOperation != null) {
            mOperation.cancel(true);
        }
    }

    public abstract void startLoginOperations();

    public abstract void cancelLoginOperations();

    /**
     * Copies the five values every MFA step needs from snake_case keys in the source into the
     * camelCase ARG_KEY entries. A key missing from the source arrives as a null string, or false
     * for the hashed flag, since those are Bundle's defaults.
     */
    public static void addRequiredBundleItems(Bundle targetBundle, Bundle sourceBundle) {

        targetBundle.putString(ARG_KEY_MFA_TOKEN, sourceBundle.getString("mfa_token"));
        targetBundle.putString(ARG_KEY_ENVIRONMENT_CLIENT_ID, sourceBundle.getString("environment_client_id"));
        targetBundle.putString(ARG_KEY_USERNAME, sourceBundle.getString("username"));
        targetBundle.putString(ARG_KEY_PASSWORD, sourceBundle.getString("password"));
        targetBundle.putBoolean(ARG_KEY_IS_PASSWORD_HASHED, sourceBundle.getBoolean("is_password_hashed"));
    }

    /**
     * Hook run in onPostExecute after the dialog is dismissed and before the result is examined;
     * empty here.
     */
    public void preLogin() {
        // Can be implemented in sub classes
    }

    /**
     * Builds the callback for a final login step; showProgressDialog decides whether the shared
     * dialog brackets the operation.
     */
    public OperationCallback getLoginCompletionOperation(final boolean showProgressDialog) {

        return new OperationCallback() {
            @Override
            public void onPreExecute() {

                if (showProgressDialog) {
                    mProgressDialog.show();
                }
            }

            @Override
            public void onPostExecute(Object result, Exception error) {

                if (showProgressDialog) {
                    mProgressDialog.dismiss();
                }

                // Runs for success and failure alike.
                preLogin();

                // Success or failure is decided from result alone. A non-null result that is not
                // an SdkContext is ignored without any toast.
                if (result != null) {

                    if (result instanceof SdkContext) {
                        SdkContext sdkContext = (SdkContext) result;
                        // Stored on the application before the host is called, and read back
                        // elsewhere through MainApplication.getActiveUserContext.
                        MainApplication.setActiveUserContext(sdkContext);

                        checkOrgEnrollmentAndStartNextActivity(sdkContext);
                    }
                } else {
                    ToastUtils.showShortToast(getActivity(), "Authentication Failed");
                }
            }
        };
    }

    public void checkOrgEnrollmentAndStartNextActivity(SdkContext sdkContext) {

        // Does nothing if the fragment is hosted by any other activity type.
        if (getActivity() instanceof BaseLoginActivity) {
            ((BaseLoginActivity) getActivity()).checkOrgEnrollments(sdkContext);
        }
    }

    public void addFragment(Fragment fragment) {

        // Adds on top of the current fragment in fragment_frame rather than replacing it. The
        // fragment is tagged with its simple class name and pushed on the back stack, so back
        // returns to the previous step. It fades in on enter and pop-enter, with no exit
        // animation.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.none, R.anim.fade_in, R.anim.none)
                .add(R.id.fragment_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getTag())
                .commit();
    }

    public void hideKeyboard(View v) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no input method service available, nothing is hidden.
        if (imm == null) {
            return;
        }

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Registers this fragment with the operation, then starts it.
     */
    public void execute(BaseOperation<?> operation) {
        operation.registerFor(this);
        operation.execute();
    }

    /**
     * Layout resource inflated by onCreateView; each subclass supplies its own.
     */
    public abstract int getFragmentView();
}
