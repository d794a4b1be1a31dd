/*
 * On every broadcast delivered to it, this receiver asks the SDK service launcher to end all calls
 * for the active user context, using the ORM's context.
 */
package co.eldenor.android.messenger.call.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.service.SdkServiceLauncher;

public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = getResultData();
        if (number == null) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        // This runs whatever the intent action or number, so any broadcast routed here ends all
        // calls.
        SdkServiceLauncher.endAllCalls(EldeNorOrm.context(), MainApplication.getActiveUserContext());
    }

}
