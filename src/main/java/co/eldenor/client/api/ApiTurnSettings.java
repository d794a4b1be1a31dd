/*
 * Describes one relay server as a URI sent under turn_uri, plus a username and password under
 * their field names. It has no links to other entities, so entity collection and reference copying
 * stay as the base class does them.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A TURN server for media relay, with the credentials to use it.
 */
public class ApiTurnSettings extends ApiEntityLink<ApiTurnSettings> {

    private static final long serialVersionUID = 1L;

    @JsonProperty("turn_uri")
    private String turnUri;
    private String username;
    private String password;

    public String getTurnUri() {
        return turnUri;
    }

    public void setTurnUri(String turnUri) {
        this.turnUri = turnUri;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
