/*
 * Out-of-band code step of MFA login. The user enters a code, shown in capitals, and Continue,
 * Next/Done or Enter submits it as an OOBLoginOperation with the oob code, token, client id and
 * credentials held in the fragment arguments. It reuses the base completion callback with the
 * progress dialog, so success installs the SdkContext and moves on to enrolment checks, while a
 * null result shows a toast. Go-back and Cancel both finish the activity; the try-new-challenge
 * link only shows a toast.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.OOBLoginOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

public class OOBAuthFragment extends BaseMFAFragment {

    @BindView(R.id.code_edit_text)
    EditText mCodeEditText;

    @BindView(R.id.oob_go_back_message)
    TextView mGoBackMessage;

    @BindView(R.id.oob_try_new_challenge)
    TextView mTryNewChallengeMessage;

    @OnClick(R.id.oob_go_back_message)
    public void onGoBackClick(View view) {
        // Closes the activity; a running operation is cancelled when onDestroy follows.
        getActivity().finish();
    }

    @OnClick(R.id.oob_try_new_challenge)
    public void onTryNewChallengeClick(View view) {
        ToastUtils.showShortToast(getActivity(), "Try new challenge clicked");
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

        mCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Next or Done from the soft keyboard, or a hardware Enter key-down, submits,
                // hides the keyboard and consumes the event. Other actions return false so default
                // handling continues.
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

        // Added once here, so later keystrokes are upper-cased; existing filters are kept.
        setFiltersForEditText();
    }

    @Override
    public void startLoginOperations() {
        // Drops any earlier attempt, so only one operation is tracked.
        cancelOperation();

        // A blank code is not sent; a toast reports it instead.
        if (!StringUtils.isBlank(mCodeEditText.getText().toString())) {
            // Passing true makes the shared progress dialog show for the length of the operation.
            mOperation = getOOBLoginOperation(getLoginCompletionOperation(true));
            execute(mOperation);
        } else {
            ToastUtils.showShortToast(getActivity(), "Invalid entry");
        }
    }

    @Override
    public void cancelLoginOperations() {
        cancelOperation();
        // Leaves the whole MFA flow, not just this step.
        getActivity().finish();
    }

    private void setFiltersForEditText() {

        // Copies the existing filters into an array one longer and puts AllCaps last; with one
        // existing filter, the new array holds two.
        InputFilter[] EditTextFilters = mCodeEditText.getFilters();
        InputFilter[] newFilters = new InputFilter[EditTextFilters.length + 1];
        System.arraycopy(EditTextFilters, 0, newFilters, 0, EditTextFilters.length);
        newFilters[EditTextFilters.length] = new InputFilter.AllCaps();
        mCodeEditText.setFilters(newFilters);
    }

    private OOBLoginOperation getOOBLoginOperation(final OperationCallback operationCallback) {

        // The typed code is captured as a string now, so edits made while the request runs do not
        // affect it.
        return new OOBLoginOperation(
                MainApplication.getAppContext(),
                getArguments().getString(ARG_KEY_MFA_TOKEN),
                getArguments().getString(ARG_KEY_OOB_CODE),
                mCodeEditText.getText().toString(),
                getArguments().getString(ARG_KEY_ENVIRONMENT_CLIENT_ID),
                getArguments().getString(ARG_KEY_USERNAME),
                getArguments().getString(ARG_KEY_PASSWORD),
                getArguments().getBoolean(ARG_KEY_IS_PASSWORD_HASHED),
                operationCallback);
    }

    public static OOBAuthFragment newInstance(Bundle args) {

        Bundle copiedArgs = new Bundle();
        if (args != null) {
            // The source key binding_method is stored under the bindingCode key. Both OOB values
            // are copied before the shared items, and a null args leaves the bundle empty.
            copiedArgs.putString(ARG_KEY_OOB_CODE, args.getString("oob_code"));
            copiedArgs.putString(ARG_KEY_BINDING_CODE, args.getString("binding_method"));
            addRequiredBundleItems(copiedArgs, args);
        }

        OOBAuthFragment fragment = new OOBAuthFragment();
        fragment.setArguments(copiedArgs);

        return fragment;
    }

    @Override
    public int getFragmentView() {
        return R.layout.oob_fragment;
    }
}
