/*
 * Shows a dialog with approve and don't-approve buttons and text views for a device's name,
 * location and login time. onCreateView inflates the layout and binds the fields. onViewCreated,
 * which runs after that binding, then sets the button labels and colours. Approve shows a short
 * toast, while don't-approve dismisses the dialog.
 */
package co.eldenor.android.messenger.mfa.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.messenger.R;

public class ApproveDeviceDialog extends DialogFragment {

    @BindView(R.id.cancel_button)
    Button mCancelButton;
    @BindView(R.id.continue_button)
    Button mContinueButton;
    @BindView(R.id.device_name_text_view)
    TextView mDeviceNameTextView;
    @BindView(R.id.device_location_text_view)
    TextView mDeviceLocationTextView;
    @BindView(R.id.device_login_time_text_view)
    TextView mDeviceLoginTimeTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.approve_device_dialog_fragment, container, false);

        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Labels set in code replace whatever text the layout gives these buttons.
        mContinueButton.setText("Approve");

        mCancelButton.setText("Don't Approve");

        // The colour lookup uses getActivity, so this needs the fragment to be attached.
        mContinueButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.at_green_third));
        mCancelButton.setBackgroundColor(Color.RED);
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside the dialog window do not close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @OnClick(R.id.continue_button)
    public void onClickApprove(View view) {
        approveDevice();
    }

    @OnClick(R.id.cancel_button)
    public void onClickCancel(View view) {
        disapproveDevice();
    }

    private void approveDevice() {
        ToastUtils.showShortToast(getActivity(), "Approve clicked");
    }

    private void disapproveDevice() {
        dismiss();
    }

}
