/*
 * Connects OOBWFragment's spinner and spinner message fields to views in the inflated layout and
 * clears them again. The constructor lets the base binding bind the shared fields first, then
 * looks up both views, throwing if either is absent or of another type. unbind nulls the fields
 * before the base class clears its own.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class OOBWFragment_ViewBinding extends BaseMFAFragment_ViewBinding {
    private OOBWFragment target;

    @UiThread
    public OOBWFragment_ViewBinding(OOBWFragment target, View source) {
        super(target, source);

        this.target = target;

        target.mSpinnerView = Utils.findRequiredViewAsType(source, R.id.spinner_view, "field 'mSpinnerView'", ProgressBar.class);
        target.mSpinnerMessage = Utils.findRequiredViewAsType(source, R.id.spinner_message, "field 'mSpinnerMessage'", TextView.class);
    }

    @Override
    public void unbind() {
        OOBWFragment target = this.target;
        // A second unbind throws rather than passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSpinnerView = null;
        target.mSpinnerMessage = null;

        super.unbind();
    }
}
