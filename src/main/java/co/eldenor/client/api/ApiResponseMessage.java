/*
 * Plain pair of strings with no logic of its own. Both stay null when the server leaves them out,
 * and the JSON keys match the field names.
 */
package co.eldenor.client.api;

/**
 * Server message: a key such as "registration.success" and its display text.
 */
public class ApiResponseMessage extends ApiBase {

    private static final long serialVersionUID = 1L;

    private String key;
    private String text;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
