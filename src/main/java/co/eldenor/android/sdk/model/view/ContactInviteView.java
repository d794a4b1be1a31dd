/*
 * Maps one row of the contact invite view to a serialisable bean with seventeen nullable
 * properties on top of the base identity columns. Each property is tied to its column through the
 * nested fields interface. Through @Entity, that interface also sets the view name, the access
 * class and the default order by local row id. No property is derived from another, so a reader
 * has to interpret the status string and the four flags together.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.ContactInviteViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

/**
 * Row of contact_invites_view: a contact invite with the names and logins of its owner and
 * recipient. The state is spread over the status string and the four flags.
 */
public class ContactInviteView extends BaseViewModel {
    private static final long serialVersionUID = 1L;

    /**
     * Three Long ids read from owner_id, recipient_id and organization_id; each is null when its
     * column is null.
     */
    private Long ownerId;
    private Long recipientId;
    private Long organizationId;
    /**
     * name, email and mobilePhone come from the invite's own columns. They are separate from the
     * owner and recipient names and logins further down.
     */
    private String name;
    private String email;
    private String mobilePhone;
    /**
     * request and response are kept as plain strings; no format is parsed here.
     */
    private String request;
    private String response;
    /**
     * status is independent of the four Boolean flags below. Setting one never changes another, so
     * each value reflects only its own column.
     */
    private String status;
    /**
     * The flags are boxed Booleans, so a flag whose column is null stays null rather than false. A
     * check such as if (getAccepted()) throws NullPointerException on such a row.
     */
    private Boolean accepted;
    private Boolean declined;
    private Boolean cancelled;
    private Boolean blocked;
    /**
     * These four are read straight from the view's columns alongside the invite fields, in the
     * order owner name, owner login, recipient name, recipient login.
     */
    private String ownerName;
    private String ownerLogin;
    private String recipientName;
    private String recipientLogin;

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Long recipientId) {
        this.recipientId = recipientId;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public Boolean getDeclined() {
        return declined;
    }

    public void setDeclined(Boolean declined) {
        this.declined = declined;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerLogin() {
        return ownerLogin;
    }

    public void setOwnerLogin(String ownerLogin) {
        this.ownerLogin = ownerLogin;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getRecipientLogin() {
        return recipientLogin;
    }

    public void setRecipientLogin(String recipientLogin) {
        this.recipientLogin = recipientLogin;
    }

    @Entity(
        value = "contact_invites_view",
        scope = Scope.VIEW,
        daoParent = ContactInviteViewAccess.class,
        sort = "_id ASC"
    )
    public interface ContactInviteViewFields extends ServerEntityColumns {
        @Field("ownerId")
        String OWNER_ID = "owner_id";

        @Field("recipientId")
        String RECIPIENT_ID = "recipient_id";

        @Field("organizationId")
        String ORGANIZATION_ID = "organization_id";

        @Field("name")
        String NAME = "name";

        @Field("email")
        String EMAIL = "email";

        @Field("mobilePhone")
        String MOBILE_PHONE = "mobile_phone";

        @Field("request")
        String REQUEST = "request";

        @Field("response")
        String RESPONSE = "response";

        @Field("status")
        String STATUS = "status";

        @Field("accepted")
        String ACCEPTED = "accepted";

        @Field("declined")
        String DECLINED = "declined";

        @Field("cancelled")
        String CANCELLED = "cancelled";

        @Field("blocked")
        String BLOCKED = "blocked";

        @Field("ownerName")
        String OWNER_NAME = "owner_name";

        @Field("ownerLogin")
        String OWNER_LOGIN = "owner_login";

        @Field("recipientName")
        String RECIPIENT_NAME = "recipient_name";

        /**
         * This is the last column of the view and also the last entry of the FULL projection, at
         * index 20.
         */
        @Field("recipientLogin")
        String RECIPIENT_LOGIN = "recipient_login";
    }
}
