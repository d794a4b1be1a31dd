/*
 * Base activity that owns one non-cancelable progress dialog and routes every progress show and
 * hide through a DelayedProgressHandler, so callers use the same calls with or without a delay.
 * The dialog is rebuilt in onResume and dropped in onPause. mDialogText keeps the text of a show
 * that fired while paused, so that dialog appears on the next resume. The class also shows styled
 * toasts for errors and plain text, applies the custom font wrapper when enabled, and starts an
 * unread count update on each resume.
 */
package co.eldenor.android.messenger.common.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import co.eldenor.android.messenger.common.DelayedProgressHandler;
import co.eldenor.android.messenger.common.ProgressCallbacks;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tasks.UpdateUnreadNotificationTask;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A base foundation activity that fragment activities should extend off.
 *
 */
public abstract class AbstractAsyncActivity extends BaseToolbarActivity implements ProgressCallbacks {

    private static final int TOAST_Y_OFFSET = 200;
    private static final int TOAST_X_OFFSET = 0;
    private static final String TAG = AbstractAsyncActivity.class.getName();

    private ProgressDialog mProgressDialog;
    private DelayedProgressHandler mProgressHandler;
    /**
     * Text of the progress wanted on screen, set by doShowProgress and doUpdateProgress and
     * cleared on pause and after a hide.
     */
    private String mDialogText;

    @Override
    public void attachBaseContext(Context base) {
      super.attachBaseContext(MainApplication.useCustomFont()
                                  ? CalligraphyContextWrapper.wrap(base) : base);
    }

    @Override
    public void onResume() {
        super.onResume();

        new UpdateUnreadNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // onPause clears this text, so it is non-null here only if a delayed show fired while
        // paused: doShowProgress stored the text but had no dialog to show it in.
        if (mDialogText != null) {
            showProgress(mDialogText);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        mDialogText = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With one or no back stack entries, back finishes the activity instead of popping its
        // last fragment.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (getSupportFragmentManager().getBackStackEntryCount() <= 1)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception caught call onSaveInstanceState", e);
        }
    }

    public void showException(Exception e) {
        showException(e, Gravity.TOP | Gravity.CENTER_HORIZONTAL, TOAST_X_OFFSET, TOAST_Y_OFFSET);
    }

    public void showException(Exception e, int gravity, int xOffset, int yOffset) {
        if (null != e) {
            String msg = e.getLocalizedMessage();
            // With no message, the class name is shown; for example, a bare NullPointerException
            // toasts "NullPointerException".
            if (msg == null || msg.isEmpty()) {
                msg = e.getClass().getSimpleName();
            }
            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            View view = toast.getView();
            if (view != null) {
                view.setBackgroundColor(CompatUtils.getColor(R.color.toast_error_bg));
            }
            toast.setGravity(gravity, xOffset, yOffset);
            toast.show();
        }
    }

    public void showShortToast(String txt) {
        showToast(txt, Toast.LENGTH_SHORT);
    }

    public void showLongToast(String txt) {
        showToast(txt, Toast.LENGTH_LONG);
    }

    private void showToast(String txt, int length) {
        // Blank text is logged and skipped rather than shown as an empty toast.
        if (StringUtils.isBlank(txt)) {
            Log.w(TAG, "Attempted to display a blank toast");
            return;
        }
        Toast toast = Toast.makeText(getApplicationContext(), txt, length);
        if (null != toast.getView()) {
            toast.getView().setBackgroundColor(CompatUtils.getColor(R.color.toast_normal_bg));
        }
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, TOAST_X_OFFSET, TOAST_Y_OFFSET);
        toast.show();
    }

    public void showProgress(String text) {
        // A zero delay still goes through the handler's queue, so the dialog appears on a later
        // pass of the loop, not during this call.
        showProgressDelayed(text, 0L);
    }

    public void showProgressDelayed(String text) {
        showProgressDelayed(text, DelayedProgressHandler.DEFAULT_LOADING_DELAY_MS);
    }

    public void showProgressDelayed(String text, long delayMs) {
        // The handler is created lazily, and the implicit no-argument Handler constructor binds it
        // to the looper of the thread that makes the first progress request.
        if (mProgressHandler == null) {
            mProgressHandler = new DelayedProgressHandler(this);
        }

        Message msg = new Message();
        msg.what = DelayedProgressHandler.MSG_SHOW;
        msg.obj = text;
        mProgressHandler.sendMessageDelayed(msg, delayMs);
    }

    public void updateProgress(String text) {
        doUpdateProgress(text);
    }

    public void hideProgress() {
        // If no show was ever requested there is no handler, and so nothing to hide.
        if (mProgressHandler != null) {
            mProgressHandler.sendEmptyMessage(DelayedProgressHandler.MSG_HIDE);
        }
    }

    @Override
    public void doShowProgress(String text) {
        mDialogText = text;
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(text);
            mProgressDialog.show();
        }
    }

    @Override
    public void doUpdateProgress(String text) {
        mDialogText = text;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(text);
        }
    }

    @Override
    public void doHideProgress() {
        if (mProgressDialog != null) {
            // Dismissal is posted to the main looper, and the runnable checks the field again
            // because onPause may clear it before the post runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    mDialogText = null;
                }
            });
        }
    }
}
