package co.eldenor.android.sdk.service;

import android.util.Log;

import co.eldenor.android.sdk.attachment.TransferInfo.TransferType;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.AvatarTransferFinished;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.android.sdk.operation.AvatarOperations;
import co.eldenor.android.sdk.worker.ConferenceCallWorker;
import co.eldenor.client.api.ApiAvatar;

/**
 * Downloads avatar content for rows that have an oid but no bytes yet, up to 10 failed attempts
 * per row.
 */
public class AvatarTransferService extends AbstractTransferService<AvatarModel> {

    private static final String TAG = AvatarTransferService.class.getName();

    @Override
    public boolean isThereNextFile(SdkContext sdkContext) {
        final String[] projection = { "oid" };
        // Keep this selection identical to the one in fetchNextAvatarToTransfer so that scheduling
        // and fetching agree on which rows are pending.
        final String selection =
                "oid IS NOT NULL AND transfer_failed < 10 AND content_bytes IS NULL";
        return EldeNorOrm.avatarModelAccess().hasData(sdkContext.getUserId(), projection,
                selection, null);
    }

    @Override
    public void scheduleMoreWork() {
        // If the service was canceled or there is an active call then return
        if (mCancelSync || ConferenceCallWorker.getIsCallActive())
            return;

        final SdkContext sdkContext = getSdkContext();
        if (sdkContext != null && isThereNextFile(sdkContext)) {
            SdkServiceLauncher.startAvatarTransferIntent(this, sdkContext.getUserId());
        }
    }

    @Override
    public TransferType getTransferType(final SdkContext sdkContext, final AvatarModel transfer) {
        // Only support receiving avatars at the moment
        return TransferType.DOWNLOAD;
    }

    @Override
    public AvatarModel getNext(final SdkContext sdkContext) {
        // If there is an active call then do not continue
        if (ConferenceCallWorker.getIsCallActive())
            return null;

        // Attempt to fetch the next avatar needing transfer
        final AvatarModel transfer = fetchNextAvatarToTransfer(sdkContext);
        if (transfer == null) {
            Log.v(TAG, "No valid unprocessed avatars found for download");
            return null;
        }

        // Check whether the transfer is already marked as transferring and we are retrying.
        if (Boolean.TRUE.equals(transfer.getTransferring())) {
            Log.d(TAG, "Encountered unfinished transfer, retrying...");
        }

        // Mark the avatar as transferring if this is a new transfer
        else {
            transfer.setTransferring(true);

            final int result = EldeNorOrm.avatarModelAccess().update(sdkContext.getUserId(),
                    transfer, false);

            // Verify the update was successful
            if (result < 1) {
                // If the mark is not persisted, this throws and the exception ends the loop in
                // processTransfers.
                throw new RuntimeException("Failed to update avatar transfer state");
            }
        }

        return transfer;
    }

    @Override
    public boolean downloadContent(final SdkContext sdkContext, final AvatarModel transfer) {
        Log.d(TAG, "Downloading content for avatar " + transfer.getId() + "...");

        final boolean success = AvatarOperations.downloadContent(sdkContext, transfer,
                ApiAvatar.Classifier.LARGE);

        Log.d(TAG, "Content download " + (success ? "succeeded" : "failed"));

        // Update the metadata for this download
        finalizeTransfer(sdkContext, transfer, TransferType.DOWNLOAD, (success
                ? FinalizeType.SUCCESS : FinalizeType.FAILURE));

        return success;
    }

    @Override
    public boolean uploadContent(final SdkContext sdkContext, final AvatarModel transfer) {
        Log.d(TAG, "Uploading content for avatar " + transfer.getId() + "...");

        // Attempt to upload this avatar to EldeNor
        ApiAvatar apiAvatar = AvatarOperations.uploadContent(sdkContext, transfer);

        // Copy the identity data of the uploaded avatar
        transfer.copyIdentityData(apiAvatar);

        boolean success = apiAvatar != null;
        Log.d(TAG, "Content upload " + (success ? "succeeded" : "failed"));

        // Update the metadata for this upload
        finalizeTransfer(sdkContext, transfer, TransferType.UPLOAD,
                (success ? FinalizeType.SUCCESS : FinalizeType.FAILURE));

        return success;
    }

    @Override
    public void finalizeTransfer(final SdkContext sdkContext, final AvatarModel transfer,
            final TransferType transferType, final FinalizeType finalizeType) {

        // This is a sparse update object: only the fields set here are meant to change, keyed by
        // id and ref.
        final AvatarModel update = new AvatarModel();
        update.setId(transfer.getId());
        update.setRef(transfer.getRef());

        // Assume to no longer proceed with transferring the content
        update.setTransferring(false);

        switch (finalizeType) {
            case SUCCESS:
                if (transferType == TransferType.DOWNLOAD ) {
                    update.setContentBytes(transfer.getContentBytes());
                }
            // An upload that succeeds changes only the transferring flag, because bytes are stored
            // only for downloads.
            break;
            case FAILURE:
                // Example: a row with transfer_failed 9 becomes 10 and then no longer matches
                // "transfer_failed < 10".
                update.setTransferFailed(transfer.getTransferFailed() + 1);
                break;
            // DECRYPT_FAILURE falls through to this case, so it only clears transferring and
            // leaves the failure count unchanged.
            default:
                Log.w(TAG, "Unknown finalize type encountered: " + finalizeType);
        }

        // Perform the update
        final int result = EldeNorOrm.avatarModelAccess().update(sdkContext.getUserId(),
                update, false);

        // Verify the update was successful
        if (result < 1) {
            throw new RuntimeException("Failed to finalize processed transfer");
        }

        // If the finalize type was success then post an event of such
        if (finalizeType == FinalizeType.SUCCESS) {
            // The event carries local ids for both the avatar and its owning user, so listeners
            // can match them without another query.
            long userModelLocalId = EldeNorOrm.userModelAccess().localId(sdkContext.getUserId(),
                    transfer.getUser());
            AvatarTransferFinished event = new AvatarTransferFinished(sdkContext.getUserId(),
                    transfer.getLocalId(), userModelLocalId, transferType);

            SdkContext.getEventBus().post(event);
        }
    }

    /**
     * Attempts to fetch the next {@link AvatarModel} object which is valid for download
     */
    private AvatarModel fetchNextAvatarToTransfer(SdkContext sdkContext) {
        final String selection =
                "oid IS NOT NULL AND transfer_failed < 10 AND content_bytes IS NULL";
        return EldeNorOrm.avatarModelAccess().getFirst(sdkContext.getUserId(), null, selection,
                null, null);
    }
}
