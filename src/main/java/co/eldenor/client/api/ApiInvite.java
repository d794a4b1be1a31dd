/*
 * Invitation record passed between client and server, linking an owner, a recipient user and an
 * organization, with name and contact fields for the recipient. collectEntities gathers the three
 * links after the base class entries, in the order owner, recipient, organization. A deep
 * copyFromRef fills each non-null link from the refs map without recursing further. The outcome is
 * kept both as a status string and as four separate Boolean flags. Each flag may be null when the
 * server leaves it out.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

/**
 * Invitation from an owner to a recipient (a user, or a name with e-mail or phone), with the
 * request and response texts and the outcome flags.
 */
public class ApiInvite extends ApiEntityLink<ApiInvite> {

    private static final long serialVersionUID = 1L;

    private ApiEntityLink<ApiUser> owner;
    private ApiEntityLink<ApiUser> recipient;
    private ApiEntityLink<ApiOrganization> organization;
    private String name;
    private String email;
    /**
     * Bound to the snake_case key mobile_phone, the same key ApiUser and ApiSignupRequest use.
     */
    @JsonProperty("mobile_phone")
    private String mobilePhone;
    private String request;
    private String response;
    private String status;
    /**
     * Boxed flags: null means the value was not sent, which differs from false. TypeUtils.isTrue
     * treats null as false when a plain yes or no is needed.
     */
    private Boolean accepted;
    private Boolean declined;
    private Boolean cancelled;
    private Boolean blocked;

    public ApiEntityLink<ApiUser> getOwner() {
        return owner;
    }

    public void setOwner(ApiEntityLink<ApiUser> owner) {
        this.owner = owner;
    }

    public ApiEntityLink<ApiUser> getRecipient() {
        return recipient;
    }

    public void setRecipient(ApiEntityLink<ApiUser> recipient) {
        this.recipient = recipient;
    }

    public ApiEntityLink<ApiOrganization> getOrganization() {
        return organization;
    }

    public void setOrganization(ApiEntityLink<ApiOrganization> organization) {
        this.organization = organization;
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

    @Override
    public void collectEntities(List<ApiEntity> entities) {
        // Calling super first keeps whatever the base class collects ahead of the three linked
        // entities.
        super.collectEntities(entities);
        collectEntity(entities, owner);
        collectEntity(entities, recipient);
        collectEntity(entities, organization);
    }

    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> refs, boolean deep) {
        super.copyFromRef(refs, deep);
        // Only a deep pass touches the links. Each is resolved with deep false, so an owner's
        // avatar, for example, is not filled through the invite.
        if (deep) {
            if (owner != null) {
                owner.copyFromRef(refs, false);
            }
            if (recipient != null) {
                recipient.copyFromRef(refs, false);
            }
            if (organization != null) {
                organization.copyFromRef(refs, false);
            }
        }
    }
}
