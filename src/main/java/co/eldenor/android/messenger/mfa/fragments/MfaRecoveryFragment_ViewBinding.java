/*
 * Extends the base binding for MfaRecoveryFragment. After the base header and buttons are bound,
 * it fills the code field and the go-back link and routes link clicks to onClickGoBack. Its unbind
 * clears these before delegating to the base.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class MfaRecoveryFragment_ViewBinding extends BaseMFAFragment_ViewBinding {
    private MfaRecoveryFragment target;

    private View mGoToLoginClickView;

    @UiThread
    public MfaRecoveryFragment_ViewBinding(final MfaRecoveryFragment target, View source) {
        // The base binds first, so the shared fields and button listeners exist before this
        // class's own lookups run.
        super(target, source);
        this.target = target;

        target.mCodeEditText = Utils.findRequiredViewAsType(source, R.id.code_edit_text, "field 'mCodeEditText'", EditText.class);
        View view = Utils.findRequiredView(source, R.id.oob_go_back_message, "field 'mGoToLoginTv' and method 'onClickGoBack'");
        target.mGoToLoginTv = Utils.castView(view, R.id.oob_go_back_message, "field 'mGoToLoginTv'", TextView.class);
        mGoToLoginClickView = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickGoBack();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        MfaRecoveryFragment target = this.target;
        // Guards against a second unbind; super.unbind below runs only after this class's own
        // fields and listener are cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.mCodeEditText = null;
        target.mGoToLoginTv = null;

        mGoToLoginClickView.setOnClickListener(null);
        mGoToLoginClickView = null;

        super.unbind();
    }
}
