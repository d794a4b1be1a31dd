/*
 * Hides the soft keyboard and tells a listener once it is really gone. The constructor measures
 * MainActivity's main view. If the keyboard covers it, the constructor registers a global layout
 * listener and asks for the keyboard to hide; otherwise it reports hidden at once. On each layout
 * pass the listener repeats the hide request until the keyboard no longer shows, then reports
 * hidden and unregisters itself. For activities other than MainActivity, nothing is registered and
 * the callback never fires.
 */
package co.eldenor.android.messenger.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.messenger.R;

public class KeyboardHiddenHelper {
    private static String TAG = KeyboardHiddenHelper.class.getSimpleName();

    private OnKeyboardChangeListener mOnKeyboardChangeListener;
    private Activity mActivity;

    public KeyboardHiddenHelper(Activity activity, OnKeyboardChangeListener changeListener) {
        mActivity = activity;
        mOnKeyboardChangeListener = changeListener;

        // The listener is attached before hideKeyboard, so the layout pass caused by the keyboard
        // closing is seen.
        if (mActivity instanceof MainActivity) {
            if (isKeyboardShowing(((MainActivity) mActivity).mActivityView)) {
                attachGlobalLayoutListener();
                SystemUiHelper.hideKeyboard(mActivity);
            } else {
                mOnKeyboardChangeListener.onKeyboardHidden();
            }
        }
    }

    private void removeGlobalLayoutListener() {
        View layout = mActivity.findViewById(R.id.fragment_container);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.removeOnGlobalLayoutListener(mKeyboardListener);
    }

    private void attachGlobalLayoutListener() {
        ViewTreeObserver vto = ((MainActivity) mActivity).mActivityView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(mKeyboardListener);
    }

    /**
     * This field initializer runs before the constructor body, so mKeyboardListener is already set
     * when the constructor attaches it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mActivity instanceof MainActivity) {
                LinearLayout mainLayout = ((MainActivity) mActivity).mActivityView;
                if (isKeyboardShowing(mainLayout)) {
                    // keyboard still up.
                    SystemUiHelper.hideKeyboard(mActivity);
                } else {
                    // The callback fires before removal, and it fires at most once per
                    // registration because the listener detaches here.
                    mOnKeyboardChangeListener.onKeyboardHidden();
                    removeGlobalLayoutListener();
                }
            }
        }
    };

    private boolean isKeyboardShowing(View parent) {
        // keyboard counts as showing when it covers more than 15% of the root view height
        Rect r = new Rect();
        parent.getWindowVisibleDisplayFrame(r);
        // This is the part of the root height below the visible window frame, which is the area
        // the keyboard takes.
        int heightDiff = parent.getRootView().getHeight() - (r.bottom);

        // A root height of 2000 sets the threshold at 300 pixels, so a 700-pixel gap counts as
        // showing and a 100-pixel gap does not.
        boolean showing = heightDiff > parent.getRootView().getHeight() * 0.15;
        Log.d(TAG, "Is keyboard showing - " + showing);
        return showing;
    }

    public interface OnKeyboardChangeListener {
        void onKeyboardHidden();
    }
}
