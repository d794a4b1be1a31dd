/*
 * Binds ApproveDeviceDialog's button and text fields to views under a given root and routes the
 * two buttons' clicks to onClickCancel and onClickApprove. Every view is required, so a missing id
 * or wrong type fails when the binding is built. The button views are kept in fields so that
 * unbind can remove their listeners after clearing the dialog's fields. unbind works once and
 * throws on a second call.
 */
package co.eldenor.android.messenger.mfa.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class ApproveDeviceDialog_ViewBinding implements Unbinder {

    private ApproveDeviceDialog target;
    private View cancelButtonView;
    private View continueButtonView;

    public ApproveDeviceDialog_ViewBinding(final ApproveDeviceDialog target, View source) {
        this.target = target;

        View cancelButtonSource = Utils.findRequiredView(source, R.id.cancel_button, "method 'onClickCancel'");
        target.mCancelButton = Utils.castView(cancelButtonSource, R.id.cancel_button, "field 'mCancelButton'", Button.class);
        cancelButtonView = cancelButtonSource;
        // DebouncingOnClickListener suppresses clicks fired in rapid succession, so a double tap
        // reaches onClickCancel once.
        cancelButtonSource.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickCancel(clicked);
            }
        });

        View continueButtonSource = Utils.findRequiredView(source, R.id.continue_button, "field 'mContinueButton' and method 'onClickApprove'");
        target.mContinueButton = Utils.castView(continueButtonSource, R.id.continue_button, "field 'mContinueButton'", Button.class);
        continueButtonView = continueButtonSource;
        continueButtonSource.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickApprove(clicked);
            }
        });
        target.mDeviceNameTextView = Utils.findRequiredViewAsType(source, R.id.device_name_text_view, "field 'mDeviceNameTextView'", TextView.class);
        target.mDeviceLocationTextView = Utils.findRequiredViewAsType(source, R.id.device_location_text_view, "field 'mDeviceLocationTextView'", TextView.class);
        target.mDeviceLoginTimeTextView = Utils.findRequiredViewAsType(source, R.id.device_login_time_text_view, "field 'mDeviceLoginTimeTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        ApproveDeviceDialog target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mCancelButton = null;
        target.mContinueButton = null;
        target.mDeviceNameTextView = null;
        target.mDeviceLocationTextView = null;
        target.mDeviceLoginTimeTextView = null;

        // The anonymous listeners captured the dialog as target, so removing them drops the
        // buttons' last references to it.
        cancelButtonView.setOnClickListener(null);
        cancelButtonView = null;
        continueButtonView.setOnClickListener(null);
        continueButtonView = null;
    }
}
