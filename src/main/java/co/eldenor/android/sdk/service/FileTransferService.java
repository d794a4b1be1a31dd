/*
 * Picks message attachments one at a time for transfer, runs the upload or download, and records
 * each outcome in the attachment table. Candidates come first from a process-wide queue of
 * priority IDs, then from pending uploads, then from pending downloads, which depend on the user's
 * download preference, Wi-Fi and whether a conference call is active. getNext needs the private
 * keys loaded by onPreTransfer and flags the chosen row as in progress. downloadContent and
 * uploadContent both end in finalizeTransfer, which clears that flag, counts failures and posts a
 * FileTransferFinished event on success.
 */
package co.eldenor.android.sdk.service;

import android.util.Log;

import co.eldenor.android.sdk.attachment.TransferInfo.TransferType;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.event.FileTransferFinished;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.MessageModel$$OrmAccessor;
import co.eldenor.android.sdk.operation.AttachmentOperations;
import co.eldenor.android.sdk.operation.KeyOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.android.sdk.worker.ConferenceCallWorker;

import java.security.PrivateKey;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

public class FileTransferService extends AbstractTransferService<MessageAttachmentModel> {

    private static final String TAG = "FileTransferService";

    /**
     * Shared by all instances and threads; insertion order decides which priority attachment
     * getPriorityAttachment takes first, and any non-empty state lets downloads run whatever the
     * user's download preference.
     */
    private static final Set<Long> sPriorityAttachments = Collections.synchronizedSet(new LinkedHashSet<Long>());

    /**
     * Null until onPreTransfer runs, and getNext returns null while it stays null.
     */
    private Map<Long, PrivateKey> mPrivateKeys;

    /**
     * Add to the collection of priority attachments to download for UI renders.
     *
     * @param attachmentIds File attachment object IDs.
     * @return True if any of the given IDs was not already queued.
     */
    public static boolean addPriorityAttachmentToDownload(Set<Long> attachmentIds) {
        // Locking the synchronized set itself keeps the check, removal and re-adding atomic
        // against other threads that use it.
        synchronized (sPriorityAttachments) {
            boolean sizeChanged = !sPriorityAttachments.containsAll(attachmentIds);
            // Removing before adding moves already queued IDs to the end of the insertion order,
            // in the order of the given set.
            sPriorityAttachments.removeAll(attachmentIds);
            sPriorityAttachments.addAll(attachmentIds);
            return sizeChanged;
        }
    }

    @Override
    public void scheduleMoreWork() {
        // Once the sync is cancelled no further transfer is launched, even if rows are still
        // pending.
        if (mCancelSync) {
            return;
        }

        SdkContext sdkContext = getSdkContext();
        if (sdkContext != null && isThereNextFile(sdkContext)) {
            // Relaunches the transfer service for this user so the next pending file is handled in
            // a fresh run.
            SdkServiceLauncher.startAttachmentTransferIntent(this, sdkContext.getUserId());
        }
    }

    @Override
    public void onPreTransfer(SdkContext context) {
        mPrivateKeys = KeyOperations.loadPrivateKeysForUser(context);
    }

    @Override
    public MessageAttachmentModel getNext(SdkContext context) {
        if (mPrivateKeys == null) {
            Log.w(TAG, "Skipping file transfer because no private keys were loaded for user");
            return null;
        }

        boolean unfinishedTransfer = false;

        MessageAttachmentModel attachmentModel = null;
        // Keeps pulling candidates until one can be transferred; each download whose key or
        // algorithm fails is marked as a decrypt failure, which takes it out of the download
        // query, and the loop moves on.
        while (true) {
            // A stop request ends the search at once, so getNext then returns null.
            attachmentModel = isStopped() ? null : fetchNextAttachmentToTransfer(context);
            if (attachmentModel == null) {
                break;
            }

            TransferType transferType = getTransferType(context, attachmentModel);
            // A row already flagged as downloading or uploading was left mid-transfer earlier and
            // is handed back as it is.
            unfinishedTransfer = isUnfinishedTransfer(transferType, attachmentModel);

            if (unfinishedTransfer) {
                Log.d(TAG, "Encountered unfinished attachment transfer, retrying...");
            }

            if (transferType == TransferType.DOWNLOAD && !isDecryptionPossible(context, attachmentModel, mPrivateKeys)) {
                finalizeTransfer(context, attachmentModel, transferType, FinalizeType.DECRYPT_FAILURE);
                continue;
            }

            break;
        }

        if (attachmentModel == null) {
            return null;
        }

        // Only fresh transfers are flagged and written back, so a restarted transfer is not saved
        // a second time.
        if (!unfinishedTransfer) {
            TransferType transferType = getTransferType(context, attachmentModel);
            if (transferType == TransferType.DOWNLOAD) {
                Log.d(TAG, "Downloading file");
                attachmentModel.setDownloading(true);
            } else if (transferType == TransferType.UPLOAD) {
                attachmentModel.setUploading(true);
            }

            EldeNorOrm.messageAttachmentModelAccess().update(context.getUserId(), attachmentModel, false);
        }

        return attachmentModel;
    }

