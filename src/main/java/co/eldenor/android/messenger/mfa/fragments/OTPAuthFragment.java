/*
 * A one-time-password login screen. The user types the code one character per EditText inside a
 * container, focus moves between the boxes on its own, and a login operation is built from the
 * joined code and the fragment arguments. Submitting is refused with a toast while any box is
 * blank. The back link cancels and finishes the activity, and the recovery link adds
 * MfaRecoveryFragment. Both links reach onGoBackClick and onRecoveryClick through the companion
 * binding class.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.OTPLoginOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

public class OTPAuthFragment extends BaseMFAFragment {

    @BindView(R.id.otp_password_container)
    LinearLayout mOTPPasswordContainer;
    @BindView(R.id.go_to_login_button)
    TextView mGoToLoginTv;
    @BindView (R.id.recovery_clickable_tv)
    TextView mRecoveryClickableTV;

    @OnClick(R.id.go_to_login_button)
    public void onGoBackClick(View view) {
       cancelLoginOperations();
    }

    @OnClick(R.id.recovery_clickable_tv)
    public void onRecoveryClick(View view) {
        // The launching extras are handed on (newInstance reads their keys), so the recovery
        // screen sees the same login values.
        addFragment(MfaRecoveryFragment.newInstance(getActivity().getIntent().getExtras()));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This is the same bind step as the out-of-band screen: it is skipped when the base
        // inflation returns null.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null) {
            ButterKnife.bind(this,view);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The watchers must be attached after binding, because they read mOTPPasswordContainer.
        setUpTextWatcherForPassword();
    }

    @Override
    public int getFragmentView() {
        return R.layout.otp_fragment;
    }

    @Override
    public void startLoginOperations() {
        // The running operation is cancelled before validation, so even a rejected entry stops it.
        // Unlike the out-of-band screen, the new operation goes straight to execute and is not
        // stored in mOperation, and the completion callback is requested with true.
        cancelOperation();
        if(isValidPassword()) {
            execute(getOTPLoginOperation(getLoginCompletionOperation(true)));
        } else {
            ToastUtils.showShortToast(getActivity(), "Invalid entry");
        }
    }

    @Override
    public void cancelLoginOperations() {
        cancelOperation();
        getActivity().finish();
    }

    private void setUpTextWatcherForPassword() {
        // Every child of the container is cast to EditText, so any other child type throws
        // ClassCastException. childPos copies i because the anonymous watcher needs an effectively
        // final value.
        for( int i=0; i< mOTPPasswordContainer.getChildCount(); i++) {
            final int childPos = i;
            ((EditText) mOTPPasswordContainer.getChildAt(i)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Move focus forward when a digit is entered, back when the field is cleared
                    if(s.length() > 0  && childPos < (mOTPPasswordContainer.getChildCount() - 1)) {
                        mOTPPasswordContainer.getChildAt(childPos + 1).requestFocus();
                    }
                    if(s.length() == 0 && childPos > 0) {
                        mOTPPasswordContainer.getChildAt(childPos - 1).requestFocus();
                    }
                }
            });
        }

    }

    private boolean isValidPassword() {
        // An empty container has no box that can fail this check, so it counts as valid and would
        // submit an empty code.
        for(int i=0; i< mOTPPasswordContainer.getChildCount(); i++) {
            if(StringUtils.isBlank(((EditText) mOTPPasswordContainer.getChildAt(i)).getText())) {
                return false;
            }
        }
        return true;
    }

    private String getCodeFromEditText() {
        // The boxes are concatenated in child order, so boxes holding 1, 2, 3 and 4 give "1234".
        // Nothing is trimmed.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i=0; i< mOTPPasswordContainer.getChildCount(); i++){
            stringBuilder.append(((EditText) mOTPPasswordContainer.getChildAt(i)).getText());
        }
        return stringBuilder.toString();
    }

    private OTPLoginOperation getOTPLoginOperation(OperationCallback operationCallback) {
        // These are the same argument keys as the out-of-band login, minus oobCode. The typed code
        // is read when the operation is built, so it captures the boxes exactly as they are when
        // login starts.
        String mfaToken = getArguments().getString("mfaToken");
        return new OTPLoginOperation(MainApplication.getAppContext(),
                mfaToken,
                getCodeFromEditText(),
                getArguments().getString("environmentClientId"),
                getArguments().getString("username"),
                getArguments().getString("password"),
                getArguments().getBoolean("isPasswordHashed"),
                operationCallback);
    }

    public static OTPAuthFragment newInstance(Bundle otp) {
        Bundle args = new Bundle();
        if(otp != null) {
            // otp_password is copied under otpPassword, but the code sent at login comes from the
            // boxes, not from this value.
            args.putString("otpPassword", otp.getString("otp_password"));
            addRequiredBundleItems(args,otp);
        }
        OTPAuthFragment fragment = new OTPAuthFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
