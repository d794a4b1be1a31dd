package co.eldenor.android.messenger.passcode;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.settings.SettingsScreen;
import co.eldenor.android.sdk.context.SdkContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePasscodeTest {

    @Test
    public void changingThePasscodeAsksForTheOldOneFirst() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-change", "secret-1");
        AbstractAppLock lock = PasscodeKeyboard.setPasscode(user.getUserId(), "1111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);

        SettingsScreen.tapRow(main, "Passcode");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = AppTestSupport.nextStartedActivity(main, PasscodeManagePasswordActivity.class);
        assertEquals(MainApplication.REQUEST_CHANGE_PASSCODE, intent.getIntExtra("action_type", 0));
        PasscodeManagePasswordActivity screen =
                Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
        PasscodeKeyboard.type(screen, "1111");
        PasscodeKeyboard.type(screen, "2222");
        PasscodeKeyboard.type(screen, "2222");

        assertTrue(screen.isFinishing());
        assertTrue(lock.verifyPassword("2222"));
        assertFalse(lock.verifyPassword("1111"));
    }
}
