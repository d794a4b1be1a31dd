package co.eldenor.android.messenger.common;

/**
 * Provide access to a centralized way for an activity to show progress.
 *
 */
public interface ProgressCallbacks
{
	/**
	 * The show and hide methods queue work through a handler; the do methods act on the dialog
	 * directly and are what the handler calls.
	 */
	public void showProgressDelayed(String text, long delay);
	public void showProgressDelayed(String text);
	public void showProgress(String text);

	public void hideProgress();

	public void doShowProgress(String text);
	public void doUpdateProgress(String text);
	public void doHideProgress();
}
