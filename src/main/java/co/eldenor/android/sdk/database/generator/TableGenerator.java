/*
 * Emits CREATE TABLE and DROP TABLE statements for every persistent entity accessor registered in
 * the ORM. Creation uses each accessor's own table definition, and dropping builds names from
 * getName.
 */
package co.eldenor.android.sdk.database.generator;

import android.util.Log;

import co.eldenor.android.orm.BaseEntityAccessor;
import co.eldenor.android.orm.PersistentEntityAccessor;
import co.eldenor.android.sdk.dao.EldeNorOrm;

import java.util.List;

public final class TableGenerator implements SqlGenerator {

    private static final String TAG = TableGenerator.class.getName();

    @Override
    public void generateCreateSql(List<String> sql, String dbName) {
        // Table definitions are added verbatim, so a schema alias cannot be applied to them and is
        // only logged.
        if (dbName != null) {
            Log.w(TAG, "Warning, dbAlias argument is ignored");
        }

        for (BaseEntityAccessor cls : EldeNorOrm.getInstance().getAccessorMap().values()) {
            if (cls instanceof PersistentEntityAccessor) {
                PersistentEntityAccessor persistable = (PersistentEntityAccessor) cls;

                sql.add(persistable.getTableDefinition());
            }
        }
    }

    @Override
    public void generateDropSql(List<String> sql, String dbName) {
        // Unlike create, drop honours dbName, so "aux" yields "DROP TABLE IF EXISTS aux.<name>".
        String tableName = "DROP TABLE IF EXISTS " + ((dbName != null) ? dbName + "." : "");

        for (BaseEntityAccessor cls : EldeNorOrm.getInstance().getAccessorMap().values()) {
            if (cls instanceof PersistentEntityAccessor) {
                sql.add(tableName + cls.getName());
            }
        }
    }
}
