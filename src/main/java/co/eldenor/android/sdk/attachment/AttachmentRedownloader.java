package co.eldenor.android.sdk.attachment;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.FileTransferFinished;
import co.eldenor.android.sdk.exception.AttachmentRedownloadException;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.operation.AttachmentOperations;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.NetworkUtils;

import com.squareup.otto.Subscribe;

/**
 * Helper used to initiate a re-download of a locally-stored attachment.
 */
public class AttachmentRedownloader {
    private static final String TAG = AttachmentRedownloader.class.getName();
    private static final long DEFAULT_TIMEOUT_MS = 20000;

    private final SdkContext mSdkContext;
    private long mAttachmentId = -1;

    public AttachmentRedownloader(SdkContext sdkContext) {
        mSdkContext = sdkContext;
    }

    /**
     * Initiates a request to re-download an attachment from the server.
     *
     * This method will block until the download is complete or a default timeout of 20 seconds
     * has been exceeded.
     *
     * In the unlikely event that you must increase the default timeout, see {@link #performRedownload(
     * MessageAttachmentModel, long)}
     *
     * @throws AttachmentRedownloadException if the retrieval request fails or the download fails
     */
    public void performRedownload(MessageAttachmentModel attachment) throws AttachmentRedownloadException {
        performRedownload(attachment, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Same as {@link #performRedownload(MessageAttachmentModel)} but accepts a timeout value in milliseconds.
     * Note that in almost all cases, the default timeout should be used.
     *
     * @see #performRedownload(MessageAttachmentModel)
     */
    public void performRedownload(MessageAttachmentModel attachment, long timeoutMs) throws AttachmentRedownloadException {
        // The id is recorded before any check so a transfer event arriving during the wait can be
        // matched to this request; it stays set after a failed call.
        mAttachmentId = attachment.getLocalId();
        if (!NetworkUtils.isOnline(EldeNorOrm.context())) {
            throw new AttachmentRedownloadException("Network currently unavailable");
        }
        if (!AttachmentOperations.shouldBeRedownloaded(attachment)) {
            Log.w(TAG, "Encountered request to display image that cannot be redownloaded");
            throw new AttachmentRedownloadException("Unable to read attachment");
        }
        else if (!EldeNorOrm.messageAttachmentModelAccess().updateForRedownload(mSdkContext.getUserId(), attachment)) {
            Log.w(TAG, "Failed to update attachment record for redownload");
            throw new AttachmentRedownloadException("Unable to fetch attachment");
        }

        // The download runs in the service, not on this thread; completion is signalled through
        // onFileTransferFinished, which only works if this object is registered with the event
        // bus.
        SdkServiceLauncher.startAttachmentTransferIntent(EldeNorOrm.context(), mSdkContext.getUserId());
        // Returns on notify, timeout or interrupt alike, so success is judged afterwards by
        // checking local content rather than by how the wait ended.
        waitForDownload(timeoutMs);

        // A download that finished without producing content is reported as a timeout too.
        if (!AttachmentOperations.localContentAvailable(attachment)) {
            throw new AttachmentRedownloadException("Download timed out");
        }
    }

    /**
     * Only download events for the attachment id set by the last performRedownload call wake the
     * waiter; uploads and other attachments are ignored.
     */
    @Subscribe
    public void onFileTransferFinished(FileTransferFinished event) {
        if (event == null) {
            return;
        } else if (event.getTransferType() == TransferInfo.TransferType.DOWNLOAD &&
                mAttachmentId == event.getAttachmentId()) {
            // Notify the waiting thread that the download is complete.
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * A notify sent before the wait begins is lost, so a very fast download makes the caller wait
     * the full timeout before the content check.
     */
    private void waitForDownload(long timeout) {
        long startTime = System.currentTimeMillis();
        try {
            // Wait until notified by the handler for the file transfer completion event
            // or until the safety timeout is exceeded.
            synchronized (this) {
                // A timeout of zero waits with no limit, per Object.wait.
                wait(timeout);
            }
            Log.d(TAG, "Thread notified after " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted waiting for download", e);
        }
    }
}
