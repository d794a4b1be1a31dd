/*
 * Base dialog fragment that keeps its title, event-bus registration flag and progress-dialog state
 * in one FragmentState and hands most work to FragmentSupport static helpers. Each progress method
 * locks that state object before delegating, so progress calls from different threads run one at a
 * time per fragment. Event-bus registration is opt-in through registerOnEventBus and is undone in
 * onDestroyView, while operation registrations are dropped in onDestroy. An optional dismiss
 * listener runs before the framework's own dismissal handling.
 */
package co.eldenor.android.messenger.common.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDialogFragment;

import co.eldenor.android.messenger.common.ProgressCallbacks;
import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.operation.OperationRegistry;
import co.eldenor.android.sdk.util.StringUtils;

public class BaseDialogFragment extends AppCompatDialogFragment
		implements ProgressCallbacks, FragmentCallbacks {
	private static final String TAG = BaseDialogFragment.class.getName();

	private final FragmentState mState = new FragmentState();

	private DialogInterface.OnDismissListener mOnDismissListener;

	public BaseDialogFragment() {}

	@Override
	public void setTitle(final String title, final CharSequence subtitle) {
		// Locks the state the same way the progress methods do; a blank title keeps the previously
		// stored one.
		synchronized (mState) {
			if (!StringUtils.isBlank(title)) {
				mState.setTitle(title);
			}
		}
		// Runs even when the title was blank, so the dialog is refreshed from whatever title is
		// stored.
		showTitle();
	}

	public void showTitle() {
		// getDialog is null before the dialog is created or after it is gone; the title then stays
		// in state until showTitle runs again.
		final Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setTitle(mState.getTitle());
		}
	}

	public void registerOnEventBus() {
		FragmentSupport.register(this, mState);
	}

	@Override
	public void onPause() {
		super.onPause();
		final Activity activity = getActivity();
		FragmentSupport.hideSoftKeyboard(activity);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FragmentSupport.unregister(this, mState);
	}

	@Override
	public void onDestroy() {
		OperationRegistry.unregister(this);
		// Drops the listener reference before teardown so the fragment no longer holds it.
		mOnDismissListener = null;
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
			// Started from the activity, so the result is delivered to the activity's
			// onActivityResult; when the fragment is detached nothing is started.
			activity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		if (mOnDismissListener != null) {
			// The caller's listener runs before the framework's own dismissal handling.
			mOnDismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	public void setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}

	@Override
	public void refreshActionBar() {}

	@Override
	public boolean hasCustomTitle() {
		return false;
	}

	@Override
	public void onResumeFragment() {}

	public void showToast(final String text, final boolean lengthLong) {
		FragmentSupport.showToast(this, text, lengthLong);
	}

	public void showException(final Exception e) {
		FragmentSupport.showException(this, e);
	}

	@Override
	public void showProgress(final String text) {
		showProgressDelayed(text, 0);
	}

	@Override
	public void showProgressDelayed(final String text) {
		// Default delay of 500 ms; showProgress passes 0 instead.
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

}