    @Override
    public boolean downloadContent(SdkContext context, MessageAttachmentModel attachmentModel) {
        if (isMessageExpired(context, attachmentModel)) {
            // Setting the counter to 10 before finalizeTransfer adds one stores 11, which fails
            // the download_failed < 10 filter, so an expired message is never retried.
            attachmentModel.setDownloadFailed(10L);
            finalizeTransfer(context, attachmentModel, TransferType.DOWNLOAD, FinalizeType.FAILURE);
            return false;
        }

        AttachmentOperations.SavedFileInfo savedFileInfo = AttachmentOperations.downloadContent(context, attachmentModel);
        if (savedFileInfo == null) {
            finalizeTransfer(context, attachmentModel, TransferType.DOWNLOAD, FinalizeType.FAILURE);
            return false;
        }

        attachmentModel.setLocalFileName(savedFileInfo.getFileName());
        attachmentModel.setFileSize(savedFileInfo.getFileSize());

        // Generate thumbnail
        if (attachmentModel.getContentType() != null && attachmentModel.getContentType().startsWith("image")) {
            byte[] data = AttachmentOperations.generateThumbnail(context, attachmentModel, mPrivateKeys);
            if(data != null) {
                attachmentModel.setThumbnailBytes(data);
            } else {
                Log.w(TAG, "Failed to generate thumbnail for image attachment" + attachmentModel.getId());
            }
        }

        // finalizeTransfer copies the thumbnail bytes into its own update and reads them from
        // there for the event, so clearing them on the model afterwards does not change what is
        // saved.
        finalizeTransfer(context, attachmentModel, TransferType.DOWNLOAD, FinalizeType.SUCCESS);
        attachmentModel.setThumbnailBytes(null);
        return true;
    }

    private boolean isMessageExpired(SdkContext context, MessageAttachmentModel attachmentModel) {
        MessageModel$$OrmAccessor messageAccess = EldeNorOrm.messageModelAccess();
        // Looks up the parent message by the local ID resolved from the attachment's message
        // reference.
        return messageAccess.isMessageExpired(context.getUserId(), messageAccess.localIdFromRef(attachmentModel.getMessage().getRef()));
    }

    @Override
    public boolean uploadContent(SdkContext context, MessageAttachmentModel attachmentModel) {
        boolean success = AttachmentOperations.uploadContent(context, attachmentModel);
        finalizeTransfer(context, attachmentModel, TransferType.UPLOAD, success ? FinalizeType.SUCCESS : FinalizeType.FAILURE);
        return success;
    }

    @Override
    public boolean isThereNextFile(SdkContext context) {
        if (context == null) {
            return false;
        }
        boolean allowDownloads = allowFileTransferDownload(context);

        String[] projection = {"oid"};

        // LIMIT 1 is appended to the WHERE text so the check reads at most one row.
        String transferUploadSelection = "oid IS NOT NULL AND downloaded = -1 AND uploaded = -1 "
                + "AND local_file_name IS NOT NULL AND upload_failed < 10 LIMIT 1";

        boolean uploadsExist = EldeNorOrm.messageAttachmentModelAccess().hasData(context.getUserId(), projection, transferUploadSelection, null);

        // During an active call, true is returned only while an upload is pending; downloads,
        // priority ones included, wait until the call ends.
        if (ConferenceCallWorker.getIsCallActive() && !uploadsExist) {
            return false;
        }

        if (!allowDownloads) {
            return uploadsExist;
        }

        String transferDownloadSelection = "oid IS NOT NULL AND content_available = 1 AND downloaded = -1 "
                + "AND decrypt_failed = -1 AND local_file_name IS NULL AND download_failed < 10 LIMIT 1";
        boolean downloadsExist = EldeNorOrm.messageAttachmentModelAccess().hasData(context.getUserId(), projection, transferDownloadSelection, null);
        return uploadsExist || downloadsExist;
    }

