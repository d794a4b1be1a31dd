/*
 * Abstract contract: migrate an SQLCipher database and return an EldeNorMessengerDbHelper.
 */
package co.eldenor.android.sdk.database;

import net.sqlcipher.database.SQLiteDatabase;

abstract class BaseMigrator {

	public BaseMigrator() {
	}

	public abstract EldeNorMessengerDbHelper migrate(final SQLiteDatabase database);
}
