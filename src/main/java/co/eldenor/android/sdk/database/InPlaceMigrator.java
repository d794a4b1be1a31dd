/*
 * Rebuilds each table in the given set inside the same database: it creates a "_tmp" copy from the
 * entity's current table definition, copies the rows across, drops the old table and renames the
 * copy into place. Index definitions are then recreated, and a progress event is posted after each
 * table.
 */
package co.eldenor.android.sdk.database;

import android.text.TextUtils;
import android.util.Log;

import co.eldenor.android.orm.PersistentEntityAccessor;
import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.DbUpgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class performs an in-place migration of the tables of an existing
 * database by recreating each target table and copying its rows over.
 */
public class InPlaceMigrator extends BaseMigrator {

    private static final String TAG = InPlaceMigrator.class.getName();

    private final EldeNorMessengerDbHelper mHelper;
    private final Set<PersistentEntityAccessor> mMigrateTargets;

    public InPlaceMigrator(EldeNorMessengerDbHelper mHelper, Set<PersistentEntityAccessor> mMigrateTargets) {
        this.mHelper = mHelper;
        this.mMigrateTargets = mMigrateTargets;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public EldeNorMessengerDbHelper migrate(SQLiteDatabase existingDb) {
        int i = 0;
        // Tables are rebuilt in the set's iteration order, and i is each one's position in the
        // progress events.
        for (PersistentEntityAccessor mTarget : mMigrateTargets) {
            performTableMigration(existingDb, mTarget, i++, mMigrateTargets.size());
        }
        return mHelper;
    }

    private <E extends PersistentEntityAccessor> void performTableMigration(SQLiteDatabase mDb, E accessor, int index, int size) {
        List<String> sql = new ArrayList<>();
        generateMigrateTableSql(sql, accessor, null);
        Log.d(TAG, "Performing migration of table: " + accessor.getName());
        mHelper.updateInTransaction(mDb, sql);
        SdkContext.getEventBus().post(new DbUpgrade(mHelper.getUserId(), index, size));
    }

    private <E extends PersistentEntityAccessor> void generateMigrateTableSql(List<String> sql, E accessor, String whereClause) {
        String tableName = accessor.getName();
        String tempTableName = tableName + "_tmp";
        String projectedCols = TextUtils.join(",", (String[]) accessor.initProjections().get(ProjectionKind.FULL));
        // replaceFirst treats the table name as a regex and renames only its first match, e.g.
        // "CREATE TABLE users (…)" becomes "CREATE TABLE users_tmp (…)".
        String createSql = accessor.getTableDefinition().replaceFirst(tableName, tempTableName);
        String defaultSql = "INSERT INTO " + tableName + " DEFAULT VALUES";
        String copySql = "INSERT INTO " + tempTableName + " SELECT " + projectedCols + " FROM " + tableName;

        if(whereClause != null) {
            copySql += (" WHERE " + whereClause);
        }
        // The row added by DEFAULT VALUES is copied too. With rowid assignment it normally has the
        // largest _id, which this DELETE removes from the temp table.
        String deleteSql = "DELETE FROM " + tempTableName + " WHERE _id = (SELECT MAX(_id) FROM " + tempTableName + ")";
        String dropSql = "DROP TABLE " + tableName;
        String alterSql = "ALTER TABLE " + tempTableName + " RENAME TO " + tableName;
        // Dropping the old table also drops its indexes, so they are recreated on the renamed
        // table last.
        Collection<String> indexSql = accessor.getIndexDefinitions().values();
        sql.add(createSql);
        sql.add(defaultSql);
        sql.add(copySql);
        sql.add(deleteSql);
        sql.add(dropSql);
        sql.add(alterSql);
        sql.addAll(indexSql);
    }
}
