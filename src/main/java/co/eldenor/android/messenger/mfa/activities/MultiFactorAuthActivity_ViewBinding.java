/*
 * Connects MultiFactorAuthActivity's toolbar and container fields to views in its layout and
 * clears them again. The one-argument constructor searches the window's decor view, so it must run
 * after setContentView. A missing or wrongly typed view fails when binding, and unbind works once,
 * throwing on a second call.
 */
package co.eldenor.android.messenger.mfa.activities;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class MultiFactorAuthActivity_ViewBinding implements Unbinder {

    private MultiFactorAuthActivity target;

    public MultiFactorAuthActivity_ViewBinding(MultiFactorAuthActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MultiFactorAuthActivity_ViewBinding(MultiFactorAuthActivity target, View source) {
        this.target = target;

        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
        target.mContainerView = Utils.findRequiredView(source, R.id.mfa_container_view, "field 'mContainerView'");
    }

    @Override
    public void unbind() {
        MultiFactorAuthActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mToolBar = null;
        target.mContainerView = null;
    }
}
