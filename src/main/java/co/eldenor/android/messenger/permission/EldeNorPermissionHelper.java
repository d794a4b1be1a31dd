/*
 * Checks runtime permissions for an AppCompat activity and, when one is missing, either shows a
 * non-cancelable rationale dialog or asks the system for it. The check methods form a chain. A
 * granted phone-state permission moves on to the microphone check with request code 50, and a
 * granted microphone moves on to the camera check with request code 40. One call therefore walks
 * forward until it reaches the first missing permission and stops there. Each missing permission
 * is requested on its own with the caller's request code, so results come back to the activity one
 * permission at a time.
 */
package co.eldenor.android.messenger.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import co.eldenor.android.messenger.dialog.CameraPermissionDialog;
import co.eldenor.android.messenger.dialog.MicrophonePermissionDialog;
import co.eldenor.android.messenger.dialog.ReadPhoneStatePermissionDialog;

public class EldeNorPermissionHelper
{

    /**
     * True only when the context currently holds the permission; a denied permission returns
     * false.
     */
    public static boolean isPermissionEnabled(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkAllConferencingRelatedPermissions(AppCompatActivity activity)
    {
        // Starts the full chain at phone state with request code 30, while the later steps use
        // their own fixed codes.
        checkReadPhoneStatePermission(activity, 30);
    }

    public static void checkAudioAndCameraPermissions(AppCompatActivity activity)
    {
        checkRecordAudioPermission(activity, 50);
        checkCameraPermission(activity, 40);
    }

    /**
     * A rationale dialog is shown when the system reports that the user denied this permission
     * before; otherwise the permission is requested directly. In neither case does the chain
     * continue from here.
     */
    public static void checkReadPhoneStatePermission(AppCompatActivity activity, int requestCode)
    {
        if (!isPermissionEnabled(activity, Manifest.permission.READ_PHONE_STATE))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE))
            {
                DialogFragment fragment = new ReadPhoneStatePermissionDialog();
                fragment.setCancelable(false);
                fragment.show(activity.getSupportFragmentManager(), ReadPhoneStatePermissionDialog.TAG);

            } else
            {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        requestCode);
            }
        } else
        {
            checkRecordAudioPermission(activity, 50);
        }
    }

    public static void checkRecordAudioPermission(AppCompatActivity activity, int requestCode)
    {
        if (!isPermissionEnabled(activity, Manifest.permission.RECORD_AUDIO))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
            {
                // The tag lookup stops a repeated call from adding a second microphone dialog on
                // top of one that is already attached.
                if (activity.getSupportFragmentManager().findFragmentByTag(MicrophonePermissionDialog.TAG) == null)
                {
                    DialogFragment fragment = new MicrophonePermissionDialog();
                    fragment.setCancelable(false);
                    fragment.show(activity.getSupportFragmentManager(), MicrophonePermissionDialog.TAG);
                }

            } else
            {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        requestCode);
            }
        } else
        {
            checkCameraPermission(activity, 40);
        }
    }

    /**
     * End of the chain: a granted camera permission leads to no further check.
     */
    public static void checkCameraPermission(AppCompatActivity activity, int requestCode)
    {
        if (!isPermissionEnabled(activity, Manifest.permission.CAMERA))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA))
            {
                if (activity.getSupportFragmentManager().findFragmentByTag(CameraPermissionDialog.TAG) == null)
                {
                    DialogFragment fragment = new CameraPermissionDialog();
                    fragment.setCancelable(false);
                    fragment.show(activity.getSupportFragmentManager(), CameraPermissionDialog.TAG);
                }
            } else
            {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        requestCode);
            }
        }
    }

    public static boolean conferencePermissionsEnabled(AppCompatActivity activity)
    {
        // Only camera and microphone count here; phone state is not checked.
        return isPermissionEnabled(activity, Manifest.permission.CAMERA) &&
                isPermissionEnabled(activity, Manifest.permission.RECORD_AUDIO);
    }
}
