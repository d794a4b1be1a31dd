/*
 * Holds one domain string tied to an organization, with an approval flag. collectEntities adds the
 * organization link after the superclass entries. copyFromRef with copy true resolves that link
 * with copy false when it is set.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiOrgManagedDomain extends ApiEntityLink<ApiOrgManagedDomain> {
	private static final long serialVersionUID = 1L;
	private String domain;
	/**
	 * Boolean wrapper, so approval may be null as well as true or false.
	 */
	private Boolean approved;
	private ApiEntityLink<ApiOrganization> organization;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Boolean getApproved() {
		return approved;
	}

	public void setApproved(Boolean approved) {
		this.approved = approved;
	}

	public ApiEntityLink<ApiOrganization> getOrganization() {
		return organization;
	}

	public void setOrganization(ApiEntityLink<ApiOrganization> organization) {
		this.organization = organization;
	}

	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		collectEntity(entities, organization);
	}

	public void copyFromRef(MultiValueMap<String, ApiEntity> entities, boolean copy) {
		super.copyFromRef(entities, copy);
		if (copy) {
			if (this.organization != null) {
				this.organization.copyFromRef(entities, false);
			}
		}
	}
}
