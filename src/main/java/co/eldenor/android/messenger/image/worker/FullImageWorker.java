/*
 * Loads one message attachment by its model ID, decrypts its content and decodes it into an
 * ImageSource, downloading the content again first if it is not available locally. It has no
 * cache, so every request runs loadOriginal. The redownloader is registered on the event bus when
 * a task starts and unregistered when it finishes. A null result makes onPostExecute post an
 * ImageLoadFailedEvent, carrying either the redownload error message or a generic one.
 */
package co.eldenor.android.messenger.image.worker;

import android.content.Context;
import android.util.Log;

import co.eldenor.android.messenger.event.ImageLoadFailedEvent;
import co.eldenor.android.messenger.image.model.ImageSource;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.attachment.AttachmentRedownloader;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.exception.AttachmentRedownloadException;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.operation.AttachmentOperations;
import co.eldenor.android.sdk.util.ArgUtils;

public class FullImageWorker extends AttachmentImageWorker {
    private static final String TAG = FullImageWorker.class.getCanonicalName();

    private final SdkContext mSdkContext;
    private AttachmentRedownloader mRedownloader;
    /**
     * Set only when a redownload fails and read by onPostExecute; nothing here clears it between
     * loads.
     */
    private String mErrorMessage;
    /**
     * Stays -1 until loadOriginal first runs; it records the most recent key for the failure
     * event.
     */
    private long mModelId = -1L;

    public FullImageWorker(Context context, SdkContext sdkContext) {
        super(context, null, null);
        mSdkContext = sdkContext;
        mRedownloader = new AttachmentRedownloader(mSdkContext);
    }

    @Override
    public ImageSource loadOriginal(Long modelId) {
        ArgUtils.notNull(modelId, "modelId");
        mModelId = modelId;

        MessageAttachmentModel attachment = EldeNorOrm.messageAttachmentModelAccess()
                .get(mSdkContext.getUserId(), modelId);
        // A missing model throws here; the worker task catches that exception and yields null,
        // which leads to the failure event.
        ArgUtils.notNull(attachment, "Message attachment model");

        if (!AttachmentOperations.localContentAvailable(attachment)) {
            Log.d(TAG, "Triggering redownload of attachment content");

            // If the redownload fails, the load stops without trying the local content.
            if (!redownloadAttachmentContent(attachment)) {
                Log.w(TAG, "Attachment content unavailable and redownload attempt failed");
                return null;
            }
        }

        if (AttachmentOperations.loadContent(attachment)) {
            byte[] content = AttachmentOperations.decryptContent(mSdkContext, attachment);

            try {
                // 1632 is passed as the boundsDp argument of decodeImage.
                return decodeImage(attachment.getContentType(), 1632, content);
            } catch (InterruptedException e) {
                return null;
            }
        }

        return null;
    }

    private boolean redownloadAttachmentContent(MessageAttachmentModel attachment) {
        try {
            // Only AttachmentRedownloadException is caught here; other exceptions reach the worker
            // task's catch and also yield null.
            mRedownloader.performRedownload(attachment);
        } catch (AttachmentRedownloadException e) {
            Log.e(TAG, "Redownload of attachment content failed", e);
            mErrorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Called when the ImageWorker task is about to start.
     */
    @Override
    public void onPreExecute() {
        // Pairs with the unregister in onPostExecute, so the redownloader receives bus events only
        // while a task is in flight.
        MainApplication.getAppContext().getEventBus().register(mRedownloader);
    }

    /**
     * Called when the ImageWorker task is finished.
     */
    @Override
    public void onPostExecute(Long modelId, ImageSource imageSource) {
        if (imageSource == null) {
            // Keeps a message recorded by a failed redownload, and otherwise falls back to a
            // generic text.
            mErrorMessage = mErrorMessage == null ? "Unable to load image" : mErrorMessage;
            MainApplication.getAppContext().getEventBus().post(new ImageLoadFailedEvent(mModelId, mErrorMessage));
        }
        MainApplication.getAppContext().getEventBus().unregister(mRedownloader);
    }
}
