/*
 * Both fields are plain strings with no checks, so the caller decides which of login and email to
 * fill; the JSON keys match the field names.
 */
package co.eldenor.client.api;

/**
 * Asks the server to send a password reset token for the account with this login or e-mail.
 */
public class ApiPasswordRecover extends ApiBase {

    private static final long serialVersionUID = 1L;

    private String login;
    private String email;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
