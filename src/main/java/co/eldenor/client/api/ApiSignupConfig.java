/*
 * Describes a signup configuration: a name, a code, active and auto-approve flags, links to an
 * organization and a unit, a link to the config that replaces it, and lists of groups, managed
 * domains and auditor people. collectEntities adds the inherited entries, then the three single
 * links, then the three lists. copyFromRef runs the superclass copy and, only when strict is true,
 * refreshes the lists and then each non-null single link from the same map, each with strict
 * false.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiSignupConfig extends ApiEntityLink<ApiSignupConfig> {
    private static final long serialVersionUID = 1L;

    private String name;

    private String code;

    private Boolean active;

    /**
     * auto_approve is the JSON key. Being a boxed Boolean, like active, the field is null when the
     * key is missing rather than false.
     */
    @JsonProperty("auto_approve")
    private Boolean autoApprove;

    private ApiEntityLink<ApiOrganization> organization;

    private ApiEntityLink<ApiOrgUnit> unit;

    private List<ApiEntityLink<ApiOrgGroup>> groups;

    /**
     * Links to another config of this same type, under the JSON key replaced_with. It is collected
     * and refreshed like the other single links.
     */
    @JsonProperty("replaced_with")
    private ApiEntityLink<ApiSignupConfig> replacedWith;

    private List<ApiEntityLink<ApiOrgManagedDomain>> domains;

    /**
     * Links to ApiOrgPerson, whose own config field links back to a config. Strict false on the
     * nested refresh keeps that round trip from repeating.
     */
    private List<ApiEntityLink<ApiOrgPerson>> auditors;


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getCode() {
        return code;
    }


    public void setCode(String code) {
        this.code = code;
    }


    public Boolean getActive() {
        return active;
    }


    public void setActive(Boolean active) {
        this.active = active;
    }


    public Boolean getAutoApprove() {
        return autoApprove;
    }


    public void setAutoApprove(Boolean autoApprove) {
        this.autoApprove = autoApprove;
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


    public ApiEntityLink<ApiSignupConfig> getReplacedWith() {
        return replacedWith;
    }


    public void setReplacedWith(ApiEntityLink<ApiSignupConfig> replacedWith) {
        this.replacedWith = replacedWith;
    }


    public List<ApiEntityLink<ApiOrgGroup>> getGroups() {
        return groups;
    }


    public void setGroups(List<ApiEntityLink<ApiOrgGroup>> groups) {
        this.groups = groups;
    }


    public List<ApiEntityLink<ApiOrgPerson>> getAuditors() {
        return auditors;
    }


    public void setAuditors(List<ApiEntityLink<ApiOrgPerson>> auditors) {
        this.auditors = auditors;
    }


    public List<ApiEntityLink<ApiOrgManagedDomain>> getDomains() {
        return domains;
    }


    public void setDomains(List<ApiEntityLink<ApiOrgManagedDomain>> domains) {
        this.domains = domains;
    }
    
    /**
     * The single links organization, unit and replacedWith are handled first, then the lists
     * groups, auditors and domains. This differs from copyFromRef, which handles the lists first.
     */
    @Override
    public void collectEntities(List<ApiEntity> links) {
        super.collectEntities(links);
        collectEntity(links, organization);
        collectEntity(links, unit);
        collectEntity(links, replacedWith);
        collectEntities(links, groups);
        collectEntities(links, auditors);
        collectEntities(links, domains);
    }

    /**
     * The lists are refreshed in the order auditors, groups, domains, before any single link.
     * Every nested call passes false, so no linked object walks its own links.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> linkMap, boolean strict) {
        super.copyFromRef(linkMap, strict);
        if (strict) {
            copyFromRefs(auditors, linkMap, false);
            copyFromRefs(groups, linkMap, false);
            copyFromRefs(domains, linkMap, false);
            if (organization != null) {
                organization.copyFromRef(linkMap, false);
            }
            if (unit != null) {
                unit.copyFromRef(linkMap, false);
            }
            if (replacedWith != null) {
                replacedWith.copyFromRef(linkMap, false);
            }
        }
    }
}
