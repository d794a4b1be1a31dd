package co.eldenor.android.sdk.exception;

/**
 * An exception class to capture request timeout during sync
 */
public class SyncTimeoutException extends SyncFailedException {

    /**
     * A fixed user-facing message; the cause holds the real timeout. Being a SyncFailedException,
     * it is also caught by handlers for that type.
     */
    public SyncTimeoutException(Throwable cause) {
        super("Request timed out, please check your connection and try again", cause);
    }
}
