/*
 * Shows the passcode keyboard over a locked app and lets the user back in. Entries go to
 * PinLockInsertOperation, which checks them in the background. A wrong entry comes back through
 * the callback and clears the field. A match reaches handleSuccessfulPin, which moves to the UI
 * thread. Both that path and a ClientUnlockEvent end in unlock, which resets the lock's counters,
 * lets the next screen through and closes with RESULT_OK. The static sResumed flag, kept by
 * onResume and onPause, lets other code ask whether a lock screen is in front.
 */
package co.eldenor.android.messenger.passcode;

import android.app.Activity;
import android.os.Bundle;

import co.eldenor.android.messenger.event.ClientUnlockEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.PinLockInsertOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

/**
 * The lock screen: asks for the active user's passcode and closes with RESULT_OK once it matches,
 * or when the client is unlocked remotely. Back leaves the app unless the screen was opened to
 * confirm an action (extra return_to_app), in which case it returns RESULT_CANCELED.
 */
public class PasscodeUnlockActivity extends AbstractPasscodeKeyboardActivity {

    /**
     * True between onResume and onPause of any instance.
     */
    private static boolean sResumed;

    /**
     * Null when onCreate stopped early for lack of an active user. The entry and remote-unlock
     * handlers then do nothing.
     */
    private AbstractAppLock mAppLock;

    /**
     * Callers ask whether the lock screen is showing. It cannot be named isResumed: the framework
     * build used here has a final Activity.isResumed(), which a static method may not hide.
     */
    public static boolean isLockScreenResumed() {
        return sResumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            // The base class has already finished the activity.
            return;
        }
        mAppLock = AppLockManager.getInstance(sdkContext.getUserId()).getCurrentAppLock();
        // The keyboard follows the stored passcode's length and type.
        setPinCodeLength(mAppLock.getPasswordLength());
        setPinCodeTypeAsNumeric(mAppLock.isPasswordNumeric());
        // A caller-supplied action_message is left in place; otherwise the default prompt is
        // shown.
        if (getIntent().getStringExtra(ACTION_MESSAGE) == null) {
            getTopMessageView().setText(R.string.passcode_enter_passcode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on every pause, so the flag reads false while the screen is covered or in the
        // background.
        sResumed = false;
    }

    @Override
    public void onBackPressed() {
        if (shouldReturnToAppOnBack()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            // The app stays locked; it just goes to the background.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onPinLockInserted() {
        if (mAppLock == null) {
            return;
        }
        PinLockInsertOperation.execute(MainApplication.getAppContext(), mAppLock, getPinCodeEntry(), this,
                new OperationCallback<Boolean>() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(Boolean unlocked, Exception e) {
                        // Anything but TRUE counts as a wrong entry, including null after a
                        // failure. Once the activity is finishing, as after a match, no error is
                        // shown.
                        if (!Boolean.TRUE.equals(unlocked) && !isFinishing()) {
                            clearPinCodeEntry();
                            processWrongPasscodeError(mAppLock.getAttemptsLeft());
                        }
                    }
                }).registerFor(this);
    }

    /**
     * Called by PinLockInsertOperation on its background thread once the passcode matched.
     */
    public void handleSuccessfulPin(final AbstractAppLock appLock) {
        // unlock sets the result and finishes the activity, so it is moved onto the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unlock(appLock);
            }
        });
    }

    /**
     * A remote unlock from the management console.
     */
    @Subscribe
    public void onClientUnlock(ClientUnlockEvent event) {
        if (mAppLock != null) {
            unlock(mAppLock);
        }
    }

    private void unlock(AbstractAppLock appLock) {
        // Attempts and the lost-focus date are reset, so the lock counts from this unlock.
        appLock.resetPasscodeAttempts();
        appLock.resetLostFocusDate();
        // The activity shown next is the one that was locked, so it must not ask again.
        appLock.allowNextActivity();
        MainApplication.setUnlockPending(false);
        setResult(Activity.RESULT_OK);
        finish();
    }
}
