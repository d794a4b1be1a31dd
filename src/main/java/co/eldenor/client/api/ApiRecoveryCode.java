/*
 * Pairs a code string with a link to the owning user. collectEntities adds the inherited entries
 * and then the owner. copyFromRef runs the superclass copy and refreshes the owner from the same
 * map, with strict false, only when strict is true and the owner is not null.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiRecoveryCode extends ApiEntityLink<ApiRecoveryCode> {
    private static final long serialVersionUID = 1L;

    private ApiEntityLink<ApiUser> owner;

    private String code;


    public ApiEntityLink<ApiUser> getOwner() {
        return owner;
    }


    public void setOwner(ApiEntityLink<ApiUser> owner) {
        this.owner = owner;
    }


    public String getCode() {
        return code;
    }


    public void setCode(String code) {
        this.code = code;
    }
    
    @Override
    public void collectEntities(List<ApiEntity> links) {
        super.collectEntities(links);
        collectEntity(links, owner);
    }

    /**
     * With strict false, only the superclass copy runs and the owner link is left as it is.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> linkMap, boolean strict) {
        super.copyFromRef(linkMap, strict);
        if (strict) {
            if (owner != null) {
                owner.copyFromRef(linkMap, false);
            }
        }
    }
}
