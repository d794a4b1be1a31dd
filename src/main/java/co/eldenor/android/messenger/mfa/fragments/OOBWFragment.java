/*
 * A multi-factor login screen that needs no typed input. As soon as its view exists, it starts a
 * login operation built from the fragment arguments and hides the continue and cancel buttons, so
 * the user only watches a spinner. Those arguments come from newInstance, which copies the
 * out-of-band code and binding method and then adds the shared items through
 * addRequiredBundleItems. Starting calls cancelOperation before building and executing a new
 * operation. Cancelling also finishes the host activity. A failure can be shown through
 * showErrorMessage, which swaps the spinner for red header text.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.OOBWLoginOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.messenger.R;

public class OOBWFragment extends BaseMFAFragment {
    private static final String TAG = OOBWFragment.class.getSimpleName();

    @BindView(R.id.spinner_view)
    ProgressBar mSpinnerView;
    @BindView(R.id.spinner_message)
    TextView mSpinnerMessage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout named by getFragmentView; a null view skips binding
        // and is returned as is.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null) {
            ButterKnife.bind(this,view);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The login starts right away. mCancelButton is null-checked because this layout may not
        // contain it, while mContinueButton is dereferenced directly and so must be bound.
        startLoginOperations();
        mContinueButton.setVisibility(View.GONE);
        if(mCancelButton != null) {
            mCancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void startLoginOperations() {
        // cancelOperation runs before mOperation is overwritten, so a repeated start first cancels
        // whatever the base class currently tracks.
        cancelOperation();
        mOperation = getOOBWLoginOperation(getLoginCompletionOperation(false));
        execute(mOperation);
    }

    @Override
    public void cancelLoginOperations() {
        cancelOperation();
        // This ends the whole host activity, not just this fragment, and it needs getActivity() to
        // be non-null, which holds only while the fragment is attached.
        getActivity().finish();
    }

    private OOBWLoginOperation getOOBWLoginOperation(OperationCallback operationCallback) {
        // The strings and the flag all come from the arguments bundle, and every key except
        // oobCode relies on addRequiredBundleItems. A missing string key yields null and a missing
        // isPasswordHashed yields false.
        return new OOBWLoginOperation(MainApplication.getAppContext(),
                this,
                getArguments().getString("mfaToken"),
                getArguments().getString("oobCode"),
                getArguments().getString("environmentClientId"),
                getArguments().getString("username"),
                getArguments().getString("password"),
                getArguments().getBoolean("isPasswordHashed"),
                operationCallback);
    }

    public void showErrorMessage(String message) {
        // INVISIBLE hides both spinner views but keeps their space, so the header stays where it
        // was.
        mSpinnerMessage.setVisibility(View.INVISIBLE);
        mSpinnerView.setVisibility(View.INVISIBLE);
        mContinueButton.setEnabled(false);
        mHeaderMessage.setText(message);
        mHeaderMessage.setTextColor(Color.RED);
    }

    @Override
    public int getFragmentView() {
        return R.layout.oobw_fragment;
    }

    public static OOBWFragment newInstance(Bundle oobw) {
        Bundle args = new Bundle();
        // With a null source, the fragment still gets an empty arguments bundle, so later lookups
        // return null or false instead of failing on a missing bundle.
        if(oobw != null) {
            // Snake-case source keys are stored under the camel-case keys read later;
            // binding_method is stored under bindingCode.
            args.putString("oobCode", oobw.getString("oob_code"));
            args.putString("bindingCode", oobw.getString("binding_method"));
            addRequiredBundleItems(args,oobw);
        }
        OOBWFragment fragment = new OOBWFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
