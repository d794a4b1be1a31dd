/*
 * Describes a policy statement: a name, a parameter and a status held as plain strings, plus
 * optional links to a user, a client and a device. collectEntities adds the inherited entries and
 * then those three links. copyFromRef runs the superclass copy and, only when strict is true,
 * refreshes each non-null link from the same link map with strict false.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiPolicyStatement extends ApiEntityLink<ApiPolicyStatement> {
    private static final long serialVersionUID = 1L;

    private String name;

    private String parameter;

    private String status;

    /**
     * A statement may carry any mix of user, client and device links. Each one can be null, and
     * copyFromRef checks each one separately.
     */
    private ApiEntityLink<ApiUser> user;

    private ApiEntityLink<ApiClient> client;

    private ApiEntityLink<ApiDevice> device;


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getParameter() {
        return parameter;
    }


    public void setParameter(String parameter) {
        this.parameter = parameter;
    }


    public String getStatus() {
        return status;
    }


    public void setStatus(String status) {
        this.status = status;
    }


    public ApiEntityLink<ApiUser> getUser() {
        return user;
    }


    public void setUser(ApiEntityLink<ApiUser> user) {
        this.user = user;
    }


    public ApiEntityLink<ApiClient> getClient() {
        return client;
    }


    public void setClient(ApiEntityLink<ApiClient> client) {
        this.client = client;
    }


    public ApiEntityLink<ApiDevice> getDevice() {
        return device;
    }


    public void setDevice(ApiEntityLink<ApiDevice> device) {
        this.device = device;
    }
    
    @Override
    public void collectEntities(List<ApiEntity> links) {
        super.collectEntities(links);
        collectEntity(links, user);
        collectEntity(links, client);
        collectEntity(links, device);
    }

    /**
     * The three links are refreshed in the order user, client, device. Each call passes false, so
     * a linked object does not go on to walk its own links.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> linkMap, boolean strict) {
        super.copyFromRef(linkMap, strict);
        if (strict) {
            if (user != null) {
                user.copyFromRef(linkMap, false);
            }
            if (client != null) {
                client.copyFromRef(linkMap, false);
            }
            if (device != null) {
                device.copyFromRef(linkMap, false);
            }
        }
    }
}
