/*
 * Unchecked exception that carries only a message; EldeNorErrorHandler throws it when the
 * response's message key is "DeprecatedClientVersion".
 */
package co.eldenor.client.api.exception;

public class DeprecatedClientVersionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DeprecatedClientVersionException(String message) {
        super(message);
    }

}
