/*
 * Returns the fixed status given at construction for any item, including null.
 */
package co.eldenor.android.sdk.management;

public class NoOpChecker<E> implements StatusChecker<E> {
	private final String mStatus;

	public NoOpChecker(String status) {
		mStatus = status;
	}

	@Override
	public String checkStatus(E obj) {
		return mStatus;
	}
}
