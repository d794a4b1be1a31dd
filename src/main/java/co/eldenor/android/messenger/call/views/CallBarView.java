/*
 * Shows a clickable bar with a status label and an elapsed-call timer. onCallJoined sets the
 * label, restarts the timer and subscribes to an interval operation whose ticks are written to the
 * timer text. It then colors the bar black when the call fragment is on top and green otherwise.
 * onCallEnded, and detaching from the window, stop the timer and hide the bar. A click reopens the
 * call screen while a call is active and otherwise hides the bar.
 */
package co.eldenor.android.messenger.call.views;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import co.eldenor.android.messenger.call.fragments.CallFragment;
import co.eldenor.android.messenger.common.activity.AbstractLoggedInActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.ObserveOperation;
import co.eldenor.messenger.R;

public class CallBarView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "CallBarView";

    /**
     * A packed ARGB value passed straight to setBackgroundColor, so black needs no resource
     * lookup, unlike green and yellow.
     */
    public static final int BLACK_BACKGROUND_COLOR = 0xff111111;

    private TextView mCallLabelTv;
    private TextView mCallLengthTv;
    private AppCompatActivity mActivity;
    /**
     * Only one interval operation is kept; resetTimer resets the current one before onCallJoined
     * replaces it.
     */
    private ObserveOperation mObserveOperation;

    public CallBarView(Context context) {
        super(context);
        setOnClickListener(this);
        setUpTextViews(context);
    }

    public CallBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setUpTextViews(context);
    }

    public void setActivity(AppCompatActivity activity) {
        mActivity = activity;
    }

    public void onCallJoined(AppCompatActivity activity) {
        mCallLabelTv.setText("In Call");
        // Resetting first stops the previous call's ticks from overwriting the new timer text.
        resetTimer();
        // Must come before the color changes below, because each color method does nothing while
        // mActivity is null.
        setActivity(activity);
        mObserveOperation = new ObserveOperation("INTERVAL", 0, 1, new ObserveOperation.ObserveCallBack() {
            @Override
            public void onNext(Long aLong) {
                // formatElapsedTime treats its argument as seconds, so a tick of 75 shows "01:15"
                // and 3725 shows "1:02:05".
                setCallLength(aLong);
            }

            @Override
            public void onCompletion() {

            }

            @Override
            public void onError() {

            }
        });
        setVisibility(View.VISIBLE);

        // For other activity types, the bar keeps whatever background it already had.
        if (activity instanceof AbstractLoggedInActivity) {
            if (((AbstractLoggedInActivity)activity).getTopFragment() instanceof CallFragment) {
                changeBackgroundToBlack();
            } else {
                changeBackgroundToGreen();
            }
        }
    }

    public void onCallEnded() {
        resetTimer();
        setVisibility(View.GONE);
    }

    /**
     * Also replaces the label; only onCallJoined sets it back to "In Call".
     */
    public void changeBackgroundToYellow() {

        if (mActivity != null) {
            mCallLabelTv.setText("Connecting");
            setBackgroundColor(ContextCompat.getColor(mActivity, R.color.connecting_color));
        }
    }

    public void changeBackgroundToGreen() {
        if (mActivity != null) {
            setBackgroundColor(ContextCompat.getColor(mActivity, R.color.at_green_primary));
        }
    }

    public void changeBackgroundToBlack() {
        if (mActivity != null) {
            setBackgroundColor(BLACK_BACKGROUND_COLOR);
        }
    }

    private void setUpTextViews(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        mCallLabelTv = new TextView(context);
        mCallLengthTv = new TextView(context);

        mCallLabelTv.setLayoutParams(params);
        mCallLengthTv.setLayoutParams(params);

        mCallLabelTv.setText("In Call");
        mCallLengthTv.setText("00:00");

        mCallLabelTv.setTextColor(CompatUtils.getColor(R.color.at_white_primary));
        mCallLengthTv.setTextColor(CompatUtils.getColor(R.color.at_white_primary));

        changeBackgroundToBlack();

        addView(mCallLabelTv);
        addView(mCallLengthTv);
    }

    private String getReadableTime(Long now) {
        return DateUtils.formatElapsedTime(now);
    }

    private void setCallLength(Long aLong) {
        mCallLengthTv.setText(getReadableTime(aLong));
    }

    private void resetTimer() {
        resetObserveOperation();
        mCallLengthTv.setText("00:00");
    }

    private void resetObserveOperation() {
        if (mObserveOperation != null) {
            mObserveOperation.reset();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onCallEnded();
        // Detaching hides the bar and stops the interval operation, so its ticks no longer update
        // this view.
        resetObserveOperation();
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing unless the activity set through setActivity or onCallJoined is a
        // MainActivity.
        if (mActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mActivity;
            if (mainActivity.getActivityCallHandler().inActiveCall()) {
                // The fragment is added only if it is not already on top, so repeated clicks do
                // not stack it.
                if (!(mainActivity.getTopFragment() instanceof CallFragment)) {
                    mainActivity.getActivityCallHandler().addCallFragment();
                }
            } else {
                onCallEnded();
            }
        }
    }
}
