/*
 * Produces CREATE INDEX and DROP INDEX statements for every persistent entity registered in the
 * ORM accessor map. Each accessor supplies a map from index name to full CREATE statement.
 * Statements are appended in the map's iteration order.
 */
package co.eldenor.android.sdk.database.generator;

import co.eldenor.android.orm.BaseEntityAccessor;
import co.eldenor.android.orm.PersistentEntityAccessor;
import co.eldenor.android.sdk.dao.EldeNorOrm;

import java.util.List;
import java.util.Map;

public class IndexGenerator implements SqlGenerator {

    @Override
    public void generateCreateSql(List<String> sql, String dbName) {
        for (BaseEntityAccessor cls : EldeNorOrm.getInstance().getAccessorMap().values()) {
            // Accessors that are not PersistentEntityAccessor have no index definitions and are
            // skipped.
            if (cls instanceof PersistentEntityAccessor) {
                PersistentEntityAccessor persistable = (PersistentEntityAccessor) cls;

                generateCreateIndexSql(sql,
                                       dbName,
                                       persistable.getIndexDefinitions());
            }
        }
    }

    @Override
    public void generateDropSql(List<String> sql, String dbName) {
        for (BaseEntityAccessor cls : EldeNorOrm.getInstance().getAccessorMap().values()) {
            if (cls instanceof PersistentEntityAccessor) {
                PersistentEntityAccessor persistable = (PersistentEntityAccessor) cls;

                generateDropIndexSql(sql,
                                     dbName,
                                     persistable.getIndexDefinitions());
            }
        }
    }

    public void generateCreateIndexSql(List<String> sql, String dbName, Map<String, String> indexDefinitions) {
        for (String indexName : indexDefinitions.keySet()) {
            String indexDefinition = indexDefinitions.get(indexName);

            // The schema name is spliced in before the first occurrence of the index name, so
            // "CREATE INDEX idx_a ON t(a)" with dbName aux becomes "CREATE INDEX aux.idx_a ON
            // t(a)". replaceFirst treats indexName as a regular expression.
            if (dbName != null) {
                indexDefinition = indexDefinition.replaceFirst(indexName, dbName + "." + indexName);
            }

            sql.add(indexDefinition);
        }
    }

    private void generateDropIndexSql(List<String> sql, String dbName, Map<String, String> indexDefinitions) {
        // Each map key becomes "DROP INDEX IF EXISTS [db.]name". Only the keys are used here, not
        // the definitions.
        String indexName = "DROP INDEX IF EXISTS " + ((dbName == null) ? "" : dbName + ".");

        for (String name : indexDefinitions.keySet()) {
            sql.add(indexName + name);
        }
    }
}
