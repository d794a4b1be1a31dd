/*
 * Holds a named group with links to its organization and unit. collectEntities adds the
 * organization and then the unit after the superclass entries. copyFromRef with copy true resolves
 * each non-null link with copy false.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiOrgGroup extends ApiEntityLink<ApiOrgGroup> {
	private static final long serialVersionUID = 1L;
	/**
	 * The JSON key equals the field name, so this annotation leaves the mapping as Jackson's
	 * default would be.
	 */
	@JsonProperty("name")
	private String name;
	private ApiEntityLink<ApiOrganization> organization;
	private ApiEntityLink<ApiOrgUnit> unit;

	public ApiOrgGroup() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		collectEntity(entities, organization);
		collectEntity(entities, unit);
	}

	public void copyFromRef(MultiValueMap<String, ApiEntity> entities, boolean copy) {
		super.copyFromRef(entities, copy);
		// With copy false only the superclass step runs, and both links stay as they were.
		if (copy) {
			if (this.organization != null) {
				this.organization.copyFromRef(entities, false);
			}
			if (this.unit != null) {
				this.unit.copyFromRef(entities, false);
			}
		}
	}
}
