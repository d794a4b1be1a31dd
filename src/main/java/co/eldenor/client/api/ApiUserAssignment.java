package co.eldenor.client.api;

import java.util.List;

public class ApiUserAssignment extends ApiEntityLink<ApiUserAssignment> {
    private static final long serialVersionUID = 1L;

    private ApiEntityLink<ApiUser> user;


    public ApiEntityLink<ApiUser> getUser() {
        return user;
    }


    public void setUser(ApiEntityLink<ApiUser> user) {
        this.user = user;
    }
    
    /**
     * Overrides collection but not copyFromRef. The user link is therefore collected, but this
     * class does not resolve it.
     */
    @Override
    public void collectEntities(List<ApiEntity> links) {
        super.collectEntities(links);
        collectEntity(links, user);
    }
}
