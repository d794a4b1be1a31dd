/*
 * Body sent to create an account: login, names, e-mail, mobile phone, signup code and the password
 * given twice. Two-word fields are bound to snake_case keys such as first_name and
 * password_confirmation through @JsonProperty; the rest use their field names. The class checks
 * nothing itself, so whether password and passwordConfirmation match is left to the caller or the
 * receiver.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * New account registration.
 */
public class ApiSignupRequest extends ApiBase {

    private static final long serialVersionUID = 1L;

    private String login;
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("last_name")
    private String lastName;
    private String email;
    @JsonProperty("mobile_phone")
    private String mobilePhone;
    @JsonProperty("signup_code")
    private String signupCode;
    private String password;
    /**
     * Sent as a separate value; nothing here copies password into it, so the caller must set both.
     */
    @JsonProperty("password_confirmation")
    private String passwordConfirmation;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getSignupCode() {
        return signupCode;
    }

    public void setSignupCode(String signupCode) {
        this.signupCode = signupCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordConfirmation() {
        return passwordConfirmation;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }
}
