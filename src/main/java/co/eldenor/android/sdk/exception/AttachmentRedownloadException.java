package co.eldenor.android.sdk.exception;

/**
 * Generic exception thrown to indicate that attempt to re-download previously
 * uploaded attachment failed.
 */
public class AttachmentRedownloadException extends Exception {

    public AttachmentRedownloadException(String message) {
        super(message);
    }

    public AttachmentRedownloadException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps both a readable reason and the underlying failure, so either can be logged on its own.
     */
    public AttachmentRedownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
