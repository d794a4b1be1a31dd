/*
 * Adds schema to the base accessor: default initialisation, a table definition and named index
 * definitions.
 */
package co.eldenor.android.orm;

import java.util.Map;

public interface PersistentEntityAccessor extends BaseEntityAccessor {
    public Map<String, Object> initDefaults();
    public String getTableDefinition();
    public Map<String, String> getIndexDefinitions();
}
