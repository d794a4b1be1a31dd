/*
 * Two tests cover the unlock screen. With the right passcode it finishes with RESULT_OK and clears
 * the app's pending unlock. With wrong codes it counts the attempts down and then locks its
 * keyboard. In the first test MainActivity starts the screen itself, because the passcode is
 * enabled; in the second the screen is built straight from an intent.
 */
package co.eldenor.android.messenger.passcode;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasscodeUnlockActivityTest {

    @Test
    public void theRightPasscodeUnlocksTheApp() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-unlock", "secret-1");
        PasscodeKeyboard.setPasscode(user.getUserId(), "2468");
        // As when the app starts again with a passcode set (MainApplication.loadSdk).
        AppLockManager.getInstance(user.getUserId()).enablePasscodeIfSet(false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starting the unlock screen, together with the pending flag, shows the lock
        // took effect before any code is typed.
        Intent intent = AppTestSupport.nextStartedActivity(main, PasscodeUnlockActivity.class);
        assertTrue(MainApplication.isUnlockPending());
        PasscodeUnlockActivity unlock =
                Robolectric.buildActivity(PasscodeUnlockActivity.class, intent).setup().get();
        PasscodeKeyboard.type(unlock, "2468");

        // The screen may close a while after the code is taken, so closing is polled.
        AppTestSupport.waitUntil("the lock screen to close", unlock::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(MainApplication.isUnlockPending());
    }

    /**
     * Wrong passcodes: each one is counted and told, the app stays locked, and when no attempt is
     * left the keyboard is locked for a while.
     */
    @Test
    public void wrongPasscodesAreCountedUntilTheKeyboardLocks() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-wrong", "secret-1");
        AbstractAppLock lock = PasscodeKeyboard.setPasscode(user.getUserId(), "2468");
        Intent intent = new Intent(MainApplication.getAppContext(), PasscodeUnlockActivity.class);
        PasscodeUnlockActivity unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class, intent).setup().get();

        PasscodeKeyboard.type(unlock, "1111");
        // One wrong code leaves 9 attempts, so there are 10 in all, and the toast reports the
        // count.
        AppTestSupport.waitUntil("the warning", () -> ShadowToast.showedToast("Wrong passcode\n9 attempts left"));
        assertFalse(unlock.isFinishing());

        // Nine more wrong codes, with left counting from 8 down to 0, use up the remaining
        // attempts: ten wrong codes in all.
        for (int left = 8; left >= 0; left--) {
            PasscodeKeyboard.type(unlock, "1111");
        }
        assertEquals(0, lock.getAttemptsLeft());
        // A positive wait means the keyboard unlocks again after some time.
        assertTrue(lock.secondsBeforeAppUnlock() > 0);
        // While the keyboard is locked, the dots are hidden but keep their space.
        assertEquals(View.INVISIBLE, unlock.findViewById(R.id.pin_code_dots).getVisibility());
        assertTrue(((TextView) unlock.findViewById(R.id.top_message)).getText().toString().startsWith("App locked"));
        // The app stays locked, because the screen is still open.
        assertFalse(unlock.isFinishing());
    }
}
