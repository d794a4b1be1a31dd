/*
 * Pairs the address being confirmed with its token under the keys email and token. The class only
 * carries the two strings and checks neither.
 */
package co.eldenor.client.api;

/**
 * Confirms an e-mail address with the token sent to it after sign-up.
 */
public class ApiValidationRequest extends ApiBase {

    private static final long serialVersionUID = 1L;

    private String email;
    private String token;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
