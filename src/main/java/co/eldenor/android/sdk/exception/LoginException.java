/*
 * Checked exception that carries only a message string.
 */
package co.eldenor.android.sdk.exception;

public class LoginException extends Exception {

    public LoginException(String message) {
        super(message);
    }
}
