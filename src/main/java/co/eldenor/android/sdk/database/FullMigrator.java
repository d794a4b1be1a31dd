/*
 * Copies the entity tables of a user's encrypted database into a newly created database for the
 * next incarnation, then makes that copy the active database and deletes the old file. migrate
 * creates the new file and ATTACHes it to the open source connection as "target". It then runs an
 * INSERT…SELECT for each table, filtered when migrating from checkpoint 1, with triggers and
 * indexes dropped around the copy. Finally it rewrites the entity refs inside stored transaction
 * change sets so they carry the new incarnation. If attaching, copying or saving the new
 * incarnation fails, the new file is deleted and a RuntimeException is thrown, so the old file
 * stays the active one.
 */
package co.eldenor.android.sdk.database;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import co.eldenor.android.orm.PersistentEntityAccessor;
import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.DbUpgrade;
import co.eldenor.android.sdk.model.local.TransactionModel;
import co.eldenor.android.sdk.prefs.SqlCipherPrefs;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiSyncChangeSet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class performs a full migration of an existing database into a new
 * database incarnation, copying the table contents (optionally filtered) into
 * an attached target database. It assumes that the existing database may have
 * important pieces of information that will still be needed after the migration
 * takes place.
 */
public class FullMigrator extends BaseMigrator {

    private static final String TAG = FullMigrator.class.getName();

    /**
     * Checkpoint value added when there is an overhaul to migrations. This is the first:
     * <p>{@value #MIGRATION_CHECKPOINT_1} - Implemented removal of unnecessary table entries during migration</p>
     */
    protected static final long MIGRATION_CHECKPOINT_1 = 1;

    private final EldeNorMessengerDbHelper mHelper;
    /**
     * Checkpoint the stored database needs migrating from; only MIGRATION_CHECKPOINT_1 adds row
     * filters, and any other value copies every row.
     */
    private final long mNeedsMigrationFrom;

