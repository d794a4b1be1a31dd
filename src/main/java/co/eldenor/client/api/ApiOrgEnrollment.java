/*
 * Holds one enrollment that ties an organization, a unit, a person and a user together, with five
 * Boolean flags. collectEntities appends the four links in that order after the superclass
 * entries. copyFromRef with copy true resolves the same four links with copy false, so each stops
 * at its own superclass step.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiOrgEnrollment extends ApiEntityLink<ApiOrgEnrollment> {
	private static final long serialVersionUID = 1L;
	private ApiEntityLink<ApiOrganization> organization;
	private ApiEntityLink<ApiOrgUnit> unit;
	private ApiEntityLink<ApiOrgPerson> person;
	private ApiEntityLink<ApiUser> user;
	/**
	 * Each flag is a Boolean wrapper, so any of them may be null; a null flag is distinct from
	 * false, and unboxing it throws NullPointerException.
	 */
	private Boolean admin;
	private Boolean auditor;
	private Boolean exclusive;
	private Boolean accepted;
	private Boolean approved;

	public ApiOrgEnrollment() {
	}

	public ApiEntityLink<ApiOrganization> getOrganization() {
		return organization;
	}

	public void setOrganization(ApiEntityLink<ApiOrganization> organization) {
		this.organization = organization;
	}

	public ApiEntityLink<ApiOrgUnit> getUnit() {
		return unit;
	}

	public void setUnit(ApiEntityLink<ApiOrgUnit> unit) {
		this.unit = unit;
	}

	public ApiEntityLink<ApiOrgPerson> getPerson() {
		return person;
	}

	public void setPerson(ApiEntityLink<ApiOrgPerson> person) {
		this.person = person;
	}

	public ApiEntityLink<ApiUser> getUser() {
		return user;
	}

	public void setUser(ApiEntityLink<ApiUser> user) {
		this.user = user;
	}

	public Boolean getAdmin() {
		return admin;
	}

	public void setAdmin(Boolean admin) {
		this.admin = admin;
	}

	public Boolean getAuditor() {
		return auditor;
	}

	public void setAuditor(Boolean auditor) {
		this.auditor = auditor;
	}

	public Boolean getExclusive() {
		return exclusive;
	}

	public void setExclusive(Boolean exclusive) {
		this.exclusive = exclusive;
	}

	public Boolean getAccepted() {
		return accepted;
	}

	public void setAccepted(Boolean accepted) {
		this.accepted = accepted;
	}

	public Boolean getApproved() {
		return approved;
	}

	public void setApproved(Boolean approved) {
		this.approved = approved;
	}

	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		collectEntity(entities, organization);
		collectEntity(entities, unit);
		collectEntity(entities, person);
		collectEntity(entities, user);
	}

	public void copyFromRef(MultiValueMap<String, ApiEntity> entities, boolean copy) {
		super.copyFromRef(entities, copy);
		// Each link is checked for null on its own. Example: an enrollment with only a user and an
		// organization set still resolves those two and skips the unit and the person.
		if (copy) {
			if (this.organization != null) {
				this.organization.copyFromRef(entities, false);
			}
			if (this.unit != null) {
				this.unit.copyFromRef(entities, false);
			}
			if (this.person != null) {
				this.person.copyFromRef(entities, false);
			}
			if (this.user != null) {
				this.user.copyFromRef(entities, false);
			}
		}
	}
}
