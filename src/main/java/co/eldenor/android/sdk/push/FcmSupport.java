package co.eldenor.android.sdk.push;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Static helper for the Google Play Services check; it is not meant to be instantiated.
 */
public final class FcmSupport {

    private static final String TAG = FcmSupport.class.getName();

    /**
     * Verifies that the Play Services are available for this provided {@code Activity}. If and
     * only if Play Services are available, will {@code true} be returned. If the Play Services
     * are not available, {@code false} will be returned, and if the error is user resolvable a
     * dialog notification will be presented to the user.
     */
    public static boolean requirePlayServices(final Application application,
            final Activity checkActivity, final int requestCode) {
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Availability is checked against the application context, while the error dialog below
        // needs the activity so it can be shown on screen.
        final int status = availability.isGooglePlayServicesAvailable(application);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else if (availability.isUserResolvableError(status)) {
            Log.w(TAG, "User recoverable error: " + status);
            final Dialog errorDialog = availability.getErrorDialog(checkActivity, status,
                    requestCode);
            // The dialog reports back to checkActivity under requestCode. The method still returns
            // false, so the caller has to retry once that result comes back.
            errorDialog.show();
        } else {
            Log.w(TAG, "This device is not supported");
        }
        return false;
    }

    /* Suppresses default constructor, ensuring non-instantiability */
    private FcmSupport() {}
}
