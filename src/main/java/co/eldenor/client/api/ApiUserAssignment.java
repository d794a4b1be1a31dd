/*
 * Wraps a single user link as its own link type. collectEntities adds the inherited entries and
 * then the user. copyFromRef runs the superclass copy and refreshes the user from the same map
 * with strict false, only when the flag is true and the user is not null.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiUserAssignment extends ApiEntityLink<ApiUserAssignment> {
    private static final long serialVersionUID = 1L;

    private ApiEntityLink<ApiUser> user;


    public ApiEntityLink<ApiUser> getUser() {
        return user;
    }


    public void setUser(ApiEntityLink<ApiUser> user) {
        this.user = user;
    }
    
    @Override
    public void collectEntities(List<ApiEntity> links) {
        super.collectEntities(links);
        collectEntity(links, user);
    }

    /**
     * The second parameter plays the same role as strict in the sibling classes. Its one condition
     * joins the flag check and the null check.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> context, boolean transferReferences) {
        super.copyFromRef(context, transferReferences);
        if (transferReferences && user != null) {
            user.copyFromRef(context, false);
        }
    }
}
