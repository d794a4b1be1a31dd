/*
 * Wraps a response whose data is a list of entities and builds the ref index that copyFromRef and
 * copyFromRefs consume.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ApiGenericEntitiesResponse<E extends ApiEntity>
         extends ApiGenericResponse<List<E>> {

        private static final long serialVersionUID = 1L;


        /**
         * Returns a fresh map on each call, with entries in the order of the data list; an empty
         * or null list gives an empty map.
         */
        public MultiValueMap<String,ApiEntity> refsToEntities() {
                MultiValueMap<String,ApiEntity> refs =
                        new LinkedMultiValueMap<String,ApiEntity>();
                
                refsToEntities(getData(), refs);
                
                return refs;
        }
        
        
        private void refsToEntities(
                Iterable<? extends ApiEntity> entities,
                MultiValueMap<String,ApiEntity> refs) {
        
                if (entities != null)
                        for (ApiEntity entity : entities)
                                if (entity.getRef() != null)
                                        refs.add(entity.getRef(), entity);
        }
}
