/*
 * Static helpers that act on an activity's window: hiding the soft keyboard, detecting it from the
 * visible frame, toggling keep-screen-on and restoring the system bars.
 */
package co.eldenor.android.messenger.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard, screen-on and system bar helpers for activities.
 */
public final class SystemUiHelper {

    /**
     * The keyboard counts as showing when it covers more than this share of the root view, as in
     * KeyboardHiddenHelper.
     */
    private static final double KEYBOARD_MIN_HEIGHT_RATIO = 0.15;

    private SystemUiHelper() {}

    /**
     * Called when the call screen shows. The call screen leaves the system bars as they are, so
     * there is nothing to hide here; removeImmersiveListener restores the bars when it goes.
     */
    public static void addImmersiveListener() {
    }

    /**
     * Shows the activity's system bars again and stops listening to their visibility.
     */
    public static void removeImmersiveListener(Activity activity) {
        // A null activity is allowed and does nothing.
        if (activity == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        // The listener is removed first, so the change back to visible bars is not reported to it.
        decorView.setOnSystemUiVisibilityChangeListener(null);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Hides the soft keyboard from the activity's focused view, or from its window when nothing
     * has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service the keyboard is left alone.
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // The decor view stands in so that there is still a window token to hide the keyboard
            // from.
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the visible part of the window is shorter than the root view by more than 15% of
     * its height, which is what a shown soft keyboard does.
     */
    public static boolean isKeyboardShowing(Activity activity) {
        View rootView = activity.getWindow().getDecorView().getRootView();
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // Example: a root height of 2000 px and a visible bottom of 1400 px give 600 > 300, so the
        // keyboard counts as showing; a bottom of 1900 (a 100 px bar) gives 100 < 300, so it does
        // not.
        int heightDiff = rootView.getHeight() - r.bottom;
        return heightDiff > rootView.getHeight() * KEYBOARD_MIN_HEIGHT_RATIO;
    }

    /**
     * Keeps the screen from turning off while the activity's window shows, or lets it again.
     */
    public static void keepScreenOn(Activity activity, boolean keepOn) {
        if (keepOn) {
            // The flag acts only while this window is shown, so nothing stays held once the
            // activity is gone.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
