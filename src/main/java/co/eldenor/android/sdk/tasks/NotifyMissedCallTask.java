/*
 * Runs on an AsyncTask background thread to decide whether to show a missed-call notification for
 * one call. It uses the SDK user id given at construction and the first Bundle passed to execute.
 * It resolves the user's SdkContext and local client model, then posts the notification only when
 * this client has no caller record for the call and no other client answered it. Any exception is
 * logged and swallowed, and the task always returns null.
 */
package co.eldenor.android.sdk.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.ConferenceCallerAccess;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class NotifyMissedCallTask extends AsyncTask<Bundle, Void, Void> {

    private static final String TAG = NotifyMissedCallTask.class.getSimpleName();
    private String mSdkUserId;

    public NotifyMissedCallTask( String sdkUserId ) {
        this.mSdkUserId = sdkUserId;
    }

    @Override
    public Void doInBackground( Bundle... extraList ) {
        try {
            if ( extraList != null && mSdkUserId != null ) {
                SdkContext sdkContext = SdkContext.getInstance( mSdkUserId );
                if ( sdkContext != null ) {
                    // Only the first Bundle is read, so an empty varargs array throws here and is
                    // caught below. A missing call id key reads as 0.
                    Long callId = extraList[0].getLong( "EXTRAS_CALL_ID" );
                    ConferenceCallerAccess ccAccess = EldeNorOrm.conferenceCallerModelAccess();
                    ClientModel clientModel = EldeNorOrm.clientModelAccess()
                            .get( mSdkUserId, sdkContext.getClientId(), false, false );
                    boolean callerExists = ccAccess.doesCallerExistForCall( mSdkUserId, clientModel.getLocalId(), callId );
                    // Thanks to short-circuiting, the other-client query runs only when no local
                    // caller record exists.
                    boolean callerAnswered = ! callerExists && ccAccess.hasCallerAnsweredOnOtherClient( mSdkUserId, callId );
                    if ( ! callerExists && ! callerAnswered ) {
                        WorkerFactory.getInstance().createNotifyWorker().createMissedCallNotification( extraList[0] );
                    }
                }
            } else {
                Log.e( TAG, "SDK or extras is null" );
            }
        } catch ( Exception ignored ) {
            Log.e( TAG, "Error notifying missed call" );
        }
        return null;
    }
}
