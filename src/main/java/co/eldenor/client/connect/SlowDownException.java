/*
 * Raised by the OAuth2 error handler for HTTP 429, with fixed text.
 */
package co.eldenor.client.connect;

import org.springframework.social.ApiException;

public class SlowDownException extends ApiException {
    public SlowDownException(String providerId) {
        super(providerId, "Slow down");
    }
}