    @Override
    public TransferType getTransferType(SdkContext context, MessageAttachmentModel attachmentModel) {
        if (attachmentModel == null) {
            return null;
        }
        // An attachment with a local file that is not marked downloaded is taken to be the user's
        // own file to upload; anything else is a download.
        return attachmentModel.getLocalFileName() != null && attachmentModel.getDownloaded() != Boolean.TRUE ? TransferType.UPLOAD : TransferType.DOWNLOAD;
    }

    /**
     * Record the outcome of an attachment transfer.
     *
     * @param context       SDK context.
     * @param transferModel SDK file transfer model.
     * @param transferType  Direction of the transfer.
     * @param finalizeType  Outcome of the transfer.
     */
    @Override
    public void finalizeTransfer(SdkContext context, MessageAttachmentModel transferModel, TransferType transferType, FinalizeType finalizeType) {
        // A null type comes from getTransferType on a null model, and nothing is recorded then.
        if (transferType == null) {
            return;
        }

        // A sparse model with only the ID, reference and changed fields is written, so the rest of
        // the row is left as it is.
        MessageAttachmentModel update = new MessageAttachmentModel();
        update.setId(transferModel.getId());
        update.setRef(transferModel.getRef());

        if (transferType == TransferType.DOWNLOAD) {
            update.setDownloading(false);

            switch (finalizeType) {
                case SUCCESS:
                    update.setDownloaded(true);
                    update.setEncrypted(false);
                    update.setLocalFileName(transferModel.getLocalFileName());
                    update.setThumbnail(transferModel.getThumbnail());
                    update.setThumbnailBytes(transferModel.getThumbnailBytes());
                    update.setFileSize(transferModel.getFileSize());
                    break;
                case FAILURE:
                    // Each failure adds one, so a download with 9 earlier failures reaches 10 and
                    // is no longer selected by the download filters.
                    update.setDownloadFailed(transferModel.getDownloadFailed() + 1L);
                    break;
                case DECRYPT_FAILURE:
                    update.setDecryptFailed(true);
                    break;
                default:
                    Log.w(TAG, "Unknown finalize type encountered: " + finalizeType);
            }
        } else {
            update.setUploading(false);

            switch (finalizeType) {
                case SUCCESS:
                    update.setUploaded(true);
                    break;
                case FAILURE:
                    update.setUploadFailed(transferModel.getUploadFailed() + 1L);
                    break;
                // DECRYPT_FAILURE is a download-only outcome and only gets this warning on an
                // upload.
                default:
                    Log.w(TAG, "Invalid or unknown finalize type encountered: " + finalizeType);
            }
        }

        // A row count below one means the attachment no longer matched, and the exception stops
        // the caller from carrying on as if the result was saved.
        if(EldeNorOrm.messageAttachmentModelAccess().update(context.getUserId(), update, false) < 1) {
            throw new RuntimeException("Failed to finalize processed attachment transfer");
        }

        if (finalizeType == FinalizeType.SUCCESS) {
            // Taken from the saved update rather than the model, so it stays correct after
            // downloadContent clears the model's bytes.
            boolean thumbnailAvailable = update.getThumbnailBytes() != null;

            FileTransferFinished event = new FileTransferFinished(context.getUserId(), transferModel.getLocalId(), transferType, thumbnailAvailable);
            SdkContext.getEventBus().post(event);
        }
    }

    private boolean isUnfinishedTransfer(TransferType transferType, MessageAttachmentModel attachmentModel) {
        // The && terms bind before ||, so each in-progress flag counts only for its own direction.
        return transferType == TransferType.DOWNLOAD && Boolean.TRUE.equals(attachmentModel.getDownloading())
                || transferType == TransferType.UPLOAD && Boolean.TRUE.equals(attachmentModel.getUploading());
    }

