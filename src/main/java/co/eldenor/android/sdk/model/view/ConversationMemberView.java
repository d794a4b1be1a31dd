/*
 * Maps one row of the conversation member view to a serialisable bean, linking a conversation to a
 * contact and a user with two flags and three text properties. Through @Entity, the nested fields
 * interface supplies the column names, the view name, the access class and the case-insensitive
 * order by display name.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.ConversationMemberViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

/**
 * Row of conversation_members_view: a member of a conversation with the contact's display name
 * and the user's status and login.
 */
public class ConversationMemberView extends BaseViewModel {
    private static final long serialVersionUID = 1L;

    /**
     * Three Long ids read from conversation_id, contact_id and user_id; a null column gives null.
     */
    private Long conversationId;
    private Long contactId;
    private Long userId;
    /**
     * removed and moderator are boxed Booleans, so they are null when the view gives no value.
     * Unboxing such a value in a condition throws NullPointerException.
     */
    private Boolean removed;
    private Boolean moderator;
    /**
     * displayName is the sort key, so its value decides where a member appears in a default query.
     */
    private String displayName;
    /**
     * status and login are plain strings; no set of allowed values is enforced here.
     */
    private String status;
    private String login;

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getRemoved() {
        return removed;
    }

    public void setRemoved(Boolean removed) {
        this.removed = removed;
    }

    public Boolean getModerator() {
        return moderator;
    }

    public void setModerator(Boolean moderator) {
        this.moderator = moderator;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @Entity(
        value = "conversation_members_view",
        scope = Scope.VIEW,
        daoParent = ConversationMemberViewAccess.class,
        sort = "display_name COLLATE NOCASE ASC"
    )
    public interface ConversationMemberViewFields extends ServerEntityColumns {
        @Field("conversationId")
        String CONVERSATION_ID = "conversation_id";

        @Field("contactId")
        String CONTACT_ID = "contact_id";

        @Field("userId")
        String USER_ID = "user_id";

        @Field("removed")
        String REMOVED = "removed";

        @Field("moderator")
        String MODERATOR = "moderator";

        @Field("displayName")
        String DISPLAY_NAME = "display_name";

        @Field("status")
        String STATUS = "status";

        @Field("login")
        String LOGIN = "login";
    }
}
