/*
 * Describes a group with a name, a shared flag, a creator link and an embedded member list. It
 * extends collection and ref resolution so that the members and the creator are handled together
 * with the group itself.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiGroup extends ApiEntityLink<ApiGroup> {

        private static final long serialVersionUID = 1L;

        private String name;
        private Boolean shared;
        @JsonProperty("created_by")
        private ApiEntityLink<ApiUser> createdBy;
        
        /**
         * May be null; both collection and resolution skip a null list.
         */
        private List<ApiGroupMember> members;
        
        public String getName() {
                return name;
        }

        public void setName(String name) {
                this.name = name;
        }

        public Boolean getShared() {
                return shared;
        }

        public void setShared(Boolean shared) {
                this.shared = shared;
        }
        
        public List<ApiGroupMember> getMembers() {
                return members;
        }

        public void setMembers(List<ApiGroupMember> members) {
                this.members = members;
        }

        public ApiEntityLink<ApiUser> getCreatedBy() {
                return createdBy;
        }

        public void setCreatedBy(ApiEntityLink<ApiUser> createdBy) {
                this.createdBy = createdBy;
        }
        

        @Override
        public void collectEntities(List<ApiEntity> collector) {
                super.collectEntities(collector);
                
                ApiEntity.collectEntity(collector, createdBy);
                // Each member is walked through its own collectEntities, so its group and user
                // links are added too. The creator link is added alone.
                ApiEntity.collectEntities(collector, members);
        }
        
        
        @Override
        public void copyFromRef(
                MultiValueMap<String,ApiEntity> refs,
                boolean deep) {
        
                super.copyFromRef(refs, deep);
                
                if (deep) {
                        // Members resolve with deep true, which refreshes each member and its
                        // group and user links; the creator is refreshed only one level.
                        ApiEntity.copyFromRefs(members, refs, true);

                        ApiEntity ref;
                        if ((ref = this.createdBy) != null)
                                ref.copyFromRef(refs, false);
                }
        }        
        
}
