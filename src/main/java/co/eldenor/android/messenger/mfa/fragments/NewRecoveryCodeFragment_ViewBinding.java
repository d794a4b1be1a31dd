/*
 * Adds the recovery-code text view to the base MFA binding. The base binds first and is unbound
 * last, after this class clears its one field.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class NewRecoveryCodeFragment_ViewBinding extends BaseMFAFragment_ViewBinding {
    private NewRecoveryCodeFragment target;

    @UiThread
    public NewRecoveryCodeFragment_ViewBinding(NewRecoveryCodeFragment target, View source) {
        super(target, source);
        this.target = target;

        target.mNewRecoveryCodeTV = Utils.findRequiredViewAsType(source, R.id.new_recovery_code, "field 'mNewRecoveryCodeTV'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        NewRecoveryCodeFragment target = this.target;
        // A second unbind throws here, before the base is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.mNewRecoveryCodeTV = null;

        super.unbind();
    }
}
