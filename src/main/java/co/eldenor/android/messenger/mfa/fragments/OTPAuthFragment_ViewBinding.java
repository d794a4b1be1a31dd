/*
 * Connects OTPAuthFragment's code container and its two text links to the layout, routes taps on
 * the links to the fragment's handlers, and undoes all of it in unbind. Each link view is found
 * once, cast into its field and kept in goBackView or recoveryView so that unbind can remove its
 * listener. Taps go through DebouncingOnClickListener, which drops rapid repeat clicks.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class OTPAuthFragment_ViewBinding extends BaseMFAFragment_ViewBinding {
    private OTPAuthFragment target;

    private View goBackView;
    private View recoveryView;

    @UiThread
    public OTPAuthFragment_ViewBinding(OTPAuthFragment target, View source) {
        super(target, source);

        this.target = target;

        target.mOTPPasswordContainer = Utils.findRequiredViewAsType(source, R.id.otp_password_container, "field 'mOTPPasswordContainer'", LinearLayout.class);
        
        // findRequiredView throws with the given description if the id is absent. castView then
        // checks the type, so a layout that changes this TextView to another class fails at bind
        // time.
        View goBack = Utils.findRequiredView(source, R.id.go_to_login_button, "field 'mGoToLoginTv' and method 'onGoBackClick'");
        target.mGoToLoginTv = Utils.castView(goBack, R.id.go_to_login_button, "field 'mGoToLoginTv'", TextView.class);
        goBackView = goBack;
        goBack.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGoBackClick(p0);
            }
        });
        
        View recoveryClickable = Utils.findRequiredView(source, R.id.recovery_clickable_tv, "field 'mRecoveryClickableTV' and method 'onRecoveryClick'");
        target.mRecoveryClickableTV = Utils.castView(recoveryClickable, R.id.recovery_clickable_tv, "field 'mRecoveryClickableTV'", TextView.class);
        recoveryView = recoveryClickable;
        recoveryClickable.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRecoveryClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        OTPAuthFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mOTPPasswordContainer = null;
        target.mGoToLoginTv = null;
        target.mRecoveryClickableTV = null;
        
        // Listeners are removed before the references are dropped, so views that outlive the
        // binding no longer call into the fragment.
        goBackView.setOnClickListener(null);
        goBackView = null;
        recoveryView.setOnClickListener(null);
        recoveryView = null;

        super.unbind();
    }
}
