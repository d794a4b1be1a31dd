/*
 * Adds link state, an unlink flag and linked/unlinked timestamps, on top of an entity. It is both
 * the base of the link record classes and the light reference type used for fields that point at
 * other entities. asEntity turns such a reference into an instance of its full typed class.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class ApiEntityLink<E extends ApiEntity> extends ApiEntity {

        private static final long serialVersionUID = 1L;
           
        @JsonProperty("_unlink")
        private Boolean unlink;
        @JsonProperty("linked_at") @JsonSerialize(using = IsoDateSerializer.class)
        private Date linkedAt;
        @JsonProperty("unlinked_at") @JsonSerialize(using = IsoDateSerializer.class)
        private Date unlinkedAt;
   

        public Boolean getUnlink() {
                return unlink;
        }

        public void setUnlink(Boolean unlink) {
                this.unlink = unlink;
        }
        
        public Date getLinkedAt() {
                return linkedAt;
        }

        public void setLinkedAt(Date linkedAt) {
                this.linkedAt = linkedAt;
        }

        public Date getUnlinkedAt() {
                return unlinkedAt;
        }

        public void setUnlinkedAt(Date unlinkedAt) {
                this.unlinkedAt = unlinkedAt;
        }

        
        /**
         * Copies only the link fields; identity and the created/updated/deleted data are left as
         * they are.
         */
        public void copyLinkInfoData(ApiEntityLink<E> copy) {
                if (copy != null) {
                        linkedAt = copy.linkedAt;
                        unlinkedAt = copy.unlinkedAt;
                        
                        unlink = copy.unlink;
                }       
        }
        
        
        /**
         * Unlike copyRefData, this pairs identity with link info and leaves the entity timestamps
         * and destroy untouched.
         */
        public void copyLinkData(ApiEntityLink<E> copy) {
                copyIdentityData(copy);
                copyLinkInfoData(copy);
        }
        
        
        public E asEntity(Class<E> type) {
        
                // A reference that is already of the requested class is returned as is, not
                // copied.
                if (type.isInstance(this))
                        return type.cast(this);
        
                try {
                        // Requires an accessible no-argument constructor. The new object receives
                        // only id, ref, entity timestamps and destroy; link fields and subclass
                        // fields stay unset.
                        ApiEntity entity = type.newInstance();
                        entity.copyRefData(this);
                        
                        return type.cast(entity);
                }
                catch (IllegalAccessException | InstantiationException e) {
                        // Reflection failures end in null, so callers must check the result.
                        return null;
                }
        }
}
