/*
 * Describes a conversation from JSON: a subject, lists of members and groups, and an owner held
 * three ways, as a deprecated ApiMappedContact and as typed links to a user and a contact.
 * collectEntities gathers all of these into a shared list after the base class's entries, and
 * copyFromRef resolves them from an entity map after the base class has handled the conversation
 * itself.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiConversation extends ApiEntityLink<ApiConversation> {
	private static final long serialVersionUID = 1L;

	private String subject;
	private List<ApiConversationMember> members;
	private List<ApiConversationGroup> groups;
	private ApiMappedContact owner;
	@JsonProperty("owner_user")
	private ApiEntityLink<ApiUser> ownerUser;
	@JsonProperty("owner_contact")
	private ApiEntityLink<ApiContact> ownerContact;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public List<ApiConversationMember> getMembers() {
		return members;
	}

	public void setMembers(List<ApiConversationMember> members) {
		this.members = members;
	}

	public List<ApiConversationGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<ApiConversationGroup> groups) {
		this.groups = groups;
	}

	/**
	 * Kept alongside ownerUser and ownerContact; none of the three is derived from another here,
	 * so each has to be set on its own.
	 */
	@Deprecated
	public ApiMappedContact getOwner() {
		return owner;
	}

	@Deprecated
	public void setOwner(ApiMappedContact owner) {
		this.owner = owner;
	}

	public ApiEntityLink<ApiUser> getOwnerUser() {
		return ownerUser;
	}

	public void setOwnerUser(ApiEntityLink<ApiUser> ownerUser) {
		this.ownerUser = ownerUser;
	}

	public ApiEntityLink<ApiContact> getOwnerContact() {
		return ownerContact;
	}

	public void setOwnerContact(ApiEntityLink<ApiContact> ownerContact) {
		this.ownerContact = ownerContact;
	}

	@Override
	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		ApiEntity.collectEntity(entities, owner);
		ApiEntity.collectEntity(entities, ownerUser);
		ApiEntity.collectEntity(entities, ownerContact);
		ApiEntity.collectEntities(entities, members);
		ApiEntity.collectEntities(entities, groups);
	}

	/**
	 * With deep false only the base class runs. With deep true, groups and then members get deep
	 * true, so resolution reaches into each group and member, unlike the owners.
	 */
	@Override
	public void copyFromRef(MultiValueMap<String, ApiEntity> entityMap, boolean deep) {
		super.copyFromRef(entityMap, deep);
		if (deep) {
			ApiEntity.copyFromRefs(groups, entityMap, true);
			ApiEntity.copyFromRefs(members, entityMap, true);
			// All three owner fields are resolved here, and only shallowly.
			if (owner != null)
				owner.copyFromRef(entityMap, false);
			if (ownerUser != null)
				ownerUser.copyFromRef(entityMap, false);
			if (ownerContact != null)
				ownerContact.copyFromRef(entityMap, false);
		}
	}
}
