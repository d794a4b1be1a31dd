/*
 * Keeps one SQLCipher open helper per user id in a static registry and uses it to build, upgrade
 * and migrate that user's database. Callers get a helper from one of the getInstance methods,
 * which choose the file of the incarnation recorded in SqlCipherPrefs. They then call
 * ensureUpgraded, which may return a different helper for a newer incarnation. Schema SQL comes
 * from the table, index, view and trigger generators, which append statements to one shared list
 * that is then run in order. Every method that reads or changes the static map is static
 * synchronized, so two threads never touch it at once.
 */
package co.eldenor.android.sdk.database;

import android.content.Context;
import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.database.generator.IndexGenerator;
import co.eldenor.android.sdk.database.generator.TableGenerator;
import co.eldenor.android.sdk.database.generator.TriggerGenerator;
import co.eldenor.android.sdk.database.generator.ViewGenerator;
import co.eldenor.android.sdk.exception.DatabaseMigrationException;
import co.eldenor.android.sdk.exception.LostCredentialException;
import co.eldenor.android.sdk.prefs.SqlCipherPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Open helper for one user's SQLCipher database, one helper per user id ("base" for the shared,
 * unencrypted database). Each user has one database file per incarnation; the incarnation moves up
 * by one when {@link FullMigrator} copies the data into a new file. The database password comes
 * from {@link SqlCipherSupport}.
 */
public class EldeNorMessengerDbHelper extends SQLiteOpenHelper {

    private static final String TAG = EldeNorMessengerDbHelper.class.getName();

    /**
     * Passed to SQLiteOpenHelper. Raising it makes the next open of an existing file run
     * onUpgrade, which rebuilds indexes, views and triggers and leaves the tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    // Helpers in use, keyed by user id
    private static final Map<String, EldeNorMessengerDbHelper> INSTANCES = new HashMap<>();

    private final Context mContext;
    private final String mUserId;
    /**
     * Kept for two reasons: getInstance compares it to detect a changed database password, and the
     * no-argument database getters hand it to SQLCipher.
     */
    private final String mPassword;
    /**
     * Fixed for the helper's life; a migration to a new incarnation yields a new helper instead of
     * changing this one.
     */
    private final long mIncarnation;
    private final String mFileName;

    private EldeNorMessengerDbHelper(Context context, String userId, String password, long incarnation) {
        // The file name is fixed at construction, so a helper only ever opens the file of the
        // incarnation it was made for.
        super(context, fileName(userId, incarnation), null, DATABASE_VERSION);
        mContext = context;
        mUserId = userId;
        mPassword = password;
        mIncarnation = incarnation;
        mFileName = fileName(userId, incarnation);
    }

    /**
     * Example: user "42" at incarnation 3 has the file "eldenor_42_3.db".
     */
    private static String fileName(String userId, long incarnation) {
        return "eldenor_" + userId + "_" + incarnation + ".db";
    }

    //================================================================================
    //region Instances
    //================================================================================

    /**
     * Returns the user's helper, creating it for the user's current incarnation when there is none
     * or when the database password has changed since it was made.
     *
     * @param password the user's own password, used only to recover a lost database password
     * @throws LostCredentialException if the database password cannot be recovered
     */
    public static synchronized EldeNorMessengerDbHelper getInstance(String userId, String password) throws LostCredentialException {
        // The password is resolved on every call, not only on first creation, so a changed
        // database password is noticed even when a helper is already registered.
        final String dbPassword = SqlCipherSupport.getDbPassword(userId, password);
        if (dbPassword == null) {
            throw new LostCredentialException("Unable to recover the database password of user " + userId);
        }
        EldeNorMessengerDbHelper helper = INSTANCES.get(userId);
        // A password change replaces the helper: the old one is closed before a new one is made
        // and registered. Example: the helper was made with "a" and the stored password is now
        // "b", so it is closed and rebuilt with "b".
        if (helper == null || !dbPassword.equals(helper.mPassword)) {
            if (helper != null) {
                helper.close();
            }
            // isDbPassword is true because dbPassword is already the database password and was
            // checked for null, so initInstance skips the lookup and cannot return null here.
            helper = initInstance(userId, dbPassword, SqlCipherPrefs.getInstance().getIncarnation(userId), true);
            INSTANCES.put(userId, helper);
        }
        return helper;
    }

