/*
 * Binds the five view fields of ChangePasswordActivity to their layout ids and clears them again
 * on unbind. Each lookup fails when the id is missing or the view has another type, and the
 * failure message carries the field name.
 */
package co.eldenor.android.messenger.profile;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.widget.PasswordInputWidget;
import co.eldenor.messenger.R;

public class ChangePasswordActivity_ViewBinding
        implements Unbinder
{
    private ChangePasswordActivity target;

    public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target)
    {
        // Without an explicit root, views are looked up under the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target, View source)
    {
        this.target = target;

        // Must run after setContentView, since the views are found in the inflated layout.
        target.mScrollContainer = Utils.findRequiredViewAsType(source, R.id.root_view,
                "field 'mScrollContainer'", ScrollView.class);
        target.mOldPasswordField = Utils.findRequiredViewAsType(source, R.id.old_password,
                "field 'mOldPasswordField'", EditText.class);
        target.mNewPasswordFieldWidget = Utils.findRequiredViewAsType(source, R.id.new_password,
                "field 'mNewPasswordFieldWidget'", PasswordInputWidget.class);
        target.mConfirmPasswordField = Utils.findRequiredViewAsType(source, R.id.confirm_password,
                "field 'mConfirmPasswordField'", EditText.class);
        target.mUpdateButton = Utils.findRequiredViewAsType(source, R.id.update_button,
                "field 'mUpdateButton'", Button.class);
    }

    @Override
    public void unbind()
    {
        ChangePasswordActivity target = this.target;
        // A second unbind throws, because target is set to null on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Setting the fields to null drops the activity's references to its views.
        target.mScrollContainer = null;
        target.mOldPasswordField = null;
        target.mNewPasswordFieldWidget = null;
        target.mConfirmPasswordField = null;
        target.mUpdateButton = null;
    }
}
