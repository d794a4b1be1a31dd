/*
 * Maps one row of the group member view to a serialisable bean: group and user ids, two flags, the
 * user's names and status, and the contact's id and display name. Through @Entity, the nested
 * fields interface names each column, the view, its access class and the case-insensitive order by
 * display name.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.GroupMemberViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

/**
 * Row of group_members_view: a member of a group with the user's names and status, and the
 * matching contact's id and display name (both null when there is no such contact).
 */
public class GroupMemberView extends BaseViewModel {
    private static final long serialVersionUID = 1L;

    private Long groupId;
    /**
     * admin and removed are boxed Booleans, so they are null when the column is null. Unboxing one
     * in a condition then throws NullPointerException.
     */
    private Boolean admin;
    private Boolean removed;
    private Long userId;
    /**
     * firstName and lastName are the user's names and do not feed displayName. Code that needs a
     * label when displayName is null can fall back on them.
     */
    private String firstName;
    private String lastName;
    private String status;
    /**
     * displayName is the sort key, so members with a null value, those without a contact, appear
     * first in a default query.
     */
    private String displayName;
    /**
     * Null together with displayName when no contact matches, so check it before using it to load
     * a contact.
     */
    private Long contactId;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public Boolean getRemoved() {
        return removed;
    }

    public void setRemoved(Boolean removed) {
        this.removed = removed;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    @Entity(
        value = "group_members_view",
        scope = Scope.VIEW,
        daoParent = GroupMemberViewAccess.class,
        sort = "display_name COLLATE NOCASE ASC"
    )
    public interface GroupMemberViewFields extends ServerEntityColumns {
        @Field("groupId")
        String GROUP_ID = "group_id";

        @Field("admin")
        String ADMIN = "admin";

        @Field("removed")
        String REMOVED = "removed";

        @Field("userId")
        String USER_ID = "user_id";

        @Field("firstName")
        String FIRST_NAME = "first_name";

        @Field("lastName")
        String LAST_NAME = "last_name";

        @Field("status")
        String STATUS = "status";

        @Field("displayName")
        String DISPLAY_NAME = "display_name";

        @Field("contactId")
        String CONTACT_ID = "contact_id";
    }
}
