/*
 * Deletes one stored message row for a given user's context as a plain AsyncTask with no callback,
 * so the caller gets neither a result nor an error report.
 */
package co.eldenor.android.messenger.operation;

import android.os.AsyncTask;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;

public class DeleteMessageTask extends AsyncTask<Void, Void, Void> {

    private SdkContext mSdkContext;
    private Long mMessageId;

    public DeleteMessageTask(SdkContext sdkContext, Long messageId) {
        mSdkContext = sdkContext;
        mMessageId = messageId;
    }

    @Override
    public Void doInBackground(Void... voids) {
        EldeNorOrm.messageModelAccess().delete(mSdkContext.getUserId(), mMessageId);
        return null;
    }
}
