/*
 * Base fragment for screens hosted in a toolbar activity. It stores title, subtitle, list scroll
 * position and progress state in one FragmentState, pushes titles to the activity's support action
 * bar, and delegates event-bus, toast, exception, loader and progress work to FragmentSupport.
 * Progress and scroll methods lock the state object, so calls from other threads run one at a
 * time. Fragment launches are posted as a message to FragmentLaunchHandler, which later asks the
 * hosting BaseToolbarActivity to add the new fragment. Event-bus registration is opt-in and is
 * undone in onDestroyView.
 */
package co.eldenor.android.messenger.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.widget.AbsListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import co.eldenor.android.messenger.R;
import co.eldenor.android.messenger.common.ProgressCallbacks;
import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.LoadInstancesOperation;
import co.eldenor.android.messenger.operation.OperationRegistry;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.util.StringUtils;

import java.lang.ref.WeakReference;

public class BaseFragment extends Fragment
		implements ProgressCallbacks, FragmentCallbacks {
	private static final String TAG = BaseFragment.class.getName();

	/**
	 * Message code that FragmentLaunchHandler checks before launching; messages with any other
	 * code are ignored.
	 */
	private static final int HANDLE_FRAGMENT_LAUNCH = 311;

	private final FragmentState mState = new FragmentState();

	public BaseFragment() {}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides a keyboard left open by a focused view in the activity when this fragment leaves
		// the foreground.
		FragmentSupport.hideSoftKeyboard(this.getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FragmentSupport.unregister(this, mState);
	}

	@Override
	public void onDestroy() {
		OperationRegistry.unregister(this);
		super.onDestroy();
	}

	@Override
	public FragmentState getState() {
		return mState;
	}

	@Override
	public void startActivity(final Intent intent) {
		BaseToolbarActivity.unlockNextActivityIfRequired(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(final Intent intent, final int requestCode) {
		BaseToolbarActivity.unlockNextActivityIfRequired(intent);
		final Activity activity = getActivity();
		if (activity != null) {
			// The result goes to the activity's onActivityResult, and nothing starts when the
			// fragment is detached.
			activity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void refreshActionBar() {}

	@Override
	public boolean hasCustomTitle() {
		return false;
	}

	@Override
	public void onResumeFragment() {}

	public Toolbar getToolbar() {
		final Activity activity = getActivity();
		// Looks the toolbar up by id in the activity's layout; returns null when detached, and the
		// cast throws ClassCastException if that view is not a Toolbar.
		return activity != null ? (Toolbar) activity.findViewById(R.id.toolbar) : null;
	}

	public void invalidateOptionsMenu() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.invalidateOptionsMenu();
		}
	}

	public void launchFragment(final FragmentCallbacks fragment, final String tag) {
		launchFragment(fragment, tag, null);
	}

	public void launchFragment(final FragmentCallbacks fragment, final String tag,
							   final String title) {
		// A new handler is created for each launch and bound to the calling thread's Looper, so
		// the fragment is added on a later pass of that loop rather than inside this call.
		new FragmentLaunchHandler(this, fragment, tag, title).sendEmptyMessage(
				HANDLE_FRAGMENT_LAUNCH);
	}

	public void registerOnEventBus() {
		FragmentSupport.register(this, mState);
	}

	public void refreshContent(final LoaderManager.LoaderCallbacks<Cursor> callbacks,
							   final boolean restart) {
		// Uses the active user context; FragmentSupport skips the load when that context is null.
		FragmentSupport.refreshContent(MainApplication.getActiveUserContext(), this, callbacks,
									   restart);
	}

	public void reloadSdkInBackground() {
		reloadSdkInBackground(null);
	}

	public void reloadSdkInBackground(final OperationCallback callback) {
		Log.d(TAG, "Beginning background loadSdk() operation on resume after app killed in " +
				"background...");

		// Runs with the application context rather than the activity; the no-argument overload
		// passes a null callback.
		LoadInstancesOperation.execute(MainApplication.getAppContext(), callback);
	}

	public void showShortToast(final String message) {
		FragmentSupport.showToast(this, message, false);
	}

	public void showLongToast(final String message) {
		FragmentSupport.showToast(this, message, true);
	}

	public void showException(final Exception e) {
		FragmentSupport.showException(this, e);
	}

	public Pair<String, CharSequence> getTitle() {
		return new Pair<>(mState.getTitle(), mState.getSubtitle());
	}

	public void setTitle(final String title, final CharSequence subtitle) {
		// A blank title leaves both stored title and subtitle unchanged, but the stored values are
		// still pushed to the action bar below.
		if (!StringUtils.isBlank(title)) {
			mState.setTitle(title);
			mState.setSubtitle(subtitle);
		}
		final FragmentActivity activity = getActivity();
		// Only an AppCompat activity with a support action bar shows the title; otherwise it is
		// just stored.
		if (activity instanceof AppCompatActivity) {
			final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(mState.getTitle());
				actionBar.setSubtitle(mState.getSubtitle());
			}
		}
	}

	public void setSubtitle(final CharSequence subtitle) {
		// Reuses the stored title, so the new subtitle is saved only when that stored title is not
		// blank.
		setTitle(mState.getTitle(), subtitle);
	}

	@Override
	public void showProgress(final String text) {
		showProgressDelayed(text, 0);
	}

	@Override
	public void showProgressDelayed(final String text) {
		// Default delay of 500 ms; showProgress passes 0.
		showProgressDelayed(text, 500);
	}

	@Override
	public void showProgressDelayed(final String text, final long delayMillis) {
		synchronized (mState) {
			FragmentSupport.showProgressDelayed(this, text, delayMillis);
		}
	}

	@Override
	public void hideProgress() {
		synchronized (mState) {
			FragmentSupport.hideProgress(this);
		}
	}

	@Override
	public void doShowProgress(final String text) {
		synchronized (mState) {
			FragmentSupport.doShowProgress(this, text);
		}
	}

	@Override
	public void doUpdateProgress(final String text) {
		synchronized (mState) {
			FragmentSupport.doUpdateProgress(this, text);
		}
	}

	@Override
	public void doHideProgress() {
		synchronized (mState) {
			FragmentSupport.doHideProgress(this);
		}
	}

	public void saveScrollPosition(final AbsListView lv) {
		synchronized (mState) {
			if (lv != null) {
				// A null list is ignored; a new save replaces any earlier saved position.
				mState.setScrollState(lv.onSaveInstanceState());
			}
		}
	}

	public void restoreScrollPosition(final AbsListView lv) {
		synchronized (mState) {
			if (lv != null) {
				final Parcelable s = mState.getScrollState();
				if (s != null) {
					lv.onRestoreInstanceState(s);
					// Cleared after use so each saved position is restored once; later calls do
					// nothing until saveScrollPosition runs again.
					mState.setScrollState(null);
				}
			}
		}
	}

	public AbstractAsyncActivity getAbstractActivity() {
		// Returns null both when detached and when the host is another activity type.
		if (getActivity() != null && getActivity() instanceof AbstractAsyncActivity) {
			return (AbstractAsyncActivity) getActivity();
		} else {
			return null;
		}
	}

	/**
	 * Handler that performs one deferred fragment launch; it holds the parent only weakly so a
	 * queued message does not keep a destroyed fragment alive.
	 */
	public static final class FragmentLaunchHandler extends Handler {
		private final WeakReference<Fragment> mParentFragmentRef;

		private final FragmentCallbacks mFragmentToLaunch;

		private final String mTag;

		private final String mTitle;

		private FragmentLaunchHandler(final Fragment parentFragment,
									  final FragmentCallbacks fragmentToLaunch, final String tag,
									  final String title) {
			mParentFragmentRef = new WeakReference<>(parentFragment);
			mFragmentToLaunch = fragmentToLaunch;
			mTag = tag;
			mTitle = title;
		}

		public void handleMessage(final Message msg) {
			final Fragment parentFragment = mParentFragmentRef.get();
			// A cleared reference means the parent was collected, so the launch is dropped.
			if (parentFragment != null && msg.what == HANDLE_FRAGMENT_LAUNCH) {
				final Activity activity = parentFragment.getActivity();
				// The launch is also dropped when the parent has no activity or the host is not a
				// BaseToolbarActivity.
				if (activity != null && activity instanceof BaseToolbarActivity) {
					((BaseToolbarActivity) activity).addFragment(mFragmentToLaunch, mTag, mTitle);
				}
			}
		}

	}

}
