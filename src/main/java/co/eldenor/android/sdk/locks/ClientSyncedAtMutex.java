/*
 * Exposes one eagerly created, stateless instance; the private constructor blocks any others.
 */
package co.eldenor.android.sdk.locks;

public final class ClientSyncedAtMutex {
	public static final ClientSyncedAtMutex INSTANCE = new ClientSyncedAtMutex();

	private ClientSyncedAtMutex() {
		// Hidden ctor
	}
}
