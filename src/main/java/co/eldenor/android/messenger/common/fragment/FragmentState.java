/*
 * Mutable per-fragment holder for the title, subtitle, event-bus flag, progress dialog and its
 * delayed handler, and a saved list scroll position. It has no locking of its own: BaseFragment
 * and BaseDialogFragment synchronize on the instance itself, and FragmentSupport reads and writes
 * it to keep registration and progress show/hide from repeating.
 */
package co.eldenor.android.messenger.common.fragment;

import android.app.ProgressDialog;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import co.eldenor.android.messenger.common.DelayedProgressHandler;

public class FragmentState {
	private String mTitle;

	private CharSequence mSubtitle;

	/**
	 * Tracks whether the fragment is currently on the event bus, so register and unregister in
	 * FragmentSupport pair up.
	 */
	private boolean mRegisteredOnEventBus;

	/**
	 * Holds the dialog created by doShowProgress; doHideProgress resets it to null so a new one
	 * can be made.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Created lazily on the first progress request and reused afterwards.
	 */
	private DelayedProgressHandler mProgressHandler;

	/**
	 * Set by saveScrollPosition and cleared once restored.
	 */
	private Parcelable mScrollState;

	@Nullable
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(@Nullable final String title) {
		mTitle = title;
	}

	@Nullable
	public CharSequence getSubtitle() {
		return mSubtitle;
	}

	public void setSubtitle(@Nullable final CharSequence subtitle) {
		mSubtitle = subtitle;
	}

	public boolean isRegisteredOnEventBus() {
		return mRegisteredOnEventBus;
	}

	public void setRegisteredOnEventBus(final boolean registered) {
		mRegisteredOnEventBus = registered;
	}

	@Nullable
	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}

	public void setProgressDialog(@Nullable final ProgressDialog progressDialog) {
		mProgressDialog = progressDialog;
	}

	@Nullable
	public DelayedProgressHandler getProgressHandler() {
		return mProgressHandler;
	}

	public void setProgressHandler(@Nullable final DelayedProgressHandler progressHandler) {
		mProgressHandler = progressHandler;
	}

	@Nullable
	public Parcelable getScrollState() {
		return mScrollState;
	}

	public void setScrollState(@Nullable final Parcelable scrollState) {
		mScrollState = scrollState;
	}

}
