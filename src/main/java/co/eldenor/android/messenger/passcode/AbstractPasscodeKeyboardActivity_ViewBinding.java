/*
 * Looks up the four views that AbstractPasscodeKeyboardActivity marks with @BindView inside a root
 * view and assigns them to the activity's fields; unbind later sets those fields back to null.
 */
package co.eldenor.android.messenger.passcode;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class AbstractPasscodeKeyboardActivity_ViewBinding implements Unbinder {
    private AbstractPasscodeKeyboardActivity target;

    public AbstractPasscodeKeyboardActivity_ViewBinding(AbstractPasscodeKeyboardActivity target) {
        // Uses the activity window's decor view as the root for the lookups.
        this(target, target.getWindow().getDecorView());
    }

    public AbstractPasscodeKeyboardActivity_ViewBinding(AbstractPasscodeKeyboardActivity target, View source) {
        this.target = target;

        // The required lookups fail with an exception when an id is missing from the layout; the
        // typed variants also cast to the field's type.
        target.mPinCodeView = Utils.findRequiredView(source, R.id.passcode_view, "field 'mPinCodeView'");
        target.mTopMessage = Utils.findRequiredViewAsType(source, R.id.top_message, "field 'mTopMessage'", TextView.class);
        target.mPinCodeDots = Utils.findRequiredViewAsType(source, R.id.pin_code_dots, "field 'mPinCodeDots'", LinearLayout.class);
        target.mPinCodeField = Utils.findRequiredViewAsType(source, R.id.pin_code_field, "field 'mPinCodeField'", EditText.class);
    }

    @Override
    public void unbind() {
        AbstractPasscodeKeyboardActivity target = this.target;
        // target is cleared on the first call, so a second unbind throws instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPinCodeView = null;
        target.mTopMessage = null;
        target.mPinCodeDots = null;
        target.mPinCodeField = null;
    }
}
