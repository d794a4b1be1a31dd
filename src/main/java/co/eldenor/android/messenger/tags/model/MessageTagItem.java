/*
 * Holds either a tag description (label, owner id, type, shared flag) or a bare value, depending
 * on which constructor built it. The fields are set once and only read through getters.
 */
package co.eldenor.android.messenger.tags.model;

public class MessageTagItem {

    private String label;
    private Long tagOwnerId;
    private String type;
    private String value;
    private boolean shared;

    public MessageTagItem(String label, Long tagOwnerId, String type, boolean shared) {
        this.label = label;
        this.tagOwnerId = tagOwnerId;
        this.type = type;
        this.shared = shared;
    }

    /**
     * Only value is set here; label, owner id and type stay null and shared stays false.
     */
    public MessageTagItem(String val) {
        this.value = val;
    }

    public String getLabel() {
        return label;
    }

    public Long getTagOwnerId() {
        return tagOwnerId;
    }

    public String getType() {
        return type;
    }

    public boolean shared() {
        return shared;
    }

    public String getValue() {
        return value;
    }
}
