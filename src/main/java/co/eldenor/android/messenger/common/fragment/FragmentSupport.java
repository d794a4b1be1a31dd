/*
 * Static helpers shared by BaseFragment and BaseDialogFragment, each taking the fragment and
 * reading or writing its FragmentState. Progress runs in two stages: showProgressDelayed and
 * hideProgress only queue messages on a DelayedProgressHandler stored in the state, while
 * doShowProgress, doUpdateProgress and doHideProgress create, change and dismiss the single
 * ProgressDialog kept there. Event-bus registration is tracked by a flag in the state so register
 * and unregister pair up. Several helpers do nothing when the fragment has no activity.
 */
package co.eldenor.android.messenger.common.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import co.eldenor.android.messenger.common.DelayedProgressHandler;
import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;

/**
 * Static utility methods for supporting and reducing the size of Fragments.
 */
@SuppressWarnings("WeakerAccess")
public final class FragmentSupport {

	private static final String TAG = FragmentSupport.class.getSimpleName();

	private FragmentSupport() {}

	public static void register(final Fragment fragment, final FragmentState state) {
		if (state.isRegisteredOnEventBus()) {
			// A second registration is only logged, so repeated registerOnEventBus calls leave one
			// subscription.
			Log.w(TAG, "Ignoring repeat attempt to register on event bus");
		} else {
			MainApplication.getAppContext().getEventBus().register(fragment);
			state.setRegisteredOnEventBus(true);
		}
	}

	public static void unregister(final Fragment fragment, final FragmentState state) {
		// A fragment that was never registered is skipped, which lets onDestroyView call this
		// unconditionally.
		if (state.isRegisteredOnEventBus()) {
			MainApplication.getAppContext().getEventBus().unregister(fragment);
			state.setRegisteredOnEventBus(false);
		}
	}

	public static void hideSoftKeyboard(final Activity activity) {
		if (activity != null) {
			final View focusedView = activity.getCurrentFocus();
			if (focusedView != null) {
				final InputMethodManager imm =
						(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Uses the focused view's window token; with no focused view nothing is hidden.
				imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public static void refreshContent(@Nullable final SdkContext sdkContext,
									  final Fragment fragment,
									  final LoaderManager.LoaderCallbacks<Cursor> callbacks,
									  final boolean restart) {
		if (sdkContext == null) {
			Log.w(TAG, "Skipping call to initLoader() in refreshContent() because sdkContext is " +
					"null");
		} else if (fragment.getActivity() == null) {
			Log.w(TAG, "Refusing call to refreshContent() because activity is null");
		} else if (restart) {
			// The loader id is fixed at 0, so each fragment has one content loader; restartLoader
			// drops its current data and reloads, while initLoader reuses an existing loader.
			fragment.getLoaderManager().restartLoader(0, null, callbacks);
		} else {
			fragment.getLoaderManager().initLoader(0, null, callbacks);
		}
	}

	public static void showToast(final FragmentCallbacks fragment, final String text,
								 final boolean lengthLong) {
		final Activity activity = fragment.getActivity();
		// A null or non-AbstractAsyncActivity host fails instanceof, so nothing is shown.
		if (activity instanceof AbstractAsyncActivity) {
			if (lengthLong) {
				((AbstractAsyncActivity) activity).showLongToast(text);
			} else {
				((AbstractAsyncActivity) activity).showShortToast(text);
			}
		}
	}

	public static void showException(final FragmentCallbacks fragment, final Exception e) {
		final Activity activity = fragment.getActivity();
		if (activity instanceof AbstractAsyncActivity) {
			((AbstractAsyncActivity) activity).showException(e);
		}
	}

	public static void showProgressDelayed(final FragmentCallbacks fragment, final String text,
											final long delayMillis) {
		if (fragment.getActivity() != null) {
			final FragmentState state = fragment.getState();
			if (state.getProgressHandler() == null) {
				// Created once per fragment state and reused for every later request.
				state.setProgressHandler(new DelayedProgressHandler(fragment));
			}
			final Message msg = new Message();
			// 1: show the progress dialog
			msg.what = 1;
			msg.obj = text;
			// For example, showProgressDelayed(text) passes 500, so the show message is delivered
			// about half a second later; showProgress passes 0.
			state.getProgressHandler().sendMessageDelayed(msg, delayMillis);
		}
	}

	public static void hideProgress(final FragmentCallbacks fragment) {
		// If no show was ever requested there is no handler, and nothing is sent.
		if (fragment.getState().getProgressHandler() != null) {
			// 2: hide the progress dialog
			fragment.getState().getProgressHandler().sendEmptyMessage(2);
		}
	}

	public static void doShowProgress(final FragmentCallbacks fragment, final String text) {
		final FragmentState state = fragment.getState();
		if (fragment.getActivity() != null && state.getProgressDialog() == null) {
			// Only one dialog is created: while one is stored, further calls keep the old dialog
			// and its text. The dialog has a null title and is indeterminate.
			state.setProgressDialog(ProgressDialog.show(fragment.getActivity(), null, text, true));
		}
	}

	public static void doUpdateProgress(final FragmentCallbacks fragment, final String text) {
		final FragmentState state = fragment.getState();
		// Only a dialog that is stored and currently showing gets the new message.
		if (fragment.getActivity() != null && state.getProgressDialog() != null &&
				state.getProgressDialog().isShowing()) {
			state.getProgressDialog().setMessage(text);
		}
	}

	public static void doHideProgress(final FragmentCallbacks fragment) {
		final FragmentState state = fragment.getState();
		if (state.getProgressDialog() != null) {
			// Dismissal is posted to the main looper, so it runs on the UI thread whichever thread
			// calls this.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Checked again because an earlier posted dismissal may have already cleared
					// the field.
					if (state.getProgressDialog() != null) {
						try {
							state.getProgressDialog().dismiss();
						} catch (final Exception e) {
							Log.e(TAG, "Failed to dismiss progress dialog", e);
						}
						// Cleared even when dismiss throws, so the next doShowProgress can create
						// a fresh dialog.
						state.setProgressDialog(null);
					}
				}
			});
		}
	}

}
