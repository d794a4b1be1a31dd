/*
 * Represents one participant of a conversation, with per-member flags and an address. It links to
 * the conversation and, optionally, to a user and a contact. Like the other link types, it
 * overrides entity collection to add its three links next to itself. It also overrides ref
 * resolution to refresh those links from a map of returned entities keyed by ref.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiConversationMember
         extends ApiEntityLink<ApiConversationMember> {

        private static final long serialVersionUID = 1L;

        /**
         * Each flag is a Boolean object, so null means the value was not given and must be checked
         * before unboxing.
         */
        private Boolean moderator, muted, hidden, removed;
        /**
         * Kept as free text; nothing here checks its format.
         */
        private String address;
        private ApiEntityLink<ApiConversation> conversation;
        /**
         * The user and contact links are read and written separately here, and either may be null.
         */
        private ApiEntityLink<ApiUser> user;
        private ApiEntityLink<ApiContact> contact;

        public ApiEntityLink<ApiConversation> getConversation() {
                return conversation;
        }

        public void setConversation(ApiEntityLink<ApiConversation> conversation) {
                this.conversation = conversation;
        }

        public ApiEntityLink<ApiUser> getUser() {
                return user;
        }

        public void setUser(ApiEntityLink<ApiUser> user) {
                this.user = user;
        }

        public ApiEntityLink<ApiContact> getContact() {
                return contact;
        }

        public void setContact(ApiEntityLink<ApiContact> contact) {
                this.contact = contact;
        }

        public String getAddress() {
                return address;
        }

        public void setAddress(String address) {
                this.address = address;
        }

        public Boolean getMuted() {
                return muted;
        }

        public void setMuted(Boolean muted) {
                this.muted = muted;
        }

        public Boolean getHidden() {
                return hidden;
        }

        public void setHidden(Boolean hidden) {
                this.hidden = hidden;
        }

        public Boolean getRemoved() {
                return removed;
        }

        public void setRemoved(Boolean removed) {
                this.removed = removed;
        }
        
        
        public Boolean getModerator() {
                return moderator;
        }

        public void setModerator(Boolean moderator) {
                this.moderator = moderator;
        }
        
        
        @Override
        public void collectEntities(List<ApiEntity> collector) {
                // Output order is this member, then conversation, user and contact, skipping
                // nulls. A member with all three links set adds four entries.
                super.collectEntities(collector);
                
                ApiEntity.collectEntity(collector, conversation);
                ApiEntity.collectEntity(collector, user);
                ApiEntity.collectEntity(collector, contact);
        }        
        
        
        @Override
        public void copyFromRef(
                MultiValueMap<String,ApiEntity> refs,
                boolean deep) {
        
                super.copyFromRef(refs, deep);
        
                // With deep true, each non-null link looks up its own ref in refs and takes the
                // matching entity's id, ref, timestamps and destroy flag. Links are called with
                // deep false, so resolution stops there.
                if (deep) {
                        ApiEntity ref;
                        
                        if ((ref = this.conversation) != null)
                                ref.copyFromRef(refs, false);

                        if ((ref = this.user) != null)
                                ref.copyFromRef(refs, false);
                        
                        if ((ref = this.contact) != null)
                                ref.copyFromRef(refs, false);
                }
        }
}
