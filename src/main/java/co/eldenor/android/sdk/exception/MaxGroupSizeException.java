/*
 * Checked exception that carries only a message string.
 */
package co.eldenor.android.sdk.exception;

public class MaxGroupSizeException extends Exception {

    public MaxGroupSizeException(String message) {
        super(message);
    }
}
