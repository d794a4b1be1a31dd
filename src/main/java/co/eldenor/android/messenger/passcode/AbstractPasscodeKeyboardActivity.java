/*
 * Shows a PIN entry screen where a masked EditText drives a row of dot images, and passes each
 * complete entry to subclasses through onPinLockInserted. updatePinCodeField installs filters that
 * cap the entry at the configured length and, in numeric mode, reject non-digit input. Every text
 * change redraws the dots and fires the callback once the entry reaches full length. Lock state is
 * held per active user in AppLockManager. While unlocking is not allowed, lockApp hides the dots
 * and keyboard and a one-second Timer updates a countdown message until unlockApp restores input
 * on the main thread.
 */
package co.eldenor.android.messenger.passcode;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.common.component.SimpleTextWatcher;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An abstract class for implementing activities requiring a pin code input using a simple
 * keyboard.
 */
abstract class AbstractPasscodeKeyboardActivity extends BaseToolbarActivity {

    /**
     * Pixel offsets shared by both error toasts, which are anchored to the top centre of the
     * screen and moved 30 px down.
     */
    private static final int TOAST_GRAVITY_Y_OFFSET = 30;
    private static final int TOAST_GRAVITY_X_OFFSET = 0;
    private static final String TAG = AbstractPasscodeKeyboardActivity.class.getCanonicalName();

    /**
     * Intent extra read in onCreate. Its boolean value is exposed through shouldReturnToAppOnBack
     * and defaults to false when the extra is absent.
     */
    protected static final String EXTRA_RETURN_TO_APP = "return_to_app";

    public static final String ACTION_TYPE = "action_type";
    public static final String ACTION_MESSAGE = "message";
    public static final String EXTRA_SYNC_POLICIES = "sync_policies";

    public static final String PINCODE_INTERVAL = "pincode_interval";
    public static final String PINCODE_LENGTH = "pincode_length";
    public static final String PINCODE_IS_NUMERIC = "pincode_is_numeric";

    /**
     * Used by scheduleApplockTimer: the first tick runs one second after scheduling, and later
     * ticks follow every second.
     */
    private static final long APPLOCK_TIMER_DELAY_MS = 1000L;
    private static final long APPLOCK_TIMER_PERIOD_MS = 1000L;

    @BindView(R.id.passcode_view)
    View mPinCodeView;

    @BindView(R.id.top_message)
    TextView mTopMessage;

    @BindView(R.id.pin_code_dots)
    LinearLayout mPinCodeDots;

    @BindView(R.id.pin_code_field)
    EditText mPinCodeField;

    /**
     * Stays null until the first lock. Each schedule replaces it. onPause cancels it but keeps the
     * reference, so onResume can tell that a lock countdown was running.
     */
    private Timer mAppLockTimer;

    /**
     * Target entry length. The default is 4, and setPinCodeLength only accepts values from 4 to
     * 10.
     */
    private int mPinCodeLength = 4;

    private boolean mIsPinCodeNumeric = true;

    private boolean mShouldReturnToAppOnBack;

    public boolean shouldReturnToAppOnBack() {
        return mShouldReturnToAppOnBack;
    }