    public FullMigrator(EldeNorMessengerDbHelper mHelper, long needsMigrationFrom) {
        this.mHelper = mHelper;
        this.mNeedsMigrationFrom = needsMigrationFrom;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public EldeNorMessengerDbHelper migrate(SQLiteDatabase existingDb) {

        // migrate from db1 to db2
        // 1 attach the new database
        // 2 migrate the data
        // 3 switch to the new incarnation
        // 4 delete db1
        if (existingDb.inTransaction()) {
            // SQLite refuses ATTACH and DETACH inside an open transaction, so the check fails
            // early with a clear message.
            throw new IllegalStateException("Database cannot be migrated during a transaction");
        }

        // The new incarnation is the current one plus one, e.g. a stored "3" gives 4; a
        // non-numeric value throws NumberFormatException before any file is created.
        long incarnation = Long.parseLong(mHelper.getIncarnation()) + 1;
        // The new file must exist before it is attached, and its path is reused for cleanup on
        // every failure branch.
        String dbFileName = createMigrationDb(incarnation);
        try {
            attach(existingDb, dbFileName, "target", mHelper.getPassword());
        } catch(Exception e) {
            // The freshly created target is removed so a failed attach leaves no partial file
            // behind.
            deleteDatabase(dbFileName);
            throwMigrationException("Failed to attach migration database", e);
        }
        try {
            doMigration(existingDb, "target", mNeedsMigrationFrom, incarnation);
        } catch(Exception e) {
            // Detaching first releases the target before its file is deleted.
            detach(existingDb, "target");
            deleteDatabase(dbFileName);
            throwMigrationException("Failed to migrate database content", e);
        }

        detach(existingDb, "target");
        // After detaching, a fresh helper is opened directly on the migrated file; this is the
        // instance that is returned.
        EldeNorMessengerDbHelper mH = EldeNorMessengerDbHelper.initInstance(
                mHelper.getUserId(), mHelper.getPassword(), incarnation, true);
        // The new incarnation must be saved before the new helper is registered, so a failure here
        // still leaves the old database active.
        if(!SqlCipherPrefs.getInstance().setIncarnation(mHelper.getUserId(), incarnation)) {
            Log.e(TAG, "Failed to update db incarnation -- cannot proceed with migration");
            deleteDatabase(dbFileName);
            throwMigrationException("Failed to migrate database content", new RuntimeException("Failed to update incarnation"));
        }
        EldeNorMessengerDbHelper.saveInstance(mHelper.getUserId(), mH);
        // Resetting the pending checkpoint to -1 is not fatal on failure, because the old file is
        // about to be removed.
        if(!SqlCipherPrefs.getInstance().setNeedsMigrationFrom(mHelper.getUserId(), -1L)) {
            Log.w(TAG, "Failed to save needsMigrationFrom pref for migrated db we're about to delete... it's probably ok");
        }
        Log.d(TAG, "Closing and deleting migrated database...");
        // The old helper is closed before its file is deleted, and only after the new instance has
        // been saved.
        mHelper.close();
        deleteDatabase(mHelper.getFileName());
        Log.i(TAG, "Database migration completed successfully");
        return mH;
    }

    private String createMigrationDb(long incarnation) {
        EldeNorMessengerDbHelper mH = EldeNorMessengerDbHelper.initInstance(
                mHelper.getUserId(), mHelper.getPassword(), incarnation, true);
        // Opening a writable database is what makes the helper create the file on disk; the helper
        // is closed at once so the file can be attached.
        String dbFileName = mH.getWritableDatabase().getPath();  // Triggers the migration DB creation
        mH.close();
        return dbFileName;
    }

    private void attach(SQLiteDatabase mDb, String dbName, String alias, String password) {
        // SQLCipher applies cipher_default_page_size to databases attached afterwards. User "base"
        // gets 1024-byte pages and every other user gets 4096.
        mDb.rawExecSQL("PRAGMA cipher_default_page_size = "
                + ("base".equals(mHelper.getUserId()) ? "1024" : "4096"));
        // Single quotes are doubled so the values stay inside their SQL string literals
        mDb.rawExecSQL("ATTACH DATABASE '" + dbName.replace("'", "''") + "' AS " + alias
                + " KEY '" + password.replace("'", "''") + "'");
    }

    private void detach(SQLiteDatabase mDb, String alias) {
        mDb.rawExecSQL("DETACH DATABASE " + alias);
    }

    private void doMigration(SQLiteDatabase source, String alias, long needsMigrationFrom, long incarnation) {
        Map<String, String> filters = getMigrationFilters(needsMigrationFrom);
        // Indexes and triggers come off the target before the bulk copy, so copied rows fire no
        // triggers and update no indexes row by row. Both are rebuilt once every table is filled.
        mHelper.dropAllIndexes(source, alias);
        mHelper.dropAllTriggers(source, alias);
        migrateTables(source, alias, filters);
        mHelper.createAllTriggers(source, alias);
        mHelper.createAllIndexes(source, alias);
        // Refs are rewritten only after the copy, and only in the target's transactions table.
        migrateTransactionRefs(source, alias, incarnation);
    }

    /**
     * This always throws, so code after a call to it never runs; the cause is logged but not
     * attached to the thrown exception.
     */
    private void throwMigrationException(String reason, Exception e) {
        reason = "Migration failed - " + reason;
        Log.e(TAG, reason, e);
        throw new RuntimeException(reason);
    }

    private void deleteDatabase(String dbName) {
        if(mHelper.getContext().deleteDatabase(dbName)) {
            Log.d(TAG, "Deleted database file: " + dbName);
        } else {
            Log.w(TAG, "Failed to delete database file: " + dbName);
        }
    }

    // Table Migrations...

    @SuppressWarnings("unchecked")
    private void migrateTables(SQLiteDatabase mDb, String alias, Map<String, String> filters) {
        Log.i(TAG, "Performing database schema migration with filters...");
        // i is each table's position in the progress events and j is the total sent with them.
        int i = 0, j = 20;
        migrateTable(mDb, alias, EldeNorOrm.auditorModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.clientModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.contactModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.contactPhoneModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.contactEmailModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.conversationModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.conversationGroupModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.conversationMemberModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.deviceModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.groupModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.groupMemberModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.keyModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.messageModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.messageAttachmentModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.messageCipherModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.messageRecipientModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.userModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.tagModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.environmentModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.registrationModelAccess(), filters, i++, j);
        migrateTable(mDb, alias, EldeNorOrm.transactionModelAccess(), filters, i++, j);
        Log.i(TAG, "Database schema migration with filters complete");
    }

    private <E extends PersistentEntityAccessor> void migrateTable(SQLiteDatabase mDb, String alias,
            E accessor, Map<String, String> filters, int index, int size) {

        List<String> sql = new ArrayList<>();
        // A table with no entry in the filter map, or a null map, is copied without a WHERE
        // clause.
        generateMigrateTableSql(sql, alias, accessor, filters == null
                ? null : filters.get(accessor.getName()));
        Log.d(TAG, "Performing migration of table: " + accessor.getName());
        // Each table's INSERT is handed to updateInTransaction as its own list, and a progress
        // event follows for that table.
        mHelper.updateInTransaction(mDb, sql);
        SdkContext.getEventBus().post(new DbUpgrade(mHelper.getUserId(), index, size));
    }

    // Transactions

    private void migrateTransactionRefs(SQLiteDatabase source, String alias, long incarnation ) {
        ObjectMapper objectMapper = new ObjectMapper();
        List<TransactionModel> txns = getAllTransactions(source, alias, objectMapper);
        if(CollectionUtils.isNotEmpty(txns)) {
            Log.d(TAG, "Migrating refs for " + txns.size() + " transaction(s)");
            for(TransactionModel txnModel : txns) {
                updateTransactionRefs(txnModel, incarnation);
                saveTransaction(source, alias, txnModel, objectMapper);
            }
            Log.d(TAG, "Finished migration transaction refs");
        }
    }

    private <E extends PersistentEntityAccessor> void generateMigrateTableSql(List<String> sql,
            String alias, E accessor, String filter) {

        String tableName = accessor.getName();
        String qualifiedTableName = alias + "." + tableName;
        // The FULL projection gives the column list in entity order. For example, columns _id and
        // name with a filter give "INSERT INTO target.users SELECT _id,name FROM users WHERE …".
        // This relies on the target table having those columns in that order.
        String projectedCols = TextUtils.join(",", (String[]) accessor.initProjections().get(ProjectionKind.FULL));
        String copySql = "INSERT INTO " + qualifiedTableName + " SELECT " + projectedCols + " FROM " + tableName;

        if(filter != null) {
            copySql += (" WHERE " + filter);
        }

        sql.add(copySql);
    }

    private Map<String, String> getMigrationFilters(long needsMigrationFrom) {
        Map<String, String> filters = new HashMap<>();
        // Only checkpoint 1 has filters, so any other value returns an empty map and every table
        // is copied whole.
        if(needsMigrationFrom == MIGRATION_CHECKPOINT_1) {
            // Keep only pending/failed/processing transactions plus the latest one
            filters.put("transactions",
                    "done = -1 OR failed = 1 OR processing = 1 OR _id = (SELECT MAX(_id) FROM transactions)");
            // Drops a recipient row only when its message's from_user_id is not 1, its user_id is
            // not 1 and its _id is below the table's largest _id. That way the row with the
            // highest _id is always kept.
            filters.put("message_recipients",
                    "_id NOT IN (SELECT message_recipients._id FROM message_recipients, messages"
                    + " WHERE message_recipients.message_id = messages._id"
                    + " AND messages.from_user_id != 1"
                    + " AND message_recipients.user_id != 1"
                    + " AND message_recipients._id < (SELECT MAX(message_recipients._id) FROM message_recipients))");
            // Drops cipher rows for messages that have both plain_cipher and created_at set, again
            // always keeping the row with the largest _id.
            filters.put("message_ciphers",
                    "_id NOT IN (SELECT message_ciphers._id FROM messages, message_ciphers"
                    + " WHERE message_ciphers.message_id = messages._id"
                    + " AND messages.plain_cipher IS NOT NULL"
                    + " AND messages.created_at IS NOT NULL"
                    + " AND message_ciphers._id < (SELECT MAX(message_ciphers._id) FROM message_ciphers))");
        }
        return filters;
    }

    private List<TransactionModel> getAllTransactions(SQLiteDatabase mDb, String alias, ObjectMapper mapper) {
        // A blank alias reads the unqualified table on the main connection.
        String qualifiedTxnTable = (StringUtils.isBlank(alias) ? "" : (alias + "."))
                + "transactions";
        String sql = "SELECT _id,changes FROM " + qualifiedTxnTable;

        List<TransactionModel> transactions = new ArrayList<>();
        Cursor c = mDb.rawQuery(sql, null);
        try  {
            while(c.moveToNext()) {
                // Rows whose changes column is blank or fails to parse are skipped, so their
                // stored JSON is left untouched.
                ApiSyncChangeSet changeSet = readChangeSet(mapper, c.getString(1));
                if(changeSet != null) {
                    TransactionModel model = new TransactionModel();
                    model.setLocalId(c.getLong(0));
                    model.setChanges(changeSet);
                    transactions.add(model);
                }
            }
        } finally {
            CursorUtils.safeClose(c);
        }
        return transactions;
    }

    private void saveTransaction(SQLiteDatabase mDb, String alias, TransactionModel model, ObjectMapper mapper) {
        String qualifiedTxnTable = (StringUtils.isBlank(alias) ? "" : (alias + "."))
                + "transactions";

        String changeString = writeChangeSet(mapper, model.getChanges());
        try {
            String sql = "UPDATE " + qualifiedTxnTable
                    + " SET changes = ? WHERE _id = ?";
            // Bound arguments carry the JSON and id, so quotes in the change set need no escaping.
            String[] args = new String[] { changeString, model.getLocalId().toString() };
            mDb.execSQL(sql, args);
        } catch (Exception e) {
            Log.w(TAG, "Failed to save transaction after ref migration");
        }
    }

    /**
     * Returns null for blank input or a Jackson parse error, so callers treat both the same as "no
     * change set".
     */
    private ApiSyncChangeSet readChangeSet(ObjectMapper mapper, String changeString) {
        if(!StringUtils.isBlank(changeString)) {
            try {
                return mapper.readValue(changeString, ApiSyncChangeSet.class);
            } catch (IOException e) {
                Log.e(TAG, "Failed to parse transaction refs for migration", e);
            }
        }
        return null;
    }

    private String writeChangeSet(ObjectMapper mapper, ApiSyncChangeSet changeSet) {
        if(changeSet != null) {
            try {
                return mapper.writeValueAsString(changeSet);
            } catch (IOException e) {
                Log.e(TAG, "Failed to parse transaction refs for migration", e);
            }
        }
        return null;
    }

    /**
     * Appends the incarnation to every non-blank ref in the change set. A two-part ref "a:b" swaps
     * its parts to become "b:a:4". A three-part "a:b:3" keeps its first two parts and becomes
     * "a:b:4".
     */
    private void updateTransactionRefs(TransactionModel model, long incarnation) {
        if(model.getChanges() == null) {
            return;
        }
        List<ApiEntity> entities = new ArrayList<>();
        model.getChanges().collectEntities(entities);
        for(ApiEntity entity : entities) {
            if(entity != null && !StringUtils.isBlank(entity.getRef())) {
                String[] ref = TextUtils.split(entity.getRef(), ":");
                if(ref.length == 2) {
                    entity.setRef(ref[1] + ":" + ref[0] + ":" + incarnation);
                } else {
                    entity.setRef(ref[0] + ":" + ref[1] + ":" + incarnation);
                }
            }
        }
    }
}
