package co.eldenor.android.sdk.exception;

/**
 * An exception class to capture loss of the user credential
 * saved locally on device.
 */
public class LostCredentialException extends Exception {

    /**
     * Checked, so every caller that reads the stored credential has to handle its absence.
     */
    public LostCredentialException(String message) {
        super(message);
    }

    public LostCredentialException(Throwable cause) {
        super(cause);
    }

    public LostCredentialException(String message, Throwable cause) {
        super(message, cause);
    }
}
