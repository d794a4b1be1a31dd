/*
 * Resends one message, identified by the first argument, on a background thread through
 * MessageOperations; with no active user context it does nothing. No result is posted back to any
 * caller.
 */
package co.eldenor.android.messenger.message.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.MessageOperations;

public class ResendMessageTask extends AsyncTask<Long, Void, Void> {
    @Override
    public Void doInBackground(Long... messageId) {
        final SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            MessageOperations.resendMessage(sdkContext, messageId[0]);
        }
        return null;
    }
}
