/*
 * TransferInfo holds an immutable snapshot of an attachment's flags (remote oid, local file,
 * encryption, decryption, content availability) together with its upload and download states. The
 * static methods turn that snapshot into one TransferState: getTransferType first picks upload,
 * download or invalid, then getTransferState hands off to the matching private mapper. The
 * getUploadState and getDownloadState helpers collapse separate boolean flags into the state enums
 * that the constructor takes.
 */
package co.eldenor.android.sdk.attachment;

public class TransferInfo {

    public enum UploadState {
        UPLOADING,
        UPLOADED,
        UPLOAD_FAILED,
        NOT_SET
    }

    public enum DownloadState {
        DOWNLOADING,
        DOWNLOADED,
        DOWNLOAD_FAILED,
        DECRYPT_FAILED,
        NOT_SET
    }

    public enum TransferType {
        UPLOAD,
        DOWNLOAD,
        INVALID
    }

    public enum TransferState {
        PENDING,        // waiting for file to upload or oid to download
        AVAILABLE,      // file ready to upload or oid ready to download
        TRANSFERRING,   // upload/download in progress
        TRANSFERRED,    // an upload has completed or the download has but not decrypted
        TRANSFER_FAILED,
        CRYPTING,       // decrypting or encrypting in progress
        CRYPT_FAILED,
        SUCCESS,        // all done!
        RETRYING,       // retrying after error
        UNKNOWN
    }

    /**
     * All seven fields are final and set only by the constructor, and the static methods below
     * read them directly rather than through getters.
     */
    private final boolean oidExists;
    private final boolean localFileExists;
    private final boolean encrypted;
    private final boolean decrypting;
    private final boolean contentAvailable;
    private final UploadState uploadState;
    private final DownloadState downloadState;

    public TransferInfo(boolean isOid, boolean isFile, boolean isEncrypted, boolean isDecrypting,
                        boolean isAvailable, UploadState uploadState, DownloadState downloadState) {
        this.oidExists = isOid;
        this.localFileExists = isFile;
        this.encrypted = isEncrypted;
        this.decrypting = isDecrypting;
        this.contentAvailable = isAvailable;
        this.uploadState = uploadState;
        this.downloadState = downloadState;
    }

    /**
     * A null downloadState is not NOT_SET, so it counts as a download here; the same holds for
     * uploadState in isUpload.
     */
    public boolean isDownload() {
        return downloadState != DownloadState.NOT_SET;
    }

    public boolean isUpload() {
        return uploadState != UploadState.NOT_SET;
    }

    /**
     * Without an oid, the type is UPLOAD only when neither state is set; any set state makes it
     * INVALID. With an oid, a local file and no download state also give UPLOAD. Otherwise the
     * type is DOWNLOAD unless an upload state is set. For example, oid and file present with
     * DOWNLOADED and upload NOT_SET skips the second branch and returns DOWNLOAD.
     */
    public static TransferType getTransferType(TransferInfo info) {
        TransferType type;
        if (!info.oidExists) {
            if (info.isDownload() || info.isUpload()) {
                type = TransferType.INVALID;
            } else {
                type = TransferType.UPLOAD;
            }
        } else if (info.localFileExists && !info.isDownload()) {
            type = TransferType.UPLOAD;
        } else if (!info.isUpload()) {
            type = TransferType.DOWNLOAD;
        } else {
            type = TransferType.INVALID;
        }
        return type;
    }

    public static TransferState getTransferState(TransferInfo info) {
        TransferState state;
        TransferType type = getTransferType(info);
        switch (type) {
            case UPLOAD:
                state = getTransferStateAsUpload(info);
                break;
            case DOWNLOAD:
                state = getTransferStateAsDownload(info);
                break;
            // INVALID reaches this default and maps to UNKNOWN.
            default:
                state = TransferState.UNKNOWN;
        }
        return state;
    }

    /**
     * The flags are checked in a fixed order: downloaded, then downloading, then download failure,
     * then decrypt failure. So isDownloading and failedDownload both true yields DOWNLOADING, and
     * all false yields NOT_SET.
     */
    public static DownloadState getDownloadState(boolean isDownloaded, boolean isDownloading,
                                                 boolean failedDownload, boolean failedDecrypt) {
        if (isDownloaded) {
            return DownloadState.DOWNLOADED;
        } else {
            if (isDownloading) {
                return DownloadState.DOWNLOADING;
            } else {
                if (failedDownload) {
                    return DownloadState.DOWNLOAD_FAILED;
                } else if (failedDecrypt) {
                    return DownloadState.DECRYPT_FAILED;
                } else {
                    return DownloadState.NOT_SET;
                }
            }
        }
    }

    /**
     * The same precedence applies as for downloads: uploaded beats uploading, which beats failure.
     */
    public static UploadState getUploadState(boolean isUploaded, boolean isUploading, boolean failedUpload) {
        if (isUploaded) {
            return UploadState.UPLOADED;
        } else {
            if (isUploading) {
                return UploadState.UPLOADING;
            } else {
                if (failedUpload) {
                    return UploadState.UPLOAD_FAILED;
                } else {
                    return UploadState.NOT_SET;
                }
            }
        }
    }

    /**
     * Without an oid, only the local file matters. With an oid present and upload NOT_SET, the
     * result falls through to PENDING.
     */
    private static TransferState getTransferStateAsUpload(TransferInfo info) {
        TransferState state;
        if (!info.oidExists) {
            if (info.localFileExists) {
                state = TransferState.AVAILABLE;
            } else {
                state = TransferState.PENDING;
            }
        } else if (info.uploadState == UploadState.UPLOADING) {
            state = TransferState.TRANSFERRING;
        } else if (info.uploadState == UploadState.UPLOAD_FAILED) {
            state = TransferState.TRANSFER_FAILED;
        } else if (info.uploadState == UploadState.UPLOADED) {
            state = TransferState.SUCCESS;
        } else {
            state = TransferState.PENDING;
        }
        return state;
    }

    /**
     * getTransferType sends a snapshot here only when the oid exists and the upload state is
     * NOT_SET.
     */
    private static TransferState getTransferStateAsDownload(TransferInfo info) {
        TransferState state;
        if (!info.localFileExists) {
            // there is no local file and downloading, or pending download and contentAvailable state
            if (info.downloadState == DownloadState.DOWNLOADING) {
                state = TransferState.TRANSFERRING;
            } else if (info.downloadState == DownloadState.DOWNLOAD_FAILED) {
                state = TransferState.TRANSFER_FAILED;
            } else if (info.downloadState == DownloadState.DECRYPT_FAILED) {
                state = TransferState.CRYPT_FAILED;
            } else {
                // DOWNLOADED without a local file also lands here, so it reports AVAILABLE or
                // PENDING by contentAvailable alone.
                state = info.contentAvailable ? TransferState.AVAILABLE : TransferState.PENDING;
            }
        } else {
            if (info.downloadState == DownloadState.DOWNLOADED) {
                // local file is present; report whether it still needs decrypting
                if (info.decrypting) {
                    state = TransferState.CRYPTING;
                } else if (info.encrypted) {
                    state = TransferState.TRANSFERRED;
                } else {
                    state = TransferState.SUCCESS;
                }
            } else {
                // A local file with any download state other than DOWNLOADED, NOT_SET included, is
                // reported as UNKNOWN.
                state = TransferState.UNKNOWN;
            }
        }
        return state;
    }
}
