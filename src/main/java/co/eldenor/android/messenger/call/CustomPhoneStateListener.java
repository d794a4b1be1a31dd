/*
 * Tracks the device's phone call state and turns it into hold events for the app's calls. Going
 * off hook posts HoldCallsEvent(true) when a user context is active, and sets a shared static
 * flag. Returning to idle posts HoldCallsEvent(false) and clears the flag. Other code reads the
 * flag through isInActiveCall, as the telecom helper does.
 */
package co.eldenor.android.messenger.call;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.HoldCallsEvent;
import co.eldenor.android.sdk.event.SdkEventBus;

public class CustomPhoneStateListener extends PhoneStateListener {
    private static final String TAG = CustomPhoneStateListener.class.getSimpleName();
    /**
     * Static, so it is shared by every listener instance and keeps the last state any of them saw;
     * false until the first off-hook change.
     */
    private static boolean sInActiveCall = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                handleUserJoinedOutsideCall();
                sInActiveCall = true;
                Log.d(TAG, "Phone state off hook");
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d(TAG, "Phone state idle");
                // Posted even without an active user context, unlike the hold posted when going
                // off hook.
                SdkEventBus.getInstance().post(new HoldCallsEvent(false));
                sInActiveCall = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d(TAG, "Phone state ringing");
        }
    }

    public static boolean isInActiveCall() {
        return sInActiveCall;
    }

    private void handleUserJoinedOutsideCall() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            SdkEventBus.getInstance().post(new HoldCallsEvent(true));
        }
    }
}
