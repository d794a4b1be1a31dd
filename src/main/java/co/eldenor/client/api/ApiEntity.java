/*
 * Base for every API record: an id, a client-side ref, a destroy marker, and
 * created/updated/deleted timestamps written through IsoDateSerializer. Entities are gathered into
 * a flat list through collectEntities, which subclasses extend to append their linked records.
 * copyFromRef matches an entity's ref against a map of returned entities and copies identity and
 * info data back. This lets a locally built object take the id of its returned counterpart.
 * Subclasses override copyFromRef to pass deep resolution on to their links.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiEntity extends ApiBase {

        private static final long serialVersionUID = 1L;
        
        /**
         * Serialized as "_id"; copyIdentityData overwrites it from the matching returned entity.
         */
        @JsonProperty("_id")
        private String id;
        /**
         * This is the lookup key for copyFromRef; an entity whose ref is null is never resolved.
         */
        @JsonProperty("_ref")
        private String ref;
        @JsonProperty("_destroy")
        private Boolean destroy;
        @JsonProperty("created_at") @JsonSerialize(using = IsoDateSerializer.class)
        private Date createdAt;
        @JsonProperty("updated_at") @JsonSerialize(using = IsoDateSerializer.class)
        private Date updatedAt;
        @JsonProperty("deleted_at") @JsonSerialize(using = IsoDateSerializer.class)
        private Date deletedAt;
        
        
        public String getId() {
                return id;
        }

        public void setId(String id) {
                this.id = id;
        }

        public String getRef() {
                return ref;
        }

        public void setRef(String ref) {
                this.ref = ref;
        }

        public Boolean getDestroy() {
                return destroy;
        }

        public void setDestroy(Boolean destroy) {
                this.destroy = destroy;
        }

        public Date getCreatedAt() {
                return createdAt;
        }

        public void setCreatedAt(Date createdAt) {
                this.createdAt = createdAt;
        }

        public Date getUpdatedAt() {
                return updatedAt;
        }

        public void setUpdatedAt(Date updatedAt) {
                this.updatedAt = updatedAt;
        }
        
        public Date getDeletedAt() {
                return deletedAt;
        }

        public void setDeletedAt(Date deletedAt) {
                this.deletedAt = deletedAt;
        }

        
        /** Collect entity and any child entities */
        public void collectEntities(List<ApiEntity> collector) {
                // The base case adds only this object. Subclasses call super first, so the parent
                // lands before its links.
                collector.add(this);
        }

        /** Collect entity if not null */
        public static void collectEntity(
                List<ApiEntity> collector,
                ApiEntity entity) {
        
                if (entity != null)
                        collector.add(entity);
        }
        
        /** Collect entities from a collection */
        public static void collectEntities(
                List<ApiEntity> collector,
                Iterable<? extends ApiEntity> entities) {
                
                // A null collection and null elements are skipped. Each element runs its own
                // override, so its links are gathered too.
                if (entities != null)
                        for (ApiEntity entity : entities)
                                if (entity != null)
                                        entity.collectEntities(collector);
        }
        
        
        /** Copy identity and value data from values in refs */
        public void copyFromRef(
                MultiValueMap<String,ApiEntity> refs,
                boolean deep) {
        
                // getFirst picks the first entity stored under this ref; if there is none it
                // yields null, and copyRefData then does nothing. For example, ref "a" with refs
                // {"a": [x, y]} copies from x only. The deep flag is not read at this level;
                // subclass overrides read it.
                if (ref != null && refs != null)
                        copyRefData(refs.getFirst(ref));
        }
        
        
        public void copyIdentityData(ApiEntity copy) {
                if (copy != null) {
                        // Both fields are overwritten, even with null when copy holds null.
                        id = copy.id;
                        ref = copy.ref;
                }
        }
        
        
        public void copyInfoData(ApiEntity copy) {
                if (copy != null) {
                        createdAt = copy.createdAt;
                        updatedAt = copy.updatedAt;
                        deletedAt = copy.deletedAt;
                        
                        // destroy travels with the info data, so copyRefData carries it over as
                        // well.
                        destroy = copy.destroy;
                }       
        }
        
        
        public void copyRefData(ApiEntity copy) {
                copyIdentityData(copy);
                copyInfoData(copy);
        }
        
        
        /** Copies entity values from object with matching refs */
        public static void copyFromRefs(
                Iterable<? extends ApiEntity> entities,
                MultiValueMap<String,ApiEntity> refs,
                boolean deep) {
                
                // Does nothing if either argument is null; each entity resolves with the same deep
                // flag.
                if (entities != null && refs != null)
                        for (ApiEntity entity : entities)
                                entity.copyFromRef(refs, deep);
        }
}
