/*
 * Models the link between a conversation and a group as an entity that is itself a link, with
 * identity and link timestamps. Both of its references are light links. It extends entity
 * collection and ref resolution so that both links are gathered and refreshed along with the
 * record itself.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiConversationGroup
            extends ApiEntityLink<ApiConversationGroup> {
                
        private static final long serialVersionUID = 1L;

        /**
         * This is a nullable wrapper, so a value absent from the JSON leaves it null rather than
         * false.
         */
        private Boolean removed;
        private ApiEntityLink<ApiConversation> conversation;
        private ApiEntityLink<ApiGroup> group;

        public ApiEntityLink<ApiConversation> getConversation() {
                return conversation;
        }

        public void setConversation(ApiEntityLink<ApiConversation> conversation) {
                this.conversation = conversation;
        }

        public ApiEntityLink<ApiGroup> getGroup() {
                return group;
        }

        public void setGroup(ApiEntityLink<ApiGroup> group) {
                this.group = group;
        }

        public void setRemoved(Boolean removed) {
                this.removed = removed;
        }

        public Boolean getRemoved() {
                return removed;
        }
        
        
        
        @Override
        public void collectEntities(List<ApiEntity> collector) {
                // Adds this record first, then each non-null link; the links' own children are not
                // walked.
                super.collectEntities(collector);
                
                ApiEntity.collectEntity(collector, conversation);
                ApiEntity.collectEntity(collector, group);
        }
        
        
        @Override
        public void copyFromRef(
                MultiValueMap<String,ApiEntity> refs,
                boolean deep) {
        
                super.copyFromRef(refs, deep);
                
                // A shallow pass resolves only this record's ref. A deep pass also refreshes each
                // linked entity, but passes deep as false so resolution stops one level down.
                if (deep) {
                        ApiEntity ref;
                        
                        if ((ref = this.group) != null)
                                ref.copyFromRef(refs, false);

                        if ((ref = this.conversation) != null)
                                ref.copyFromRef(refs, false);
                }
        }
        
}
