/*
 * Deletes stored message attachments by id for the user of the given context, as a plain
 * AsyncTask. It makes one delete call per id and logs each count. It has no callback and does not
 * capture exceptions, so a failing delete propagates out of doInBackground.
 */
package co.eldenor.android.messenger.operation;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;

import java.util.ArrayList;
import java.util.List;

public class DeleteAttachmentsTask extends AsyncTask<Void, Void, Void>
{
    private final static String TAG = DeleteAttachmentsTask.class.getSimpleName();

    private SdkContext mSdkContext;
    private List<Long> mAttachmentsToDelete;

    public DeleteAttachmentsTask(final SdkContext sdkContext, final List<Long> attachmentsToDelete)
    {
        mSdkContext = sdkContext;
        mAttachmentsToDelete = attachmentsToDelete;
    }

    /**
     * A single id is wrapped in a new list so that doInBackground always iterates over a list.
     */
    public DeleteAttachmentsTask(final SdkContext sdkContext, final Long attachmentIdToDelete)
    {
        mSdkContext = sdkContext;
        mAttachmentsToDelete = new ArrayList<>();
        mAttachmentsToDelete.add(attachmentIdToDelete);
    }

    @Override
    public Void doInBackground(Void... params)
    {
        BaseApiEntityAccess messageAttachmentAccess = EldeNorOrm.messageAttachmentModelAccess();
        for(Long id : mAttachmentsToDelete)
        {
            // The delete is scoped to the context's user id; a count of 0 means no stored
            // attachment matched that id.
            int numberOfDeletedAttachments = messageAttachmentAccess.delete(mSdkContext.getUserId(), id);
            Log.d(TAG, "Deleted items = " + numberOfDeletedAttachments + " where id = " + id);
        }
        return null;
    }
}
