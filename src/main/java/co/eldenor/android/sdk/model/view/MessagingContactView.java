/*
 * Carries one row of messaging_contacts_view as a serializable bean: eleven nullable fields, each
 * behind a plain getter and setter, with no checks or derived values. The nested
 * MessagingContactViewFields interface is the ORM metadata. Its @Entity names the view, the VIEW
 * scope, the access class and the case-insensitive display-name sort, and each @Field links a
 * property name to its column. Columns such as _id and oid that the accessor also selects are not
 * declared here.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.MessagingContactViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

/**
 * Row of messaging_contacts_view: a messaging contact of the owner, with the contact user's names,
 * login, status, e-mail and phone.
 */
public class MessagingContactView extends BaseViewModel {
    /**
     * Kept fixed so that serialized rows stay compatible; a differing value makes Java
     * serialization reject the stream.
     */
    private static final long serialVersionUID = 1L;

    /**
     * ownerId and ownerOid are separate fields, a Long and a String, set independently, so either
     * may be null while the other is set.
     */
    private Long ownerId;
    private Long userId;
    private Boolean approved;
    /**
     * displayName drives the default order of this view, so how it is filled decides list order;
     * null names sort first.
     */
    private String displayName;
    private String ownerOid;
    private String firstName;
    private String lastName;
    private String login;
    /**
     * status is a free String, and no set of values is enforced here.
     */
    private String status;
    private String email;
    private String mobilePhone;

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getOwnerOid() {
        return ownerOid;
    }

    public void setOwnerOid(String ownerOid) {
        this.ownerOid = ownerOid;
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

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    @Entity(
        value = "messaging_contacts_view",
        scope = Scope.VIEW,
        daoParent = MessagingContactViewAccess.class,
        sort = "display_name COLLATE NOCASE ASC"
    )
    public interface MessagingContactViewFields extends ServerEntityColumns {
        @Field("ownerId")
        String OWNER_ID = "owner_id";

        @Field("userId")
        String USER_ID = "user_id";

        @Field("approved")
        String APPROVED = "approved";

        @Field("displayName")
        String DISPLAY_NAME = "display_name";

        @Field("ownerOid")
        String OWNER_OID = "owner_oid";

        @Field("firstName")
        String FIRST_NAME = "first_name";

        @Field("lastName")
        String LAST_NAME = "last_name";

        @Field("login")
        String LOGIN = "login";

        @Field("status")
        String STATUS = "status";

        @Field("email")
        String EMAIL = "email";

        @Field("mobilePhone")
        String MOBILE_PHONE = "mobile_phone";
    }
}
