/*
 * Carries the login, the recovery token and the new password in one body. The new password goes
 * out as new_password, while the other two use their field names. Nothing here checks the token or
 * the password.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sets a new password with the token the server sent for recovery.
 */
public class ApiPasswordReset extends ApiBase {

    private static final long serialVersionUID = 1L;

    private String login;
    private String token;
    @JsonProperty("new_password")
    private String newPassword;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
