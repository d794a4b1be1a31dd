/*
 * Holds an organization member record: a name, contact details, approval and auditor flags, and
 * links to the member's organization, unit, signup config, user account, groups and audit
 * assignments. collectEntities runs the inherited collection and then passes all six link fields
 * to the inherited helpers. copyFromRef lets the superclass copy from the link map first. Only
 * when strict is true does it then ask each linked object to copy from the same map, always with
 * strict set to false.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiOrgPerson extends ApiEntityLink<ApiOrgPerson> {
    private static final long serialVersionUID = 1L;

    @JsonProperty("name")
    private String name;

    private ApiEntityLink<ApiOrganization> organization;

    private ApiEntityLink<ApiOrgUnit> unit;

    private String email;

    @JsonProperty("first_name")
    private String firstName;

    @JsonProperty("last_name")
    private String lastName;

    @JsonProperty("mobile_phone")
    private String mobilePhone;

    @JsonProperty("config")
    private ApiEntityLink<ApiSignupConfig> config;

    /**
     * Boxed Boolean, so when the key is missing from the JSON the field stays null rather than
     * false. The same holds for approved.
     */
    @JsonProperty("auditor")
    private Boolean auditor;

    @JsonProperty("groups")
    private List<ApiEntityLink<ApiOrgGroup>> groups;

    /**
     * The entries are ApiOrgAuditAssignment objects themselves rather than links that wrap them.
     * They still go through the same collect and copy helpers as the groups list.
     */
    @JsonProperty("audited_by")
    private List<ApiOrgAuditAssignment> auditedBy;

    private ApiEntityLink<ApiUser> user;

    private Boolean approved;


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


    public String getEmail() {
        return email;
    }


    public void setEmail(String email) {
        this.email = email;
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


    public String getMobilePhone() {
        return mobilePhone;
    }


    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }


    public ApiEntityLink<ApiSignupConfig> getConfig() {
        return config;
    }


    public void setConfig(ApiEntityLink<ApiSignupConfig> config) {
        this.config = config;
    }


    public Boolean getAuditor() {
        return auditor;
    }


    public void setAuditor(Boolean auditor) {
        this.auditor = auditor;
    }


    public List<ApiEntityLink<ApiOrgGroup>> getGroups() {
        return groups;
    }


    public void setGroups(List<ApiEntityLink<ApiOrgGroup>> groups) {
        this.groups = groups;
    }


    public List<ApiOrgAuditAssignment> getAuditedBy() {
        return auditedBy;
    }


    public void setAuditedBy(List<ApiOrgAuditAssignment> auditedBy) {
        this.auditedBy = auditedBy;
    }


    public ApiEntityLink<ApiUser> getUser() {
        return user;
    }


    public void setUser(ApiEntityLink<ApiUser> user) {
        this.user = user;
    }


    public Boolean getApproved() {
        return approved;
    }


    public void setApproved(Boolean approved) {
        this.approved = approved;
    }
    
    /**
     * The inherited entries come first, then organization, unit, config and user, then the groups
     * and audit lists. The helpers are called in that fixed order.
     */
    @Override
    public void collectEntities(List<ApiEntity> links) {
        super.collectEntities(links);
        collectEntity(links, organization);
        collectEntity(links, unit);
        collectEntity(links, config);
        collectEntity(links, user);
        collectEntities(links, groups);
        collectEntities(links, auditedBy);
    }

    /**
     * The nested calls pass false, and every override shown here only descends into its own links
     * when its flag is true. So a linked object of one of these classes refreshes only itself and
     * does not walk further. That keeps the walk one level deep even where links point back, for
     * example a config whose auditors list this person. Single links are null-checked before the
     * call. With strict false, only the superclass copy runs.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> linkMap, boolean strict) {
        super.copyFromRef(linkMap, strict);
        if (strict) {
            copyFromRefs(auditedBy, linkMap, false);
            copyFromRefs(groups, linkMap, false);
            if (organization != null) {
                organization.copyFromRef(linkMap, false);
            }
            if (unit != null) {
                unit.copyFromRef(linkMap, false);
            }
            if (config != null) {
                config.copyFromRef(linkMap, false);
            }
            if (user != null) {
                user.copyFromRef(linkMap, false);
            }
        }
    }
}
