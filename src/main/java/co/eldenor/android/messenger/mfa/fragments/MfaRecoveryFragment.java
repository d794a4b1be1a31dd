/*
 * Recovery-code step of MFA login. The user types a code, and Continue, the keyboard's Next/Done
 * action or Enter submits it as a RecoveryCodeLoginOperation, built from the code plus the token,
 * client id and credentials in the fragment arguments. When that operation returns a non-null
 * result, a NewRecoveryCodeFragment is stacked on top. Unlike the base completion callback, this
 * one shows no progress dialog and stores no user context. Cancel and the go-back link finish the
 * whole activity, while the toolbar's Up item only pops the back stack.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.RecoveryCodeLoginOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

public class MfaRecoveryFragment extends BaseMFAFragment {

    @BindView(R.id.code_edit_text)
    EditText mCodeEditText;

    @BindView(R.id.oob_go_back_message)
    TextView mGoToLoginTv;

    /**
     * Same effect as Cancel: stop any operation and close the activity.
     */
    @OnClick(R.id.oob_go_back_message)
    public void onClickGoBack() {
        cancelLoginOperations();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onOptionsItemSelected receive the toolbar's Up item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            ButterKnife.bind(this, rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both matching branches submit, hide the keyboard and return true to consume the event;
        // any other action returns false for default handling.
        mCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    startLoginOperations();
                    hideKeyboard(view);
                    return true;
                } else if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent
                        .KEYCODE_ENTER) {
                    startLoginOperations();
                    hideKeyboard(view);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void startLoginOperations() {
        // Cancels the previous attempt first, so mOperation tracks only the newest operation.
        cancelOperation();

        // A blank code starts nothing and shows no message.
        if (!StringUtils.isBlank(mCodeEditText.getText())) {
            mOperation = getRecoveryLoginOperation(getNewRecoveryCodeCompletionOperation());
            execute(mOperation);
        }

        // Runs on every attempt, blank or not.
        setFiltersForEditText();
    }

    @Override
    public void cancelLoginOperations() {
        cancelOperation();
        // Finishing the activity leaves the whole MFA flow, not just this step.
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Up returns to the previous fragment; returning false leaves the item unconsumed.
            getFragmentManager().popBackStack();
        }
        return false;
    }

    private void setFiltersForEditText() {

        // Keeps the existing filters and appends AllCaps at the end; two existing filters give a
        // new array of three, with AllCaps at index 2.
        InputFilter[] EditTextFilters = mCodeEditText.getFilters();
        InputFilter[] newFilters = new InputFilter[EditTextFilters.length + 1];
        System.arraycopy(EditTextFilters, 0, newFilters, 0, EditTextFilters.length);
        newFilters[EditTextFilters.length] = new InputFilter.AllCaps();
        mCodeEditText.setFilters(newFilters);
    }

    private RecoveryCodeLoginOperation getRecoveryLoginOperation(final OperationCallback operationCallback) {

        // The code text is read as a string when the operation is built, so later edits do not
        // change a running operation.
        return new RecoveryCodeLoginOperation(
                MainApplication.getAppContext(),
                getArguments().getString(ARG_KEY_MFA_TOKEN),
                mCodeEditText.getText().toString(),
                getArguments().getString(ARG_KEY_ENVIRONMENT_CLIENT_ID),
                getArguments().getString(ARG_KEY_USERNAME),
                getArguments().getString(ARG_KEY_PASSWORD),
                getArguments().getBoolean(ARG_KEY_IS_PASSWORD_HASHED),
                operationCallback);
    }

    private OperationCallback getNewRecoveryCodeCompletionOperation() {

        return new OperationCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Object result, Exception error) {

                // Any non-null result advances; a null result leaves the user on this screen with
                // no message.
                if (result != null) {
                    addFragment(NewRecoveryCodeFragment.newInstance("999999"));
                }
            }
        };
    }

    /**
     * Only the required items are copied, so other keys in args are dropped. A null args gives an
     * empty bundle, and every later argument read returns null or false.
     */
    public static MfaRecoveryFragment newInstance(Bundle args) {

        Bundle copiedArgs = new Bundle();
        if (args != null) {
            addRequiredBundleItems(copiedArgs, args);
        }

        MfaRecoveryFragment fragment = new MfaRecoveryFragment();
        fragment.setArguments(copiedArgs);

        return fragment;
    }

    @Override
    public int getFragmentView() {
        return R.layout.mfa_recovery_fragment;
    }
}
