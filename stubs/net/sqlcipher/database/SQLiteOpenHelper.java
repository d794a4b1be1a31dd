/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper. It runs on Android's own
 * android.database.sqlite.SQLiteOpenHelper (see the note in SQLiteDatabase): creating, upgrading and opening
 * the database is real; the password given to getWritableDatabase/getReadableDatabase is accepted and not
 * used, so the database file is not encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * The cursor factory passed to the constructor is dropped here and Android's helper gets null, so
 * cursors come from Android's default factory, unlike SQLCipher, whose helper opens the database
 * with the factory it was given.
 */
public abstract class SQLiteOpenHelper {

    private final Helper mHelper;

    // The wrapper handed out for the Android database currently open, so callers always get the same one
    private SQLiteDatabase mDatabase;
    private android.database.sqlite.SQLiteDatabase mWrapped;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mHelper = new Helper(context, name, version);
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(mHelper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(mHelper.getReadableDatabase());
    }

    public synchronized void close() {
        mHelper.close();
        mDatabase = null;
        mWrapped = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (db != mWrapped) {
            mWrapped = db;
            mDatabase = new SQLiteDatabase(db);
        }
        return mDatabase;
    }

    private final class Helper extends android.database.sqlite.SQLiteOpenHelper {

        Helper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onOpen(wrap(db));
        }
    }
}
