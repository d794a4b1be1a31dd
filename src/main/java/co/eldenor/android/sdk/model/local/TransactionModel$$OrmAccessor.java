/*
 * Describes the transactions table to its ORM base class TransactionAccess: the columns for each
 * projection kind, the per-column defaults, the CREATE TABLE statement, the empty index set, the
 * default order and the table name. Each method builds a new map or string on every call, so a
 * caller can change what it gets without affecting later results.
 */
package co.eldenor.android.sdk.model.local;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.local.TransactionAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for the local "transactions" table; the columns here must stay equal to the
 * TransactionFields constants, in the same order in the FULL projection and the table.
 */
public class TransactionModel$$OrmAccessor extends TransactionAccess {

    public TransactionModel$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // LINK is a prefix of FULL, since both start with the row id and the two timestamps. A
        // column therefore has the same index in either projection.
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at"
        });
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "changes",
            "processing",
            "failed",
            "done",
            "retry_count"
        });
        return projectionMap;
    }

    /**
     * Same values as the column defaults, as strings: a new transaction is pending (done = -1),
     * not processing, not failed and not yet retried.
     */
    @Override
    public Map<String, Object> initDefaults() {
        // Keys are column names such as retry_count, not Java property names such as retryCount.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("processing", "-1");
        map.put("failed", "-1");
        map.put("done", "-1");
        map.put("retry_count", "0");
        return map;
    }

    @Override
    public String getTableDefinition() {
        // Builds a single statement, e.g. CREATE TABLE transactions(_id INTEGER PRIMARY KEY
        // AUTOINCREMENT,created_at TEXT,...,retry_count INTEGER DEFAULT 0); it has no IF NOT
        // EXISTS, so it suits only a database that lacks the table.
        String sql = "CREATE TABLE transactions(";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        sql += TransactionModel.TransactionFields.CHANGES + " TEXT,";
        sql += TransactionModel.TransactionFields.PROCESSING + " INTEGER DEFAULT -1,";
        sql += TransactionModel.TransactionFields.FAILED + " INTEGER DEFAULT -1,";
        sql += TransactionModel.TransactionFields.DONE + " INTEGER DEFAULT -1,";
        // Last column: no trailing comma.
        sql += TransactionModel.TransactionFields.RETRY_COUNT + " INTEGER DEFAULT 0";
        sql += ");";
        return sql;
    }

    @Override
    public Map<String, String> getIndexDefinitions() {
        // No indexes beyond the primary key.
        return new HashMap<String, String>();
    }

    @Override
    public String getDefaultSortOrder() {
        // AUTOINCREMENT keeps ids rising, so this order returns the oldest queued transaction
        // first.
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "transactions";
    }
}
