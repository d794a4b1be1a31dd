/*
 * Connects a BaseMFAFragment to its inflated view. The constructor finds the header text and the
 * two buttons, stores them in the fragment's fields, and wires the buttons to onCancelClick and
 * onContinueClick; unbind reverses all of that. The source view must contain all three ids, and
 * unbind may be called once. Subclasses bind through super first and unbind it last.
 */
package co.eldenor.android.messenger.mfa.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class BaseMFAFragment_ViewBinding implements Unbinder {
    private BaseMFAFragment target;

    /**
     * Kept so unbind can detach the listeners set in the constructor.
     */
    private View mCancelClickView;
    private View mContinueClickView;

    @UiThread
    public BaseMFAFragment_ViewBinding(final BaseMFAFragment target, View source) {
        this.target = target;

        // The required-view lookups throw if the id is absent or of the wrong type, and the quoted
        // text names the field or method in the error.
        target.mHeaderMessage = Utils.findRequiredViewAsType(source, R.id.mfa_header_message, "field 'mHeaderMessage'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.button_cancel, "method 'onCancelClick'");
        target.mCancelButton = Utils.castView(view, R.id.button_cancel, "field 'mCancelButton'", Button.class);
        mCancelClickView = view;

        // The debouncing listener drops a repeat click that arrives before the first one is
        // handled, so a double tap starts one operation.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.button_continue, "field 'mContinueButton' and method 'onContinueClick'");
        target.mContinueButton = Utils.castView(view, R.id.button_continue, "field 'mContinueButton'", Button.class);
        mContinueClickView = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onContinueClick(p0);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        BaseMFAFragment target = this.target;
        // A second unbind fails here instead of touching already-cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.mHeaderMessage = null;
        target.mCancelButton = null;
        target.mContinueButton = null;

        mCancelClickView.setOnClickListener(null);
        mCancelClickView = null;

        mContinueClickView.setOnClickListener(null);
        mContinueClickView = null;
    }
}
