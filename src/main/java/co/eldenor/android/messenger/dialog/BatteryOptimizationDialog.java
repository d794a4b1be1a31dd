/*
 * Warning dialog with two variants chosen by an int argument: one about the app's battery
 * optimization, one about the system's custom power settings. newInstance stores the type in the
 * arguments, and onCreateDialog reads it back and picks the title and message. The "Go to
 * settings" button routes to the PowerUtils call for that type and then dismisses.
 */
package co.eldenor.android.messenger.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import co.eldenor.android.messenger.utils.PowerUtils;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.messenger.R;

public class BatteryOptimizationDialog extends AppCompatDialogFragment {
    /**
     * This argument key is shared by newInstance and onCreateDialog.
     */
    private static final String KEY_TYPE = "type";
    public static final String TAG = BatteryOptimizationDialog.class.getSimpleName();
    /**
     * Any value other than these two gives an empty title and message, and a settings button that
     * only dismisses.
     */
    public static final int TYPE_BATTERY_OPTIMIZATION = 0;
    public static final int TYPE_SYSTEM_POWER_SETTINGS = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key reads as 0, which selects TYPE_BATTERY_OPTIMIZATION.
        final int type = getArguments().getInt(KEY_TYPE);

        String title = getTitle(type);
        String message = getMessage(type);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleGoToSettingsClick(type);
                    }
                })
                .setNegativeButton("Dismiss", null)
                .create();
    }

    private void handleGoToSettingsClick(int type) {

        if (type == TYPE_BATTERY_OPTIMIZATION) {
            PowerUtils.openAppDetailsInSettings(getActivity());
        } else if (type == TYPE_SYSTEM_POWER_SETTINGS) {
            // A false return means no screen could be opened, so the user gets a toast instead.
            boolean success = PowerUtils.startSystemPowerPackage(getActivity());

            if (!success) {
                ToastUtils.showShortToast(getActivity(), "Could not open systems custom power settings.");
            }
        }

        // Reached in every case, including an unknown type or a failed launch.
        dismiss();
    }

    private String getMessage(int type) {
        if (type == TYPE_BATTERY_OPTIMIZATION) {
            return getString(R.string.disabling_battery_optimization_message);
        } else if (type == TYPE_SYSTEM_POWER_SETTINGS) {
            return getString(R.string.disabling_systems_custom_power_settings_message);
        }

        // Fallback for a type other than the two constants; getTitle below does the same.
        return "";
    }

    private String getTitle(int type) {
        if (type == TYPE_BATTERY_OPTIMIZATION) {
            return getString(R.string.disabling_battery_optimization_title);
        } else if (type == TYPE_SYSTEM_POWER_SETTINGS) {
            return getString(R.string.disabling_system_power_settings_title);
        }

        return "";
    }

    /**
     * The type goes into the arguments rather than a field so it survives the framework recreating
     * the fragment.
     */
    public static BatteryOptimizationDialog newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        BatteryOptimizationDialog fragment = new BatteryOptimizationDialog();
        fragment.setArguments(args);

        return fragment;
    }
}
