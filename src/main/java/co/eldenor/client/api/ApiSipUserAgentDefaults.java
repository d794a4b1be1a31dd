/*
 * Holds SIP user agent connection defaults: a list of WebSocket server settings, STUN servers as
 * plain strings, TURN server settings and a registrar server address, all under snake_case JSON
 * keys. It overrides neither collectEntities nor copyFromRef, so only the inherited versions run
 * and these server lists are not walked.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ApiSipUserAgentDefaults extends ApiEntityLink<ApiSipUserAgentDefaults> {
    private static final long serialVersionUID = 1L;

    @JsonProperty("ws_servers")
    private List<ApiWSSettings> wsServers;

    /**
     * STUN servers are bare strings, while WebSocket and TURN servers are full settings objects.
     */
    @JsonProperty("stun_servers")
    private List<String> stunServers;

    @JsonProperty("turn_servers")
    private List<ApiTurnSettings> turnServers;

    /**
     * A single address string under the key registrar_server. It is null when the key is missing.
     */
    @JsonProperty("registrar_server")
    private String registrarServer;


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


    public String getRegistrarServer() {
        return registrarServer;
    }


    public void setRegistrarServer(String registrarServer) {
        this.registrarServer = registrarServer;
    }
}
