/*
 * Checked exception for database migration failures, built from a message, a cause, or both;
 * callers must catch or declare it.
 */
package co.eldenor.android.sdk.exception;

/**
 * Database Migration Exception.
 */
public class DatabaseMigrationException extends Exception {

    public DatabaseMigrationException(String message) {
        super(message);
    }

    public DatabaseMigrationException(Throwable cause) {
        super(cause);
    }

    public DatabaseMigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
