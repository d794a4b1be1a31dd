/*
 * Shows a single-choice list of passcode intervals, from immediate to one hour, trimmed to an
 * optional maximum. When the user taps an entry, the interval is saved to the user's current
 * AppLock, passed to onSet, and the dialog is dismissed. The constructor reads the current
 * interval once and builds the dialog, which getDialog then returns for display. labelForInterval
 * turns a number of seconds into the English label shown for each entry.
 */
package co.eldenor.android.messenger.passcode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import co.eldenor.android.messenger.common.dialog.AbstractCallbackDialog;
import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class ChangeIntervalDialog extends AbstractCallbackDialog<AlertDialog> {

    private static final String TAG = ChangeIntervalDialog.class.getCanonicalName();
    /**
     * Both constants are in seconds.
     */
    private static final int INTERVAL_HOUR = 60 * 60;
    private static final int INTERVAL_MINUTE = 60;
    /**
     * Must stay in ascending order. availablePinCodeIntervals stops at the first value over the
     * maximum, and list positions index straight into this array.
     */
    private static final int[] PINCODE_INTERVAL_SECONDS = {0, 5, 30, 1 * INTERVAL_MINUTE, 2
            * INTERVAL_MINUTE, 5 * INTERVAL_MINUTE, 10 * INTERVAL_MINUTE, 15 * INTERVAL_MINUTE,
            INTERVAL_HOUR};

    private final int mCurrentInterval;
    /**
     * A value of -1 means no maximum, so every interval is listed.
     */
    private final int mMaxInterval;
    private final String mSdkUserId;
    private AlertDialog mAlertDialog;

    public ChangeIntervalDialog(Context context, String sdkUserId, int maxInterval,
                                DialogCallback callback) {
        super(context, callback);
        mSdkUserId = sdkUserId;
        mMaxInterval = maxInterval;
        mCurrentInterval = AppLockManager.getInstance(sdkUserId).getCurrentAppLock().getPasswordInterval();
        // The fields must be assigned before setupView, because it builds the labels and the
        // checked item from mCurrentInterval and mMaxInterval.
        setupView();
        setupListeners();
    }

    @Override
    public AlertDialog getDialog() {
        return mAlertDialog;
    }

    private void setupView() {
        DialogInterface.OnClickListener selectionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set the interval in AppLock
                int timeSeconds = PINCODE_INTERVAL_SECONDS[which];
                Log.d(TAG, "Setting passcode interval to: " + String.valueOf(timeSeconds));
                AppLockManager.getInstance(mSdkUserId).getCurrentAppLock().setPasswordInterval(timeSeconds);
                onSet(timeSeconds);
                mAlertDialog.dismiss();
            }
        };

        mAlertDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.passcode_interval_title)
                .setSingleChoiceItems(availablePinCodeIntervals(), getCheckedItem(), selectionListener)
                .create();
    }

    private int getCheckedItem() {
        // A result of -1 leaves no entry checked. This applies to an unset interval (-1) and to
        // one above the maximum, which is not in the list.
        if (mCurrentInterval == -1 || (mMaxInterval != -1 && mCurrentInterval > mMaxInterval)) {
            return -1;
        }

        for (int i = 0; i < PINCODE_INTERVAL_SECONDS.length; i++) {
            // Only exact matches are checked. For example, 300 checks index 5, while 45 matches
            // nothing and returns -1.
            if (mCurrentInterval == PINCODE_INTERVAL_SECONDS[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns an array of the available PIN code intervals, obeying the maximum interval
     * (if one is set).
     *
     * @return the array of available pin intervals.
     */
    private CharSequence[] availablePinCodeIntervals() {
        List<CharSequence> intervals = new ArrayList<>();
        for (int interval : PINCODE_INTERVAL_SECONDS) {
            // Relies on the ascending order. For example, a maximum of 120 keeps 0, 5, 30, 60 and
            // 120, which gives five entries.
            if (mMaxInterval != -1 && interval > mMaxInterval) {
                break;
            }
            intervals.add(labelForInterval(interval));
        }

        return intervals.toArray(new CharSequence[intervals.size()]);
    }

    public static String labelForInterval(int interval) {

        // The singular forms are matched first, for exactly 1 second, 1 minute and 1 hour.
        switch (interval) {
            case 0:
                return "Immediate";
            case 1:
                return "After " + String.valueOf(interval) + " second";
            case INTERVAL_MINUTE:
                return "After " + String.valueOf(interval / INTERVAL_MINUTE) + " minute";
            case INTERVAL_HOUR:
                return "After " + String.valueOf(interval / INTERVAL_HOUR) + " hour";
        }

        // Other values use plural units with integer division. For example, 30 gives "After 30
        // seconds", 600 gives "After 10 minutes" and 7200 gives "After 2 hours".
        if (interval < INTERVAL_MINUTE) {
            return "After " + String.valueOf(interval) + " seconds";
        } else if (interval < INTERVAL_HOUR) {
            return "After " + String.valueOf(interval / INTERVAL_MINUTE) + " minutes";
        } else {
            return "After " + String.valueOf(interval / INTERVAL_HOUR) + " hours";
        }
    }
}
