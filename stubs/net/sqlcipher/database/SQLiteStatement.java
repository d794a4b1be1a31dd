/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement: hands every call on to
 * Android's own android.database.sqlite.SQLiteStatement (see the note in SQLiteDatabase).
 */
package net.sqlcipher.database;

/**
 * Statements run through Android's built-in SQLite, not SQLCipher's own native library, so nothing
 * they read or write is encrypted.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindNull(int index) {
        mStatement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        mStatement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        mStatement.bindBlob(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public long executeInsert() {
        return mStatement.executeInsert();
    }

    public void close() {
        mStatement.close();
    }
}
