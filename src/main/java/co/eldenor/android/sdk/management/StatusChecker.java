package co.eldenor.android.sdk.management;

/**
 * Implementations return a status string such as "enforced", "violated", "started" or "unknown".
 */
public interface StatusChecker<E> {
	/**
	 * Returns the current status of a given management item.
	 */
	public String checkStatus(E item);
}