    /**
     * Retrieve the next attachment to be transferred from the database.
     *
     * @param context SDK context.
     * @return Next attachment object to be transferred.
     */
    private MessageAttachmentModel fetchNextAttachmentToTransfer(SdkContext context) {
        // A queued priority ID always comes first, ahead of uploads and regardless of an active
        // call.
        MessageAttachmentModel priority = getPriorityAttachment(context);
        if (priority != null) {
            return priority;
        }

        String transferUploadSelection = "oid IS NOT NULL AND downloaded = -1 "
                + "AND uploaded = -1 AND local_file_name IS NOT NULL AND upload_failed < 10";
        // Uploads go in ascending oid order, oldest row first; the LIMIT is passed through the
        // ORDER BY text.
        String transferUploadOrderBy = "oid LIMIT 1";

        MessageAttachmentModel attachmentModelToTransfer =
                EldeNorOrm.messageAttachmentModelAccess().getFirst(context.getUserId(), null, transferUploadSelection, null, transferUploadOrderBy);

        if (attachmentModelToTransfer != null) {
            return attachmentModelToTransfer;
        }

        // With a call active and nothing prioritised, only uploads may run.
        if (ConferenceCallWorker.getIsCallActive() && sPriorityAttachments.isEmpty()) {
            return null;
        }

        boolean allowDownloads = allowFileTransferDownload(context);
        if (!allowDownloads) {
            return null;
        }

        String transferDownloadSelection = "oid IS NOT NULL AND content_available = 1 AND downloaded = -1 "
                + "AND decrypt_failed = -1 AND local_file_name IS NULL AND download_failed < 10";
        // Downloads take the highest oid first, the reverse of uploads.
        String transferDownloadOrderBy = "oid DESC LIMIT 1";

        return EldeNorOrm.messageAttachmentModelAccess().getFirst(context.getUserId(), null, transferDownloadSelection, null, transferDownloadOrderBy);
    }

    /**
     * Returns true if the file transfer should move forward with a download.
     *
     * @param context SDK context.
     * @return True if the file transfer should move forward with a download.
     */
    private boolean allowFileTransferDownload(SdkContext context) {
        // A pending priority request overrides the download preference and Wi-Fi check.
        boolean isPriorityTransferScheduled = sPriorityAttachments != null && !sPriorityAttachments.isEmpty();
        if (isPriorityTransferScheduled) {
            return true;
        }

        int downloadPref = SdkContextPrefs.getInstance().getAttachmentDownloadPref(context.getUserId());
        // 2: downloads disabled, 1: downloads only over Wi-Fi
        boolean noDownloads = (downloadPref == 2);
        boolean wifiOnlyDownloads = (downloadPref == 1) && !NetworkUtils.isConnectedToWifi(this);
        // Any preference value other than 1 or 2 allows downloads; with 1, downloads are allowed
        // only while connected to Wi-Fi.
        return !noDownloads && !wifiOnlyDownloads;
    }

    /**
     * Get the next priority attachment file for UI view rendering.
     *
     * @param context SDK context.
     * @return File transfer model for the next priority file transfer.
     */
    private MessageAttachmentModel getPriorityAttachment(SdkContext context) {
        BaseEntityAccess<MessageAttachmentModel> attachmentAccess = EldeNorOrm.messageAttachmentModelAccess();

        Set<Long> priorityAttachments = sPriorityAttachments;
        if (priorityAttachments.isEmpty()) {
            return null;
        }

        // The first ID in insertion order is the one requested earliest or re-requested least
        // recently.
        Long attachmentId = priorityAttachments.iterator().next();

        MessageAttachmentModel attachmentEntity = attachmentAccess.get(context.getUserId(), attachmentId);
        // The ID leaves the queue even when no row is found for it; the null result then lets
        // fetchNextAttachmentToTransfer go on to uploads.
        priorityAttachments.remove(attachmentId);
        return attachmentEntity;
    }

    /**
     * Returns true if the attachment's symmetric key can be obtained and its message uses a supported algorithm.
     *
     * @param context            SDK context.
     * @param transferAttachment The attachment to decrypt.
     * @param privateKeys        Private keys of the user.
     * @return True if the attachment can be decrypted.
     */
    private boolean isDecryptionPossible(SdkContext context, MessageAttachmentModel transferAttachment, Map<Long, PrivateKey> privateKeys) {
        // A null key means none of the loaded private keys could recover the attachment's key, so
        // the file could not be decrypted.
        SecretKey symmetricKey = AttachmentOperations.getSymmetricKey(context, transferAttachment, privateKeys);
        if (symmetricKey == null) {
            return false;
        }

        MessageModel message = EldeNorOrm.messageModelAccess().get(context.getUserId(), transferAttachment.getMessage().getId());
        // A message that is gone counts the same as one with an unsupported algorithm.
        return message != null && CryptoSupport.validateMessageAlgorithm(message.getAlgorithm());
    }
}
