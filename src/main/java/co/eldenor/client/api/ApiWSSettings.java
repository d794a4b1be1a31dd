/*
 * Holds one WebSocket server entry as a URI under ws_uri and a numeric weight. Only the inherited
 * link behaviour applies.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiWSSettings extends ApiEntityLink<ApiWSSettings> {
    private static final long serialVersionUID = 1L;

    @JsonProperty("ws_uri")
    private String wsUri;

    /**
     * Declared as Number, so Jackson picks a concrete type such as Integer, Long or Double to
     * match the JSON value. Callers must not assume one type.
     */
    private Number weight;


    public void setWsUri(String wsUri) {
        this.wsUri = wsUri;
    }


    public String getWsUri() {
        return wsUri;
    }


    public void setWeight(Number weight) {
        this.weight = weight;
    }


    public Number getWeight() {
        return weight;
    }
}
