/*
 * Entity with the four values a SIP user agent needs to register. sipId is bound to the sip_id key
 * and the others to their field names. It adds no linked entities, so collection and reference
 * copying are done as the base class does them.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * SIP account of a conference user: the SIP id, login, password and domain to register with.
 * Passed on to the call UI as JSON; fields not declared here still pass through the extra map.
 */
public class ApiSipUserAgentCredentials extends ApiEntityLink<ApiSipUserAgentCredentials> {

    private static final long serialVersionUID = 1L;

    @JsonProperty("sip_id")
    private String sipId;
    private String login;
    private String password;
    private String domain;

    public String getSipId() {
        return sipId;
    }

    public void setSipId(String sipId) {
        this.sipId = sipId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