    /**
     * Returns the user's helper, creating it with the stored database password when there is none.
     *
     * @throws IllegalArgumentException if there is no helper and no stored database password
     */
    public static synchronized EldeNorMessengerDbHelper getInstance(String userId) {
        EldeNorMessengerDbHelper helper = INSTANCES.get(userId);
        if (helper == null) {
            // With a null user password and isDbPassword false, only what SqlCipherSupport can
            // find without the user's password is used; a null result becomes the exception below.
            helper = initInstance(userId, null, SqlCipherPrefs.getInstance().getIncarnation(userId), false);
            if (helper == null) {
                throw new IllegalArgumentException("No database credential for user " + userId);
            }
            INSTANCES.put(userId, helper);
        }
        return helper;
    }

    /**
     * Makes a helper for the given incarnation without registering it. The database is not
     * opened here.
     *
     * @param password      the database password when isDbPassword is true, else the user's own
     *                      password (may be null) from which the database password is recovered
     * @return the helper, or null when no database password can be had
     */
    static EldeNorMessengerDbHelper initInstance(String userId, String password, long incarnation, boolean isDbPassword) {
        final String dbPassword = isDbPassword ? password : SqlCipherSupport.getDbPassword(userId, password);
        if (dbPassword == null) {
            return null;
        }
        // Built but not registered; a caller that wants it shared must pass it to saveInstance.
        return new EldeNorMessengerDbHelper(EldeNorOrm.context(), userId, dbPassword, incarnation);
    }

    /**
     * Registers the helper as the user's helper in use.
     */
    static synchronized void saveInstance(String userId, EldeNorMessengerDbHelper helper) {
        // Replaces any earlier helper for the user without closing it; closing the replaced helper
        // is up to the caller.
        INSTANCES.put(userId, helper);
    }

    /**
     * Closes and forgets the user's helper; the database file is kept.
     */
    public static synchronized void removeInstance(String userId) {
        EldeNorMessengerDbHelper helper = INSTANCES.remove(userId);
        if (helper != null) {
            helper.close();
        }
    }

    /**
     * Closes and forgets the user's helper, if any, and deletes the database file of the user's
     * current incarnation.
     */
    public static synchronized void deleteInstance(String userId) {
        // Closing first means no connection of this helper holds the file while it is deleted.
        removeInstance(userId);
        // The incarnation comes from the stored prefs, not from the helper that was just removed.
        final String fileName = fileName(userId, SqlCipherPrefs.getInstance().getIncarnation(userId));
        // deleteDatabase returning false only produces a warning; the method still completes.
        if (!EldeNorOrm.context().deleteDatabase(fileName)) {
            Log.w(TAG, "No database file to delete: " + fileName);
        }
    }

    /**
     * The incarnation of the user's helper in use, as used in refs, or null when the user has
     * none.
     */
    public static synchronized String getIncarnation(String userId) {
        EldeNorMessengerDbHelper helper = INSTANCES.get(userId);
        // Example: a registered helper at incarnation 3 gives "3".
        return helper == null ? null : helper.getIncarnation();
    }

    //endregion

    //================================================================================
    //region Helper
    //================================================================================

