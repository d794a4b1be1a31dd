/*
 * Describes a tag: a type and a value string, plus optional links to an owner, a user, a group, a
 * conversation, a message and a message attachment. collectEntities adds the inherited entries and
 * then all six links in a fixed order. copyFromRef runs the superclass copy and, only when strict
 * is true, refreshes each non-null link from the same link map with strict false. The tag can
 * point at several kinds of object at once; the class does not require that exactly one link is
 * set.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiTag extends ApiEntityLink<ApiTag> {
    private static final long serialVersionUID = 1L;


    private String type;

    private String value;

    /**
     * owner and user are both ApiUser links but sit under separate JSON keys and are collected and
     * refreshed separately. Setting one does not fill the other.
     */
    @JsonProperty("owner")
    private ApiEntityLink<ApiUser> owner;

    @JsonProperty("user")
    private ApiEntityLink<ApiUser> user;

    @JsonProperty("group")
    private ApiEntityLink<ApiGroup> group;

    @JsonProperty("conversation")
    private ApiEntityLink<ApiConversation> conversation;

    @JsonProperty("message")
    private ApiEntityLink<ApiMessage> message;

    @JsonProperty("attachment")
    private ApiEntityLink<ApiMessageAttachment> attachment;


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }


    public ApiEntityLink<ApiUser> getOwner() {
        return owner;
    }


    public void setOwner(ApiEntityLink<ApiUser> owner) {
        this.owner = owner;
    }


    public ApiEntityLink<ApiUser> getUser() {
        return user;
    }


    public void setUser(ApiEntityLink<ApiUser> user) {
        this.user = user;
    }


    public ApiEntityLink<ApiGroup> getGroup() {
        return group;
    }


    public void setGroup(ApiEntityLink<ApiGroup> group) {
        this.group = group;
    }


    public ApiEntityLink<ApiConversation> getConversation() {
        return conversation;
    }


    public void setConversation(ApiEntityLink<ApiConversation> conversation) {
        this.conversation = conversation;
    }


    public ApiEntityLink<ApiMessage> getMessage() {
        return message;
    }


    public void setMessage(ApiEntityLink<ApiMessage> message) {
        this.message = message;
    }


    public ApiEntityLink<ApiMessageAttachment> getAttachment() {
        return attachment;
    }


    public void setAttachment(ApiEntityLink<ApiMessageAttachment> attachment) {
        this.attachment = attachment;
    }
    
    /**
     * The links are collected in the order owner, user, group, conversation, message, attachment,
     * after the inherited entries.
     */
    @Override
    public void collectEntities(List<ApiEntity> links) {
        super.collectEntities(links);
        collectEntity(links, owner);
        collectEntity(links, user);
        collectEntity(links, group);
        collectEntity(links, conversation);
        collectEntity(links, message);
        collectEntity(links, attachment);
    }

    /**
     * Each link is null-checked before its refresh, and each refresh passes false, so no linked
     * object walks its own links. With strict false, only the superclass copy runs.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> linkMap, boolean strict) {
        super.copyFromRef(linkMap, strict);
        if (strict) {
            if (owner != null) {
                owner.copyFromRef(linkMap, false);
            }
            if (user != null) {
                user.copyFromRef(linkMap, false);
            }
            if (group != null) {
                group.copyFromRef(linkMap, false);
            }
            if (conversation != null) {
                conversation.copyFromRef(linkMap, false);
            }
            if (message != null) {
                message.copyFromRef(linkMap, false);
            }
            if (attachment != null) {
                attachment.copyFromRef(linkMap, false);
            }
        }
    }
}
