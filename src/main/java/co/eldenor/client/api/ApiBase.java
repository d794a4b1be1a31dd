/*
 * Base for the API models. It keeps JSON properties that have no matching field, so they survive a
 * read and write round trip, omits null fields, and renders the object as JSON in toString through
 * one shared ObjectMapper.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class ApiBase implements Serializable {

    private static final long serialVersionUID = 1L;

    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Created lazily with insertion order, so unknown properties are written back in the order
     * they were read.
     */
    private Map<String, JsonNode> extra;

    /**
     * Synchronized so that concurrent first calls share a single map. Later access to the map
     * itself is not synchronized.
     */
    @JsonIgnore
    public synchronized Map<String, JsonNode> getExtra() {
        if (extra == null) {
            extra = new LinkedHashMap<>(1);
        }
        return extra;
    }

    /**
     * Jackson writes these entries as top-level properties next to the declared fields.
     */
    @JsonAnyGetter
    public Map<String, JsonNode> getProperties() {
        return getExtra();
    }

    /**
     * A null node removes the property instead of storing null.
     */
    @JsonAnySetter
    public void setProperty(String name, JsonNode node) {
        if (node == null) {
            getExtra().remove(name);
        } else {
            getExtra().put(name, node);
        }
    }

    /**
     * Falls back to the default Object toString if serialization throws.
     */
    @Override
    public String toString() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (Exception e) {
            return super.toString();
        }
    }

}