    public Context getContext() {
        return mContext;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * The database password (blank for the base database).
     */
    public String getPassword() {
        return mPassword;
    }

    public String getIncarnation() {
        return String.valueOf(mIncarnation);
    }

    public String getFileName() {
        return mFileName;
    }

    public SQLiteDatabase getWritableDatabase() {
        // Uses SQLCipher's password-taking overload with the stored password, so callers never
        // handle the password themselves.
        return getWritableDatabase(mPassword);
    }

    public SQLiteDatabase getReadableDatabase() {
        return getReadableDatabase(mPassword);
    }

    /**
     * Opens the database (creating it when new) and, when the user is flagged for a migration,
     * migrates it into a new incarnation.
     *
     * @return this helper, or the helper of the new incarnation after a migration
     * @throws DatabaseMigrationException if the migration fails; the database is left as it was
     */
    public EldeNorMessengerDbHelper ensureUpgraded() throws DatabaseMigrationException {
        // Opening first lets onCreate or onUpgrade run before the migration flag is read.
        final SQLiteDatabase db = getWritableDatabase();
        final long needsMigrationFrom = SqlCipherPrefs.getInstance().getNeedsMigrationFrom(mUserId);
        // -1 in the prefs means no migration is pending, so the usual path returns this helper
        // unchanged.
        if (needsMigrationFrom == -1L) {
            return this;
        }
        Log.i(TAG, "Migrating database of user " + mUserId + " from " + needsMigrationFrom);
        try {
            // The migrator receives this helper and the incarnation to migrate from. Its result
            // replaces this helper for the caller, so callers must use the returned value.
            return new FullMigrator(this, needsMigrationFrom).migrate(db);
        } catch (RuntimeException e) {
            // Only runtime exceptions are wrapped; the original is kept as the cause.
            throw new DatabaseMigrationException("Failed to migrate database of user " + mUserId, e);
        }
    }

    /**
     * Closes the database and deletes its file; the next open creates it empty with the current
     * schema.
     */
    public synchronized void recreate() {
        // The helper stays registered, so the next database access opens a fresh empty file and
        // onCreate builds the schema.
        close();
        if (!mContext.deleteDatabase(mFileName)) {
            Log.w(TAG, "No database file to delete: " + mFileName);
        }
    }

    /**
     * Runs the statements in order in one transaction; if one fails, none is kept.
     */
    public void updateInTransaction(SQLiteDatabase db, List<String> sql) {
        // If any statement throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back every statement. The exception still reaches the caller.
        db.beginTransaction();
        try {
            for (String statement : sql) {
                db.execSQL(statement);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * dbName is passed through to the generator, whereas onCreate and onUpgrade pass null.
     */
    public void createAllIndexes(SQLiteDatabase db, String dbName) {
        List<String> sql = new ArrayList<>();
        new IndexGenerator().generateCreateSql(sql, dbName);
        updateInTransaction(db, sql);
    }

    /**
     * The counterpart of createAllIndexes, built from the same IndexGenerator.
     */
    public void dropAllIndexes(SQLiteDatabase db, String dbName) {
        List<String> sql = new ArrayList<>();
        new IndexGenerator().generateDropSql(sql, dbName);
        updateInTransaction(db, sql);
    }

    public void createAllTriggers(SQLiteDatabase db, String dbName) {
        List<String> sql = new ArrayList<>();
        new TriggerGenerator().generateCreateSql(sql, dbName);
        updateInTransaction(db, sql);
    }

    public void dropAllTriggers(SQLiteDatabase db, String dbName) {
        List<String> sql = new ArrayList<>();
        new TriggerGenerator().generateDropSql(sql, dbName);
        updateInTransaction(db, sql);
    }

    /**
     * Builds the whole schema. Views come before triggers, because one trigger is on a view.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating database " + mFileName);
        List<String> sql = new ArrayList<>();
        // Tables are appended first, so the indexes, views and triggers that follow find them
        // already created.
        new TableGenerator().generateCreateSql(sql, null);
        new IndexGenerator().generateCreateSql(sql, null);
        new ViewGenerator().generateCreateSql(sql, null);
        new TriggerGenerator().generateCreateSql(sql, null);
        for (String statement : sql) {
            db.execSQL(statement);
        }
    }

    /**
     * The tables are kept; the views, triggers and indexes, which come only from the generators,
     * are dropped and built again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database " + mFileName + " from version " + oldVersion + " to " + newVersion);
        List<String> sql = new ArrayList<>();
        // Drops run in the reverse of creation order: triggers, then views, then indexes. Nothing
        // is dropped while something that depends on it still exists.
        new TriggerGenerator().generateDropSql(sql, null);
        new ViewGenerator().generateDropSql(sql, null);
        new IndexGenerator().generateDropSql(sql, null);
        // Rebuilt in the same order as onCreate: indexes, then views, then triggers.
        new IndexGenerator().generateCreateSql(sql, null);
        new ViewGenerator().generateCreateSql(sql, null);
        new TriggerGenerator().generateCreateSql(sql, null);
        for (String statement : sql) {
            db.execSQL(statement);
        }
    }

    //endregion
}
