/*
 * Lazily creates one stateless instance; getInstance is synchronized so concurrent first calls
 * cannot create two.
 */
package co.eldenor.android.sdk.locks;

public final class EntityCreationMutex {
	private static EntityCreationMutex sInstance;

	private EntityCreationMutex() {
		// Hidden ctor
	}

	public static synchronized EntityCreationMutex getInstance() {
		if (sInstance == null) {
			sInstance = new EntityCreationMutex();
		}

		return sInstance;
	}
}
