/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (the real library needs its
 * native libsqlcipher, which cannot load on a JVM). It hands every call on to Android's own
 * android.database.sqlite.SQLiteDatabase, which Robolectric runs natively, so the database work is real.
 * The passphrase is accepted and NOT used: the files are plain, unencrypted SQLite. Cipher-only SQL is
 * passed on without its cipher parts: "ATTACH ... KEY '...'" loses its KEY clause, and the
 * "PRAGMA cipher_*", "PRAGMA kdf_iter", "PRAGMA key" and "PRAGMA rekey" statements are skipped.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.io.File;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    private static final String TAG = "SQLiteDatabase";

    // "PRAGMA [schema.]cipher_xxx" / kdf_iter / key / rekey
    private static final Pattern CIPHER_PRAGMA = Pattern.compile(
            "^\\s*PRAGMA\\s+(\\w+\\.)?(cipher\\w*|key|rekey|kdf_iter)\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // trailing "KEY '...'" (or KEY "..." / KEY ?) of an ATTACH statement
    private static final Pattern ATTACH_KEY = Pattern.compile(
            "\\s+KEY\\s+('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|\\?)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);

    /** Cursor factory of the real library; the stand-in never calls one (pass null). */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** The real library loads its native code here; there is none to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        // Any passphrase, or none, opens the file here, whereas SQLCipher fails to open an
        // encrypted file when given a wrong one.
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openOrCreateDatabase(new File(path), password, factory);
    }

    /**
     * Returns the statement without its cipher parts, or null when the whole statement is
     * cipher-only and is to be skipped.
     */
    static String withoutCipher(String sql) {
        if (CIPHER_PRAGMA.matcher(sql).matches()) {
            Log.d(TAG, "Skipping a cipher pragma");
            return null;
        }
        if (sql.trim().regionMatches(true, 0, "ATTACH", 0, 6)) {
            // Only a KEY clause that ends the statement is removed, along with any trailing
            // semicolon: ATTACH DATABASE 'b.db' AS b KEY 'pw'; becomes ATTACH DATABASE 'b.db' AS
            // b.
            return ATTACH_KEY.matcher(sql).replaceFirst("");
        }
        return sql;
    }

    /**
     * The real library runs this through sqlite3_exec, which takes cipher statements and discards
     * any rows; Android's execSQL refuses statements that return rows, so a PRAGMA is stepped as a
     * query instead.
     */
    public void rawExecSQL(String sql) {
        String plain = withoutCipher(sql);
        if (plain == null) {
            return;
        }
        if (DatabaseUtils.getSqlStatementType(plain) == DatabaseUtils.STATEMENT_PRAGMA) {
            Cursor cursor = mDb.rawQuery(plain, null);
            try {
                cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        } else {
            mDb.execSQL(plain);
        }
    }

    public void execSQL(String sql) {
        String plain = withoutCipher(sql);
        if (plain != null) {
            mDb.execSQL(plain);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        String plain = withoutCipher(sql);
        if (plain != null) {
            mDb.execSQL(plain, bindArgs);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(mDb.compileStatement(sql));
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
        return mDb.yieldIfContendedSafely(sleepAfterYieldDelay);
    }

    public String getPath() {
        return mDb.getPath();
    }

    public void close() {
        mDb.close();
    }
}
