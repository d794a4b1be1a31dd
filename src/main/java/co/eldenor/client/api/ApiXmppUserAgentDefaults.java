/*
 * Holds XMPP user agent connection defaults: WebSocket server settings, STUN servers as strings,
 * TURN settings, a domain and a bosh address. It overrides neither collectEntities nor
 * copyFromRef, so only the inherited versions run.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ApiXmppUserAgentDefaults extends ApiEntityLink<ApiXmppUserAgentDefaults> {
    private static final long serialVersionUID = 1L;

    @JsonProperty("ws_servers")
    private List<ApiWSSettings> wsServers;

    @JsonProperty("stun_servers")
    private List<String> stunServers;

    @JsonProperty("turn_servers")
    private List<ApiTurnSettings> turnServers;

    private String domain;

    private String bosh;


    public List<ApiWSSettings> getWsServers() {
        return wsServers;
    }


    public void setWsServers(List<ApiWSSettings> wsServers) {
        this.wsServers = wsServers;
    }


    public List<String> getStunServers() {
        return stunServers;
    }


    public void setStunServers(List<String> stunServers) {
        this.stunServers = stunServers;
    }


    public List<ApiTurnSettings> getTurnServers() {
        return turnServers;
    }


    public void setTurnServers(List<ApiTurnSettings> turnServers) {
        this.turnServers = turnServers;
    }


    public String getDomain() {
        return domain;
    }


    public void setDomain(String domain) {
        this.domain = domain;
    }


    public String getBosh() {
        return bosh;
    }


    public void setBosh(String bosh) {
        this.bosh = bosh;
    }
}
