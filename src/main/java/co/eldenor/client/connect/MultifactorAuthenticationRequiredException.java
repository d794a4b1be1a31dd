package co.eldenor.client.connect;

import org.springframework.social.OperationNotPermittedException;

/**
 * Thrown for a 403 mfa_required; the token is needed by the EldeNorOAuth2Operations MFA calls.
 */
public class MultifactorAuthenticationRequiredException extends OperationNotPermittedException {
    public String mfaToken;

    public MultifactorAuthenticationRequiredException(String providerId, String message, String mfaToken) {
        super(providerId, message);
        this.mfaToken = mfaToken;
    }

    public String getMfaToken() {
        return mfaToken;
    }
}
