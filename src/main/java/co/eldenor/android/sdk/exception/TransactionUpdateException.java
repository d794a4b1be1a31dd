package co.eldenor.android.sdk.exception;

/**
 * Generic exception thrown to indicate that request to update database transaction information failed.
 */
public class TransactionUpdateException extends Exception {

    public TransactionUpdateException(String message) {
        super(message);
    }

    public TransactionUpdateException(Throwable cause) {
        super(cause);
    }

    public TransactionUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
