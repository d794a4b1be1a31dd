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
import co.eldenor.android.messenger.settings.SettingsScreen;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.PasscodeOperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasscodeManagePasswordActivityTest {

    @Test
    public void settingAPasscodeFromSettingsEnablesIt() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-set", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        assertEquals("Disabled", SettingsScreen.value(main, "Passcode"));

        SettingsScreen.tapRow(main, "Passcode");
        Intent intent = AppTestSupport.nextStartedActivity(main, PasscodeManagePasswordActivity.class);
        assertEquals(MainApplication.REQUEST_ENABLE_PASSCODE, intent.getIntExtra("action_type", 0));
        PasscodeManagePasswordActivity screen =
                Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
        PasscodeKeyboard.type(screen, "1357");
        PasscodeKeyboard.type(screen, "1357");

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(PasscodeOperations.isPasscodeEnabled(user.getUserId()));
        assertTrue(AppLockManager.getInstance(user.getUserId()).getCurrentAppLock().verifyPassword("1357"));
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        AppTestSupport.waitUntil("the row to show it", () -> "Enabled".equals(SettingsScreen.value(main, "Passcode")));
    }
}
