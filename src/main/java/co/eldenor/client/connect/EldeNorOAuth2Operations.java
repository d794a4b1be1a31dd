/*
 * Adds multifactor steps to standard OAuth2 operations: request a challenge for an mfa token, then
 * exchange that token for an access grant using a one-time password, an out-of-band code, or a
 * recovery code, each with optional extra parameters.
 */
package co.eldenor.client.connect;

import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.OAuth2Operations;
import org.springframework.util.MultiValueMap;

public interface EldeNorOAuth2Operations extends OAuth2Operations {
    public AccessGrant otpMfaAccess(String mfaToken, String oneTimePassword, MultiValueMap<String, String> parameters);

    public MfaChallenge mfaChallenge(String mfaToken, String challengeType, MultiValueMap<String, String> parameters);

    public AccessGrant oobMfaAccess(String mfaToken, String authenticationToken, String bindingCode, MultiValueMap<String, String> parameters);

    public AccessGrant recoveryCodeMfaAccess(String mfaToken, String recoveryCode, MultiValueMap<String, String> parameters);
}
