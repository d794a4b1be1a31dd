/*
 * On a broadcast whose action ends in ".PHONE_STATE", this receiver registers a
 * CustomPhoneStateListener with the TelephonyManager for call-state changes. The listener sits in
 * a static field, is created on the first matching broadcast and is reused by each later one for
 * the life of the process.
 */
package co.eldenor.android.messenger.call.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import co.eldenor.android.messenger.call.CustomPhoneStateListener;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = PhoneStateBroadcastReceiver.class.getSimpleName();

    private static PhoneStateListener sCallStateListener;

    public PhoneStateBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check keeps getAction() from failing on an intent without an action, and every
        // other action is ignored.
        if (intent.getAction() != null && intent.getAction().endsWith(".PHONE_STATE")) {
            // A single listener is shared across broadcasts, so repeated broadcasts re-register
            // the same listener instead of attaching new ones.
            if (sCallStateListener == null) {
                sCallStateListener = new CustomPhoneStateListener();
            }
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSystemService may return null; registration is then skipped for this broadcast,
            // and the next matching broadcast tries again with the same listener.
            if (telephonyManager != null) {
                telephonyManager.listen(sCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }
}
