/*
 * Describes an organization as a name plus a list of admin user links. collectEntities adds the
 * inherited entries and then the admins. copyFromRef runs the superclass copy and, only when
 * strict is true, refreshes the admins from the same link map with strict false.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiOrganization extends ApiEntityLink<ApiOrganization> {
    private static final long serialVersionUID = 1L;

    @JsonProperty("name")
    private String name;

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
    
    @Override
    public void collectEntities(List<ApiEntity> links) {
        super.collectEntities(links);
        collectEntities(links, admins);
    }

    /**
     * Passing false stops any admin that is an instance of these classes from walking its own
     * links in turn.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> linkMap, boolean strict) {
        super.copyFromRef(linkMap, strict);
        if (strict) {
            copyFromRefs(admins, linkMap, false);
        }
    }
}
