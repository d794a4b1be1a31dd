/*
 * Links a record to a user; collection adds the record and its user link.
 */
package co.eldenor.client.api;

import java.util.List;

public class ApiMappedContact
         extends ApiEntityLink<ApiMappedContact> {

        private static final long serialVersionUID = 1L;
        
        private ApiEntityLink<ApiUser> user;

        public ApiEntityLink<ApiUser> getUser() {
                return user;
        }

        public void setUser(ApiEntityLink<ApiUser> user) {
                this.user = user;
        }
        
        
        @Override
        public void collectEntities(List<ApiEntity> collector) {
                // Ref resolution is inherited unchanged, so a deep pass refreshes only this record
                // and not its user link.
                super.collectEntities(collector);
                
                ApiEntity.collectEntity(collector, user);
        }

}
