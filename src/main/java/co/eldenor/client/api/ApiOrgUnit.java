/*
 * Describes an organization unit: a name, a link to its organization, an optional parent unit of
 * the same type and a list of admin users. collectEntities adds the inherited entries, then the
 * organization, the parent and the admins. copyFromRef runs the superclass copy and, only when
 * strict is true, refreshes the admins list and each non-null single link from the same map with
 * strict false.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiOrgUnit extends ApiEntityLink<ApiOrgUnit> {
    private static final long serialVersionUID = 1L;

    @JsonProperty("name")
    private String name;

    private ApiEntityLink<ApiOrganization> organization;

    /**
     * Links to another ApiOrgUnit, so units can nest. When this parent is refreshed with strict
     * false, the override here does not go on to that parent's own parent.
     */
    private ApiEntityLink<ApiOrgUnit> parent;

    private List<ApiEntityLink<ApiUser>> admins;


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public List<ApiEntityLink<ApiUser>> getAdmins() {
        return admins;
    }


    public void setAdmins(List<ApiEntityLink<ApiUser>> admins) {
        this.admins = admins;
    }


    public ApiEntityLink<ApiOrganization> getOrganization() {
        return organization;
    }


    public void setOrganization(ApiEntityLink<ApiOrganization> organization) {
        this.organization = organization;
    }


    public ApiEntityLink<ApiOrgUnit> getParent() {
        return parent;
    }


    public void setParent(ApiEntityLink<ApiOrgUnit> parent) {
        this.parent = parent;
    }
    
    @Override
    public void collectEntities(List<ApiEntity> links) {
        super.collectEntities(links);
        collectEntity(links, organization);
        collectEntity(links, parent);
        collectEntities(links, admins);
    }

    /**
     * The admins list is refreshed before the single links, and each single link is null-checked
     * first. When strict is false, nothing beyond the superclass copy happens.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> linkMap, boolean strict) {
        super.copyFromRef(linkMap, strict);
        if (strict) {
            copyFromRefs(admins, linkMap, false);
            if (organization != null) {
                organization.copyFromRef(linkMap, false);
            }
            if (parent != null) {
                parent.copyFromRef(linkMap, false);
            }
        }
    }
}
