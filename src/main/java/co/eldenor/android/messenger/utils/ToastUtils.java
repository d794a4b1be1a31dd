package co.eldenor.android.messenger.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import co.eldenor.messenger.R;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showShortToast(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, CharSequence message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    private static void showToast(Context context, CharSequence message, int length) {
        Toast toast = Toast.makeText(context, message, length);
        // Shown at top center, offset 200 px down by the constants below.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                TOAST_GRAVITY_X_OFFSET, TOAST_GRAVITY_Y_OFFSET);

        toast.show();
    }

    /**
     * Standard method for how {@link Exception}s should be displayed in a red toast
     * CENTERED horizontally and at the TOP of the window; in terms of content, use the
     * exception's localized message if defined otherwise use the exception's simple
     * class name as the message.
     *
     * @param context The context you want to show the toast in.
     * @param e       The exception that should be used in displaying the toast.
     */
    public static void showExceptionToast(Context context, Exception e) {
        String localizedMessage = e.getLocalizedMessage();
        // A null or empty localized message falls back to the class name, for example
        // "IllegalStateException".
        CharSequence message = (localizedMessage == null || localizedMessage.isEmpty() ?
                e.getClass().getSimpleName() :
                localizedMessage);

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        View toastView = toast.getView();
        // getView() can return null on newer Android versions; the toast then shows without the
        // red background.
        if (toastView != null) {
            toastView.setBackgroundColor(CompatUtils.getColor(R.color.toast_error_bg));
        }
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                TOAST_GRAVITY_X_OFFSET, TOAST_GRAVITY_Y_OFFSET);

        toast.show();
    }

    /**
     * Pixel offsets shared by both toast styles.
     */
    private static final int TOAST_GRAVITY_Y_OFFSET = 200;

    private static final int TOAST_GRAVITY_X_OFFSET = 0;
}
