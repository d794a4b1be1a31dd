/*
 * Walks the user through a small step machine that checks the current passcode, takes a new one
 * and confirms it, then stores it on the user's app lock or clears it. onCreate reads the intent
 * extras into fields and picks the first step. Each finished keyboard entry is posted to the main
 * thread, where handleEntry routes it by mStep. showStep switches the keyboard to that step's
 * rules and empties the field. Every successful path ends in finishWithChange, and Back always
 * cancels.
 */
package co.eldenor.android.messenger.passcode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.management.PolicyEnforcementUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

/**
 * Sets, changes or removes the active user's passcode, by extra action_type: 102 enable, 103
 * disable, 104 change. Change and disable first check the current passcode; enable and change
 * ask for the new one twice. Extras pincode_length, pincode_is_numeric and pincode_interval (-1
 * for none) give the rules for the new passcode; with sync_policies the policy check is fired
 * once done. Ends with RESULT_OK after a change was saved.
 */
public class PasscodeManagePasswordActivity extends AbstractPasscodeKeyboardActivity {

    private static final int STEP_VERIFY_CURRENT = 0;
    private static final int STEP_ENTER_NEW = 1;
    private static final int STEP_CONFIRM_NEW = 2;

    private AbstractAppLock mAppLock;
    private int mActionType;
    private int mStep;
    private int mNewLength;
    private boolean mNewIsNumeric;
    private int mNewInterval;
    private boolean mSyncPolicies;
    private String mNewPasscode;
    /**
     * Bound to the main looper, so posted entries run on the UI thread after the current
     * text-change callback has returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            // The base class has already finished the activity.
            return;
        }
        // Every later step works on this one lock. It stays null when onCreate returned early
        // above, which handleEntry checks for.
        mAppLock = AppLockManager.getInstance(sdkContext.getUserId()).getCurrentAppLock();

        mActionType = getIntent().getIntExtra(ACTION_TYPE, MainApplication.REQUEST_ENABLE_PASSCODE);
        // Length and numeric type default to the current lock's own settings, so a caller that
        // passes only action_type keeps the same rules.
        mNewLength = getIntent().getIntExtra(PINCODE_LENGTH, mAppLock.getPasswordLength());
        mNewIsNumeric = getIntent().getBooleanExtra(PINCODE_IS_NUMERIC, mAppLock.isPasswordNumeric());
        // -1 means the stored lock interval is left as it is, because saveNewPasscode skips it.
        mNewInterval = getIntent().getIntExtra(PINCODE_INTERVAL, -1);
        mSyncPolicies = getIntent().getBooleanExtra(EXTRA_SYNC_POLICIES, false);

        // Enabling never checks an old passcode. The other actions also skip the check when
        // isPasswordLocked is false, and start at the new-passcode step.
        if (mActionType != MainApplication.REQUEST_ENABLE_PASSCODE && mAppLock.isPasswordLocked()) {
            showStep(STEP_VERIFY_CURRENT);
        } else {
            showStep(STEP_ENTER_NEW);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Runs from the field's text watcher, so the next step is posted rather than clearing the
     * field while its change is still being reported.
     */
    @Override
    public void onPinLockInserted() {
        final String entry = getPinCodeEntry();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleEntry(entry);
            }
        });
    }

    private void handleEntry(String entry) {
        // A posted entry can run after finish. mAppLock is null when onCreate stopped early.
        if (mAppLock == null || isFinishing()) {
            return;
        }
        switch (mStep) {
            case STEP_VERIFY_CURRENT:
                // The attempt is counted before the check, so a right entry is counted too, until
                // the reset below clears it.
                mAppLock.incrementPasscodeAttempts();
                if (!mAppLock.verifyPassword(entry)) {
                    clearPinCodeEntry();
                    processWrongPasscodeError(mAppLock.getAttemptsLeft());
                    return;
                }
                mAppLock.resetPasscodeAttempts();
                if (mActionType == MainApplication.REQUEST_DISABLE_PASSCODE) {
                    // For disable, the passcode is cleared before the lock is disabled. For
                    // change, the user goes on to pick the new passcode instead.
                    mAppLock.setPassword(null, true);
                    mAppLock.disable();
                    finishWithChange();
                } else {
                    showStep(STEP_ENTER_NEW);
                }
                break;
            case STEP_ENTER_NEW:
                // Held only until the confirm step. A mismatch sends the user back here, and the
                // next entry replaces it.
                mNewPasscode = entry;
                showStep(STEP_CONFIRM_NEW);
                break;
            case STEP_CONFIRM_NEW:
                if (entry.equals(mNewPasscode)) {
                    saveNewPasscode(entry);
                    finishWithChange();
                } else {
                    showMismatchedPasscodeError();
                    showStep(STEP_ENTER_NEW);
                }
                break;
        }
    }

    private void showStep(int step) {
        // mStep is set first, so the next posted entry is routed to this step.
        mStep = step;
        if (step == STEP_VERIFY_CURRENT) {
            // The verify step uses the stored passcode's length and type. The new-passcode steps
            // use the requested rules.
            setPinCodeLength(mAppLock.getPasswordLength());
            setPinCodeTypeAsNumeric(mAppLock.isPasswordNumeric());
            // When the caller passed action_message, such as the old-passcode prompt from
            // settings, the top text is left as the caller set it.
            if (getIntent().getStringExtra(ACTION_MESSAGE) == null) {
                getTopMessageView().setText(R.string.passcode_enter_passcode);
            }
        } else {
            setPinCodeLength(mNewLength);
            setPinCodeTypeAsNumeric(mNewIsNumeric);
            if (step == STEP_ENTER_NEW) {
                getTopMessageView().setText(R.string.passcode_enter_passcode);
            } else {
                getTopMessageView().setText("Confirm passcode");
            }
        }
        // Every step starts from an empty field, including the return after a wrong entry or a
        // mismatch.
        clearPinCodeEntry();
    }

    /**
     * The rules are stored before the passcode, so policy checks see a complete setup.
     */
    private void saveNewPasscode(String passcode) {
        // The stored length comes from the passcode actually entered, not from mNewLength.
        mAppLock.setPasswordLength(passcode.length());
        mAppLock.setPasswordAsNumeric(mNewIsNumeric);
        if (mNewInterval != -1) {
            mAppLock.setPasswordInterval(mNewInterval);
        }
        mAppLock.setPassword(passcode, false);
        // The new passcode starts with no counted attempts and a fresh lost-focus date before the
        // lock is enabled.
        mAppLock.resetPasscodeAttempts();
        mAppLock.resetLostFocusDate();
        mAppLock.enable();
    }

    private void finishWithChange() {
        hideKeyboard();
        // The policy check runs only when the caller asked for it with sync_policies, and only
        // after the change is stored.
        if (mSyncPolicies) {
            PolicyEnforcementUtils.firePolicyEnforced();
        }
        setResult(Activity.RESULT_OK);
        finish();
    }
}
