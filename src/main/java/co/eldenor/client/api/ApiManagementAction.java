/*
 * Records an action with a name, a parameter and a status, tied to optional user, client and
 * device links. The overrides collect the action plus its three links and, on a deep ref pass,
 * refresh each link one level deep.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiManagementAction extends ApiEntityLink<ApiManagementAction> {

        private static final long serialVersionUID = 1L;
        
        /**
         * name, parameter and status are free strings; this class enforces no set of allowed
         * values.
         */
        private String name;
        private String parameter;
        private String status;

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
        public void collectEntities(List<ApiEntity> collector) {
                // For an action with all three links set, the collector receives four entries: the
                // action, then user, client and device.
                super.collectEntities(collector);
                
                ApiEntity.collectEntity(collector, user);
                ApiEntity.collectEntity(collector, client);
                ApiEntity.collectEntity(collector, device);
        }
        
        
        @Override
        public void copyFromRef(
                MultiValueMap<String,ApiEntity> refs,
                boolean deep) {
        
                super.copyFromRef(refs, deep);
                
                // Each link is resolved with deep false, so anything the links themselves
                // reference is not touched here.
                if (deep) {
                        ApiEntity ref;
                        
                        if ((ref = this.user) != null)
                                ref.copyFromRef(refs, false);

                        if ((ref = this.client) != null)
                                ref.copyFromRef(refs, false);
                        
                        if ((ref = this.device) != null)
                                ref.copyFromRef(refs, false);
                }
        }
}
