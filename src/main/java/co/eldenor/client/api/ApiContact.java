/*
 * Carries a contact record from JSON: display name, approval and block flags, two role flags, the
 * underlying user as a full ApiUser object, lists of organizations, phones and emails, and a link
 * to the owning user. collectEntities hands the owner, the user and the three lists to the
 * ApiEntity helpers after the base class's entries. A deep copyFromRef resolves the same entities,
 * lists first, each one level down.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiContact extends ApiEntityLink<ApiContact> {
	private static final long serialVersionUID = 1L;

	@JsonProperty("display_name")
	private String displayName;
	/**
	 * The four status flags are independent nullable Booleans; nothing here stops approved,
	 * accepted, declined and blocked from being set at once.
	 */
	private Boolean approved;
	private Boolean accepted;
	private Boolean declined;
	private Boolean blocked;
	@JsonProperty("messaging_contact")
	private Boolean messagingContact;
	@JsonProperty("audit_contact")
	private Boolean auditContact;
	/**
	 * user is a whole ApiUser rather than a link, yet it is still collected and, on a deep call,
	 * resolved with deep false like the owner link.
	 */
	private ApiUser user;
	private List<ApiOrganization> organizations;
	private List<ApiContactPhone> phones;
	private List<ApiContactEmail> emails;
	private ApiEntityLink<ApiUser> owner;

	public ApiEntityLink<ApiUser> getOwner() {
		return owner;
	}

	public void setOwner(ApiEntityLink<ApiUser> owner) {
		this.owner = owner;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Boolean getApproved() {
		return approved;
	}

	public void setApproved(Boolean approved) {
		this.approved = approved;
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

	public Boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	public Boolean getMessagingContact() {
		return messagingContact;
	}

	public void setMessagingContact(Boolean messagingContact) {
		this.messagingContact = messagingContact;
	}

	public Boolean getAuditContact() {
		return auditContact;
	}

	public void setAuditContact(Boolean auditContact) {
		this.auditContact = auditContact;
	}

	public ApiUser getUser() {
		return user;
	}

	public void setUser(ApiUser user) {
		this.user = user;
	}

	public List<ApiOrganization> getOrganizations() {
		return organizations;
	}

	public void setOrganizations(List<ApiOrganization> organizations) {
		this.organizations = organizations;
	}

	public List<ApiContactPhone> getPhones() {
		return phones;
	}

	public void setPhones(List<ApiContactPhone> phones) {
		this.phones = phones;
	}

	public List<ApiContactEmail> getEmails() {
		return emails;
	}

	public void setEmails(List<ApiContactEmail> emails) {
		this.emails = emails;
	}

	@Override
	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		ApiEntity.collectEntity(entities, owner);
		ApiEntity.collectEntity(entities, user);
		ApiEntity.collectEntities(entities, organizations);
		ApiEntity.collectEntities(entities, phones);
		ApiEntity.collectEntities(entities, emails);
	}

	/**
	 * The base class resolves this contact first. Then, only if deep is true, the three lists go
	 * through ApiEntity.copyFromRefs before owner and user, each call passing deep false so
	 * resolution stops one level below this contact.
	 */
	@Override
	public void copyFromRef(MultiValueMap<String, ApiEntity> entityMap, boolean deep) {
		super.copyFromRef(entityMap, deep);
		if (deep) {
			ApiEntity.copyFromRefs(organizations, entityMap, false);
			ApiEntity.copyFromRefs(phones, entityMap, false);
			ApiEntity.copyFromRefs(emails, entityMap, false);
			if (owner != null)
				owner.copyFromRef(entityMap, false);
			if (user != null)
				user.copyFromRef(entityMap, false);
		}
	}
}