    /**
     * Numeric filter. In Android's InputFilter, returning null keeps the inserted text unchanged
     * and returning "" drops the whole insertion.
     */
    private InputFilter filterOnlyNumber = new InputFilter() {
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart,
                                   int dend) {

            if (src.length() > mPinCodeLength) {
                return src.subSequence(0, mPinCodeLength);
            }

            // An empty source is a deletion, such as backspace. Returning null lets it through
            // unchanged.
            if(src.length() == 0) {
                return null;
            }

            try {
                // Each character is parsed on its own, and any non-digit throws
                // NumberFormatException. For example, pasting "12a" parses '1' and '2', throws on
                // 'a', and inserts nothing.
                for(int i=0 ; i<src.length() ; i++) {
                    int number = Integer.parseInt(String.valueOf(src.charAt(i)));
                    if(number < 0 || number > 9) {
                        return "";
                    }
                }

                return src;
            } catch (NumberFormatException ex) {
                return "";
            }
        }
    };

    /**
     * Text-mode filter. It only caps the length of the insertion and accepts any characters.
     */
    private InputFilter filterText = new InputFilter() {
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart,
                                   int dend) {
            if (src.length() > mPinCodeLength) {
                return src.subSequence(0, mPinCodeLength);
            }

            if(src.length() == 0) {
                return null;
            }

            return src;
        }
    };

    public TextView getTopMessageView() {
        return mTopMessage;
    }

    /**
     * Returns the raw typed text, not the masked form shown on screen.
     */
    public String getPinCodeEntry() {
        return mPinCodeField.getText().toString();
    }

    public boolean setPinCodeLength(int pinCodeLength) {
        // Out-of-range values return false and leave both the length and the filters unchanged. On
        // success, updatePinCodeField reapplies the filters and redraws the dots.
        if(pinCodeLength < 4 || pinCodeLength > 10) {
            return false;
        }

        mPinCodeLength = pinCodeLength;
        updatePinCodeField();
        return true;
    }

    public void setPinCodeTypeAsNumeric(boolean pinCodeIsNumeric) {
        mIsPinCodeNumeric = pinCodeIsNumeric;
        updatePinCodeField();
    }

    public void clearPinCodeEntry() {
        // Setting empty text runs the text watcher, which redraws all dots as empty. The callback
        // does not fire because the length is at least 4.
        mPinCodeField.setText("");
        mPinCodeField.requestFocus();
    }

    /**
     * Runs after every edit. With a length of 4, typing the fourth character triggers
     * onPinLockInserted. The LengthFilter stops the text from growing past the target.
     */
    private TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            displayEnteredPins();
            if(mPinCodeField.getText().length() == mPinCodeLength) {
                onPinLockInserted();
            }
        }
    };

    /**
     * Subclass hook, called once the entry reaches mPinCodeLength characters.
     */
    public abstract void onPinLockInserted();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_keyboard);
        ButterKnife.bind(this);

        setupActionBar(1);

        // With no active user, the activity finishes before any field setup. The return skips the
        // listeners and filters.
        if (MainApplication.getActiveUserContext() == null) {
            Log.w(TAG, "Finishing during onCreate because activeUserContext is null");
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // The top message is replaced only when the extra holds a non-null string; otherwise
            // the layout's text stays.
            if (extras.containsKey(ACTION_MESSAGE)) {
                String topMessageText = extras.getString(ACTION_MESSAGE);
                if(topMessageText != null) {
                    mTopMessage.setText(topMessageText);
                }
            }

            if (extras.containsKey(EXTRA_RETURN_TO_APP)) {
                mShouldReturnToAppOnBack = extras.getBoolean(EXTRA_RETURN_TO_APP, false);
            }
        }

        setupPinCodeField();

        // Tapping the passcode area reopens the keyboard. While the app is locked, showKeyboard
        // does nothing.
        mPinCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restart the applock timer if it was running before and the app is still locked
        if (mAppLockTimer != null && !canUnlockApp()) {
            scheduleApplockTimer();
        }

        // Checked on every resume. If unlocking is still not allowed, lockApp hides input and
        // schedules the countdown; otherwise the keyboard is shown for entry.
        if (!canUnlockApp()) {
            lockApp();
        } else {
            showKeyboard();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown while the activity is paused. The field is not cleared, so onResume
        // can reschedule it.
        if(mAppLockTimer != null) {
            mAppLockTimer.cancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks for the keyboard again after a configuration change, such as rotation.
        showKeyboard();
    }

    private void setupPinCodeField() {
        // The listener and password masking are attached once. updatePinCodeField then applies the
        // filters and draws the initial empty dots.
        mPinCodeField.addTextChangedListener(textWatcher);
        mPinCodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        updatePinCodeField();
    }

    private void updatePinCodeField() {

        // Chooses the content rule from mIsPinCodeNumeric: digits with a number input type, or any
        // text.
        InputFilter filterStrategy = filterText;
        int inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        if (mIsPinCodeNumeric) {
            filterStrategy = filterOnlyNumber;
            inputType = InputType.TYPE_CLASS_NUMBER;
        }

        // The LengthFilter comes first and caps the whole text at mPinCodeLength; the second
        // filter then applies the content rule. Each call replaces both filters, so the two
        // setters always reinstall them.
        InputFilter[] filterArr = new InputFilter[2];
        filterArr[0] = new InputFilter.LengthFilter(mPinCodeLength);
        filterArr[1] = filterStrategy;

        mPinCodeField.setFilters(filterArr);
        mPinCodeField.setInputType(inputType);
        displayEnteredPins();
        showKeyboard();
    }

    public void showKeyboard() {
        // While locked, no focus is taken and no keyboard is shown.
        if(!canUnlockApp()) {
            return;
        }

        mPinCodeField.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mPinCodeField, InputMethodManager.SHOW_IMPLICIT);
        // Also asks the window to keep the soft input visible, in addition to the one-time
        // showSoftInput request.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void hideKeyboard() {
        // Counterpart of showKeyboard, used by lockApp to hide input while locked.
        InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mPinCodeField.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    /**
     * Processes a wrong passcode.
     *
     * @param passcodeAttemptsLeft Number of attempts left
     * @return True if still more attempts left before lock, otherwise false if no more attempts left
     */
    public boolean processWrongPasscodeError(int passcodeAttemptsLeft) {
        String message = getString(R.string.passcode_wrong_passcode) + "\n";

        // For example, 3 attempts gives the wrong-passcode text, a newline and "3" plus the plural
        // string, while 1 uses the singular string. Zero or a negative number shows only the
        // locked text and locks the app.
        if (passcodeAttemptsLeft > 1) {
            message += passcodeAttemptsLeft + " " + getString(R.string.passcode_attempts_left);
        } else if (passcodeAttemptsLeft == 1) {
            message += passcodeAttemptsLeft + " " + getString(R.string.passcode_attempt_left);
        } else {
            message = getString(R.string.passcode_app_locked);
            lockApp();
        }

        Toast errorToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        errorToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, TOAST_GRAVITY_X_OFFSET,
                TOAST_GRAVITY_Y_OFFSET);
        errorToast.show();

        // True only when passcodeAttemptsLeft is greater than 0, matching the branch that locked
        // the app.
        return !(passcodeAttemptsLeft <= 0);
    }

    public void showMismatchedPasscodeError() {
        String message = getString(R.string.passcode_mismatched_passcode);
        Toast errorToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        errorToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, TOAST_GRAVITY_X_OFFSET,
                TOAST_GRAVITY_Y_OFFSET);
        errorToast.show();
    }

    private void lockApp() {

        // The dots and keyboard are hidden before the user check, so input stays hidden even when
        // no user exists. In that case no timer is scheduled.
        mPinCodeDots.setVisibility(View.INVISIBLE);
        hideKeyboard();

        SdkContext sdkContext = MainApplication.getActiveUserContext();

        if (sdkContext == null) {
            Log.w(TAG, "Failed to lock app because activeUserContext is null");
            return;
        }

        String lockedIdentity = sdkContext.getUserId();

        // Setup the applock time
        if (AppLockManager.getInstance(lockedIdentity).getCurrentAppLock()
                .secondsBeforeAppUnlock() == 0) {
            // The lock time is set to now only when secondsBeforeAppUnlock reports 0. Otherwise
            // the stored time is kept, for example when lockApp runs again on resume.
            AppLockManager.getInstance(lockedIdentity).getCurrentAppLock().setApplockTime(new Date());
        }

        getTopMessageView().setText(getString(R.string.passcode_app_locked));
        // Starts the countdown ticks that update the top message and later unlock.
        scheduleApplockTimer();
    }

    private boolean canUnlockApp() {

        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // A missing active user counts as locked, so showKeyboard and the timer treat it as
        // "cannot unlock".
        if (sdkContext == null) {
            return false;
        }

        return AppLockManager.getInstance(sdkContext.getUserId()).getCurrentAppLock().canUnlockApp();
    }

    /**
     * Schedules the mAppLockTimer to fire after a specific delay, and with a specific period.
     */
    private void scheduleApplockTimer() {
        // A fresh Timer is made on every call. A Timer left from an earlier call is cancelled
        // first.
        if (mAppLockTimer != null) {
            mAppLockTimer.cancel();
        }
        mAppLockTimer = new Timer();
        // The task runs on the Timer's own thread. Any view update is therefore posted to the main
        // looper, because Android views may only be changed from the main thread.
        mAppLockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (canUnlockApp()) {
                    // unlockApp posts its own UI work to the main thread. The timer then cancels
                    // itself from inside its task, so no further ticks run.
                    unlockApp();
                    mAppLockTimer.cancel();
                } else {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This reads the active user context with a null check, like
                            // canUnlockApp.
                            SdkContext sdkContext = MainApplication.getActiveUserContext();
                            if (sdkContext == null) {
                                return;
                            }
                            int appLockSeconds = AppLockManager.getInstance(sdkContext
                                    .getUserId()).getCurrentAppLock()
                                    .secondsBeforeAppUnlock();
                            // For example, with 12 seconds left the message becomes the locked
                            // string, then ": 12 ", then the seconds-left string.
                            String topMessageString = getString(R.string.passcode_app_locked) + ": "
                                    + String.valueOf(appLockSeconds) + " "
                                    + getString(R.string.passcode_app_locked_seconds_left);
                            getTopMessageView().setText(topMessageString);
                        }
                    });
                }
            }
        }, APPLOCK_TIMER_DELAY_MS, APPLOCK_TIMER_PERIOD_MS);
    }

    /**
     * Safe to call from the Timer thread because all work is posted to the main looper. It
     * restores the dots and keyboard, resets the attempt count and shows the enter-passcode
     * prompt.
     */
    public void unlockApp() {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                mPinCodeDots.setVisibility(View.VISIBLE);
                showKeyboard();

                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if (sdkContext != null) {
                    AppLockManager.getInstance(sdkContext.getUserId())
                            .getCurrentAppLock().resetPasscodeAttempts();
                }
                getTopMessageView().setText(R.string.passcode_enter_passcode);
            }
        });
    }

    private void displayEnteredPins() {
        // Redraws the dots from the current text length against the target length.
        displayPins(mPinCodeField.length(), mPinCodeLength);
    }

    /**
     * Rebuilds the dot row from scratch on each call. The mPinCodeLength parameter shadows the
     * field of the same name.
     */
    private void displayPins(int numberEntered, int mPinCodeLength) {
        mPinCodeDots.removeAllViews();

        Drawable dotEmpty = CompatUtils.getDrawable(getResources(), R.drawable.pin_code_dot_empty);
        Drawable dotFull = CompatUtils.getDrawable(getResources(), R.drawable.pin_code_dot_full);

        int dotImageSide = (int) getResources().getDimension(R.dimen.passcode_pin_size);
        // The gap shrinks as the length grows, using integer division. If the dimension resolves
        // to 20 px, a length of 4 gives (20/4)*4 = 20 px and a length of 6 gives (20/6)*4 = 12 px.
        int spaceSize = (((int) getResources().getDimension(R.dimen.passcode_pin_size)
                / mPinCodeLength)) * 4;

        for (int i = 0; i < mPinCodeLength; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(dotImageSide, dotImageSide));
            // The first numberEntered dots are full. For example, with 2 entered of 4, dots 0 and
            // 1 are full and dots 2 and 3 are empty.
            if (i + 1 <= numberEntered) {
                imageView.setImageDrawable(dotFull);
            } else {
                imageView.setImageDrawable(dotEmpty);
            }
            mPinCodeDots.addView(imageView);

            // A gap is added only between dots, so there is none after the last dot.
            if (i < mPinCodeLength - 1) {
                Space space = new Space(this);
                space.setLayoutParams(new LinearLayout.LayoutParams(spaceSize, spaceSize));
                mPinCodeDots.addView(space);
            }

        }
    }
}
