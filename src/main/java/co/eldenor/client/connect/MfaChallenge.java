/*
 * Serializable holder whose three final fields are set once in the constructor and have no
 * setters. A reply can therefore be stored or passed along as one value and never changes after it
 * is built. The oobCode may be null when the challenge type does not use one.
 */
package co.eldenor.client.connect;

import java.io.Serializable;

/**
 * Reply to an MFA challenge request: the challenge type chosen by the server ("oob" or "otp"),
 * how the out-of-band code is bound, and the out-of-band code to send back with the grant.
 */
public class MfaChallenge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String challengeType;
    private final String bindingMethod;
    private final String oobCode;

    public MfaChallenge(String challengeType, String bindingMethod, String oobCode) {
        this.challengeType = challengeType;
        this.bindingMethod = bindingMethod;
        this.oobCode = oobCode;
    }

    public String getChallengeType() {
        return challengeType;
    }

    public String getBindingMethod() {
        return bindingMethod;
    }

    public String getOobCode() {
        return oobCode;
    }
}
