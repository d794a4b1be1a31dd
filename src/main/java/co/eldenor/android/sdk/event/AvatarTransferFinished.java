package co.eldenor.android.sdk.event;

import co.eldenor.android.sdk.attachment.TransferInfo;

/**
 * An event for when an avatar transfer finished
 */
public class AvatarTransferFinished extends BaseSdkEvent {
    /**
     * Primitive ids, so they are never null; the transfer type may still be null.
     */
    private final long avatarId;
    private final long userId;
    private final TransferInfo.TransferType transferType;

    /**
     * Pairs the avatar and its owner so a listener can tell which user's avatar finished, and in
     * which direction.
     */
    public AvatarTransferFinished(String sdkUserId, long avatarId, long userId, TransferInfo.TransferType transferType) {
        super(sdkUserId);
        this.avatarId = avatarId;
        this.userId = userId;
        this.transferType = transferType;
    }

    public long getAvatarId() {
        return avatarId;
    }

    /**
     * The user that owns this avatar
     * @return   the id of the User for this avatar transfer
     */
    public long getUserId() {
        return userId;
    }

    public TransferInfo.TransferType getTransferType() {
        return transferType;
    }
}
