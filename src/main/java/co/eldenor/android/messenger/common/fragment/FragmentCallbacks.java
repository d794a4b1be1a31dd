package co.eldenor.android.messenger.common.fragment;

import android.app.Activity;
import android.content.Intent;

import co.eldenor.android.messenger.common.ProgressCallbacks;

/**
 * Common contract between BaseFragment, BaseDialogFragment and FragmentSupport, letting the static
 * helpers work on either fragment type.
 */
public interface FragmentCallbacks extends ProgressCallbacks {
	/**
	 * Return the FragmentState object for this fragment.
	 *
	 * @return the FragmentState object for this fragment.
	 */
	FragmentState getState();

	/**
	 * Return the Activity in which this fragment resides.
	 *
	 * @return the Activity in which this fragment resides.
	 */
	Activity getActivity();

	/**
	 * Set the title of this fragment.
	 *
	 * @param title the title of this fragment.
	 * @param subtitle the subtitle of this fragment.
	 */
	void setTitle(String title, CharSequence subtitle);

	/**
	 * Return whether or not the fragment can be seen by the user.
	 *
	 * @return whether or not the fragment can be seen by the user.
	 */
	boolean isVisible();

	/**
	 * Receive the result from a previous call to startActivityForResult(Intent).
	 *
	 * @param requestCode the integer request code originally supplied to startActivityForResult().
	 * @param resultCode the integer result code returned by the child activity through its
	 *                     setResult().
	 * @param data an Intent, which can return result data to the caller.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Refresh the action bar.
	 */
	void refreshActionBar();

	/**
	 * Return whether or not the fragment has a custom title.
	 *
	 * @return whether or not the fragment has a custom title.
	 */
	boolean hasCustomTitle();

	/**
	 * Tell the fragment that it has just been resumed (brought into view.)
	 */
	void onResumeFragment();

}
