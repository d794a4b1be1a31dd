/*
 * Entity with login, password and domain for an XMPP account, all serialized under their field
 * names. Unlike the SIP credentials it has no sip_id. It adds no linked entities, so collection
 * and reference copying come from the base class.
 */
package co.eldenor.client.api;

/**
 * XMPP account of a conference user: login, password and domain.
 * Passed on to the call UI as JSON; fields not declared here still pass through the extra map.
 */
public class ApiXmppUserAgentCredentials extends ApiEntityLink<ApiXmppUserAgentCredentials> {

    private static final long serialVersionUID = 1L;

    private String login;
    private String password;
    private String domain;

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
