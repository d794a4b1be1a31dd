/*
 * Request model for an audit inquiry: an owner, a status, an after/before date window, linked
 * users, contacts and conversations, and keywords. It plugs into the ApiEntityLink entity
 * collection so the linked entities can be gathered.
 */
package co.eldenor.client.api;

import java.util.Date;
import java.util.List;

public class ApiAuditInquiry extends ApiEntityLink<ApiAuditInquiry> {

    private static final long serialVersionUID = 1L;

    private ApiEntityLink<ApiUser> owner;
    private String status;
    private Date after;
    private Date before;
    private List<ApiEntityLink<ApiUser>> users;
    private List<ApiEntityLink<ApiContact>> contacts;
    private List<ApiEntityLink<ApiContact>> conversations;
    private List<String> keywords;

    public ApiEntityLink<ApiUser> getOwner() {
        return owner;
    }

    public void setOwner(ApiEntityLink<ApiUser> owner) {
        this.owner = owner;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getAfter() {
        return after;
    }

    public void setAfter(Date after) {
        this.after = after;
    }

    public Date getBefore() {
        return before;
    }

    public void setBefore(Date before) {
        this.before = before;
    }

    public List<ApiEntityLink<ApiUser>> getUsers() {
        return users;
    }

    public void setUsers(List<ApiEntityLink<ApiUser>> users) {
        this.users = users;
    }

    public List<ApiEntityLink<ApiContact>> getContacts() {
        return contacts;
    }

    public void setContacts(List<ApiEntityLink<ApiContact>> contacts) {
        this.contacts = contacts;
    }

    public List<ApiEntityLink<ApiContact>> getConversations() {
        return conversations;
    }

    public void setConversations(List<ApiEntityLink<ApiContact>> conversations) {
        this.conversations = conversations;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    /**
     * Adds the owner and every linked user, contact and conversation after the superclass entries.
     * Status, dates and keywords are plain values and are not collected. This class does not
     * override copyFromRef, so its links are not resolved by its own code.
     */
    @Override
    public void collectEntities(List<ApiEntity> target) {
        super.collectEntities(target);
        collectEntity(target, owner);
        collectEntities(target, users);
        collectEntities(target, contacts);
        collectEntities(target, conversations);
    }

}
