/*
 * Links one user to one group, with admin and removed flags. The overrides add both links after
 * the member in collection and, on a deep pass, refresh each link shallowly from the ref map.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiGroupMember extends ApiEntityLink<ApiGroupMember> {

        private static final long serialVersionUID = 1L;
        
        private ApiEntityLink<ApiGroup> group;
        private ApiEntityLink<ApiUser> user;
        /**
         * These are nullable flags; null means the value was not sent.
         */
        private Boolean admin, removed;

        public ApiEntityLink<ApiGroup> getGroup() {
                return group;
        }

        public void setGroup(ApiEntityLink<ApiGroup> group) {
                this.group = group;
        }

        public ApiEntityLink<ApiUser> getUser() {
                return user;
        }

        public void setUser(ApiEntityLink<ApiUser> user) {
                this.user = user;
        }

        public Boolean getAdmin() {
                return admin;
        }

        public void setAdmin(Boolean admin) {
                this.admin = admin;
        }

        public Boolean getRemoved() {
                return removed;
        }

        public void setRemoved(Boolean removed) {
                this.removed = removed;
        }
        
        
        @Override
        public void collectEntities(List<ApiEntity> collector) {
                // When reached from a group's member list, this runs once per member, so the group
                // link is added once per member alongside the group itself.
                super.collectEntities(collector);
                
                ApiEntity.collectEntity(collector, group);
                ApiEntity.collectEntity(collector, user);
        }
        
        
        @Override
        public void copyFromRef(
                MultiValueMap<String,ApiEntity> refs,
                boolean deep) {
        
                super.copyFromRef(refs, deep);
                
                if (deep) {
                        ApiEntity ref;
                        
                        // Group is resolved before user, but each lookup is independent, so the
                        // order does not change the result.
                        if ((ref = this.group) != null)
                                ref.copyFromRef(refs, false);

                        if ((ref = this.user) != null)
                                ref.copyFromRef(refs, false);
                }
        }
}
