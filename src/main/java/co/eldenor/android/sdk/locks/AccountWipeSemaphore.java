/*
 * Shares one fair semaphore of 100 permits as a shared/exclusive lock. Normal work takes one
 * permit, while acquireAll takes all 100 and so waits for every holder to release. Fairness stops
 * later single acquirers from overtaking a waiting acquireAll.
 */
package co.eldenor.android.sdk.locks;

import java.util.concurrent.Semaphore;

public final class AccountWipeSemaphore {
	private static final int MAX_AVAILABLE = 100;
	private static AccountWipeSemaphore sInstance;
	private Semaphore mSemaphore = new Semaphore(MAX_AVAILABLE, true);

	private AccountWipeSemaphore() {
		// Hidden ctor
	}

	public static synchronized AccountWipeSemaphore getInstance() {
		if (sInstance == null) {
			sInstance = new AccountWipeSemaphore();
		}

		return sInstance;
	}

	public void acquireOne() {
		mSemaphore.acquireUninterruptibly();
	}

	public void releaseOne() {
		mSemaphore.release();
	}

	public void acquireAll() {
		mSemaphore.acquireUninterruptibly(MAX_AVAILABLE);
	}

	public void releaseAll() {
		mSemaphore.release(MAX_AVAILABLE);
	}
}
