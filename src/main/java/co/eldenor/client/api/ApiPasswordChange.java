/*
 * Request body for changing the password of the account named by login. It sends the current and
 * new passwords under current_password and new_password. Both are plain strings; nothing in this
 * class compares or checks them.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Password change by a signed-in user: the current password and the new one.
 */
public class ApiPasswordChange extends ApiBase {

    private static final long serialVersionUID = 1L;

    private String login;
    @JsonProperty("current_password")
    private String currentPassword;
    @JsonProperty("new_password")
    private String newPassword;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
