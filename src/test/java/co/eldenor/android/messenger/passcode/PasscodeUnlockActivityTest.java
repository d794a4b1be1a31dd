package co.eldenor.android.messenger.passcode;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;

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
        Intent intent = AppTestSupport.nextStartedActivity(main, PasscodeUnlockActivity.class);
        assertTrue(MainApplication.isUnlockPending());
        PasscodeUnlockActivity unlock =
                Robolectric.buildActivity(PasscodeUnlockActivity.class, intent).setup().get();
        PasscodeKeyboard.type(unlock, "2468");

        AppTestSupport.waitUntil("the lock screen to close", unlock::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(MainApplication.isUnlockPending());
    }
}
