/*
 * Reports to an SDK user that the transfer of one attachment has ended, identified by attachment
 * ID and transfer type.
 */
package co.eldenor.android.sdk.event;

import co.eldenor.android.sdk.attachment.TransferInfo;

/**
 * An event for when a file transfer finished
 */
public class FileTransferFinished extends BaseSdkEvent {
    private final long attachmentId;
    private final TransferInfo.TransferType transferType;
    /**
     * Comes from the constructor and is read back through wasThumbnailGenerated; the event itself
     * does no thumbnail work.
     */
    private final boolean thumbnailGenerated;

    public FileTransferFinished(String sdkUserId, long attachmentId, TransferInfo.TransferType transferType, boolean thumbnailGenerated) {
        super(sdkUserId);
        this.attachmentId = attachmentId;
        this.transferType = transferType;
        this.thumbnailGenerated = thumbnailGenerated;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public TransferInfo.TransferType getTransferType() {
        return transferType;
    }

    public boolean wasThumbnailGenerated() {
        return thumbnailGenerated;
    }
}
