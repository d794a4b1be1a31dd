/*
 * Exposes one eagerly created, stateless instance; the private constructor blocks any others.
 */
package co.eldenor.android.sdk.locks;

public final class DeviceSyncedAtMutex {
	public static final DeviceSyncedAtMutex INSTANCE = new DeviceSyncedAtMutex();

	private DeviceSyncedAtMutex() {
		// Hidden ctor
	}
}
