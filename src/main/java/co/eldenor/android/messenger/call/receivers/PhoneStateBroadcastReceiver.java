package co.eldenor.android.messenger.call.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import co.eldenor.android.messenger.call.CustomPhoneStateListener;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = PhoneStateBroadcastReceiver.class.getSimpleName();

    public PhoneStateBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Matching by suffix accepts any action ending in ".PHONE_STATE"; a null action is
        // ignored.
        if (intent.getAction() != null && intent.getAction().endsWith(".PHONE_STATE")) {
            // A new listener is registered on every broadcast, so repeated broadcasts leave
            // several listeners attached.
            PhoneStateListener callStateListener = new CustomPhoneStateListener();
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The telephony service can be absent, in which case nothing is registered.
            if (telephonyManager != null) {
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }
}
