/*
 * Binds OOBAuthFragment on top of the base MFA binding. After the header and buttons, it fills the
 * code field and the two message links and routes their clicks to onGoBackClick and
 * onTryNewChallengeClick. unbind clears this class's fields and listeners before delegating to the
 * base, so both layers end up detached.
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

public class OOBAuthFragment_ViewBinding extends BaseMFAFragment_ViewBinding {
    private OOBAuthFragment target;

    /**
     * Held so unbind can remove the listeners set below.
     */
    private View mGoBackClickView;
    private View mTryNewChallengeClickView;

    @UiThread
    public OOBAuthFragment_ViewBinding(final OOBAuthFragment target, View source) {
        // The base binding runs first, so a missing base view fails before any OOB-specific
        // lookup.
        super(target, source);
        this.target = target;

        target.mCodeEditText = Utils.findRequiredViewAsType(source, R.id.code_edit_text, "field 'mCodeEditText'", EditText.class);
        // Throws if the layout lacks this id, naming the field and method in the message.
        View view = Utils.findRequiredView(source, R.id.oob_go_back_message, "field 'mGoBackMessage' and method 'onGoBackClick'");
        target.mGoBackMessage = Utils.castView(view, R.id.oob_go_back_message, "field 'mGoBackMessage'", TextView.class);
        mGoBackClickView = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGoBackClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.oob_try_new_challenge, "field 'mTryNewChallengeMessage' and method 'onTryNewChallengeClick'");
        target.mTryNewChallengeMessage = Utils.castView(view, R.id.oob_try_new_challenge, "field 'mTryNewChallengeMessage'", TextView.class);
        mTryNewChallengeClickView = view;

        // Debounced like the other buttons, so rapid taps produce one handler call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTryNewChallengeClick(p0);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        OOBAuthFragment target = this.target;
        // A repeat unbind throws before anything is cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.mCodeEditText = null;
        target.mGoBackMessage = null;
        target.mTryNewChallengeMessage = null;

        mGoBackClickView.setOnClickListener(null);
        mGoBackClickView = null;

        mTryNewChallengeClickView.setOnClickListener(null);
        mTryNewChallengeClickView = null;

        super.unbind();
    }
}
