/*
 * Passcode test helpers. type enters a code into a passcode screen and waits for the screen to
 * react. setPasscode stores a code on a user's current app lock directly, without going through
 * the screens.
 */
package co.eldenor.android.messenger.passcode;

import android.app.Activity;
import android.widget.EditText;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.messenger.R;

/** Types passcodes on the passcode keyboard screens as a user does. */
public final class PasscodeKeyboard {

    /**
     * The class holds only static helpers and is not instantiated.
     */
    private PasscodeKeyboard() {
    }

    /** Types the code and waits until the screen has taken it (field cleared or screen closed). */
    public static void type(Activity screen, String code) throws InterruptedException {
        EditText field = screen.findViewById(R.id.pin_code_field);
        // The whole code is set at once; the wait ends when the screen clears the field for the
        // next entry or finishes.
        field.setText(code);
        AppTestSupport.waitUntil("the passcode to be taken",
                () -> screen.isFinishing() || field.getText().length() == 0);
    }

    /** Gives the user this passcode, as the set-passcode screen saves it, and turns the lock on. */
    public static AbstractAppLock setPasscode(String userId, String code) {
        AbstractAppLock lock = AppLockManager.getInstance(userId).getCurrentAppLock();
        // The length comes from the code itself, so "1111" gives 4.
        lock.setPasswordLength(code.length());
        lock.setPassword(code, false);
        // The lock is turned on after the password is stored; the returned lock lets tests check
        // the stored code.
        AppLockManager.getInstance(userId).enablePasscodeIfSet(true);
        return lock;
    }
}
