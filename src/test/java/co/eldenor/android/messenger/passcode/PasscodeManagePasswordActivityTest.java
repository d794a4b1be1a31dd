/*
 * Each test logs in a fresh user and reaches PasscodeManagePasswordActivity, either through the
 * Passcode row in settings or from an intent built by hand. It types codes with PasscodeKeyboard
 * and then checks the stored lock. The action_type extra decides what the screen asks for:
 * enabling takes a new code and its confirmation, changing takes the current code first, and
 * disabling takes only the current one. Robolectric records activity starts without running them,
 * so the helpers catch the intent MainActivity started and build the activity from it.
 */
package co.eldenor.android.messenger.passcode;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.settings.SettingsScreen;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.PasscodeOperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting, changing and removing the app passcode from the settings' Passcode row. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeManagePasswordActivityTest {

    @Test
    public void settingAPasscodeEnablesIt() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-set", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        // With no passcode set yet, the row reads Disabled.
        assertEquals("Disabled", SettingsScreen.value(main, "Passcode"));

        SettingsScreen.tapRow(main, "Passcode");
        Intent intent = AppTestSupport.nextStartedActivity(main, PasscodeManagePasswordActivity.class);
        // 0 is the default when the extra is missing, so a missing action_type fails this check.
        assertEquals(MainApplication.REQUEST_ENABLE_PASSCODE, intent.getIntExtra("action_type", 0));
        PasscodeManagePasswordActivity screen = start(intent);
        // Enabling takes the code twice: once to enter it, once to confirm it.
        PasscodeKeyboard.type(screen, "1357");
        PasscodeKeyboard.type(screen, "1357");

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(PasscodeOperations.isPasscodeEnabled(user.getUserId()));
        assertTrue(AppLockManager.getInstance(user.getUserId()).getCurrentAppLock().verifyPassword("1357"));
        // MainActivity only learns the result once it is fed back, as the system would do, and
        // then updates the row, so the wait follows.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        AppTestSupport.waitUntil("the row to show it", () -> "Enabled".equals(SettingsScreen.value(main, "Passcode")));
    }

    @Test
    public void changingThePasscodeAsksForTheCurrentOneFirst() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-change", "secret-1");
        // A code is stored directly, so the change path has a current code to check.
        AbstractAppLock lock = PasscodeKeyboard.setPasscode(user.getUserId(), "1111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);

        // Choice 0 of the Passcode dialog is the change action.
        PasscodeManagePasswordActivity screen = choose(main, 0, MainApplication.REQUEST_CHANGE_PASSCODE);
        // The current code comes first, then the new code, then its confirmation.
        PasscodeKeyboard.type(screen, "1111");
        PasscodeKeyboard.type(screen, "2222");
        PasscodeKeyboard.type(screen, "2222");

        assertTrue(screen.isFinishing());
        assertTrue(lock.verifyPassword("2222"));
        // The old code no longer verifies, so the change replaced it rather than adding a second
        // one.
        assertFalse(lock.verifyPassword("1111"));
    }

    @Test
    public void disablingThePasscodeNeedsTheCurrentOne() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-disable", "secret-1");
        PasscodeKeyboard.setPasscode(user.getUserId(), "4321");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);

        // Choice 2 is the disable action, and one correct current code is enough.
        PasscodeManagePasswordActivity screen = choose(main, 2, MainApplication.REQUEST_DISABLE_PASSCODE);
        PasscodeKeyboard.type(screen, "4321");

        assertTrue(screen.isFinishing());
        assertFalse(PasscodeOperations.isPasscodeEnabled(user.getUserId()));
    }

    /** A confirmation that differs from the new passcode saves nothing and starts over. */
    @Test
    public void aMismatchedConfirmationSavesNothing() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-mismatch", "secret-1");
        // The screen is built straight from an intent, with no settings screen behind it.
        Intent intent = new Intent(MainApplication.getAppContext(), PasscodeManagePasswordActivity.class);
        intent.putExtra("action_type", MainApplication.REQUEST_ENABLE_PASSCODE);
        PasscodeManagePasswordActivity screen = start(intent);

        PasscodeKeyboard.type(screen, "1234");
        PasscodeKeyboard.type(screen, "4321");

        assertTrue(ShadowToast.showedToast("The passcodes do not match"));
        // After a mismatch the screen stays open, and nothing is enabled.
        assertFalse(screen.isFinishing());
        assertFalse(PasscodeOperations.isPasscodeEnabled(user.getUserId()));

        // The screen starts over at the first entry, so the next pair works as a fresh enable.
        PasscodeKeyboard.type(screen, "5678");
        PasscodeKeyboard.type(screen, "5678");
        assertTrue(screen.isFinishing());
        assertTrue(AppLockManager.getInstance(user.getUserId()).getCurrentAppLock().verifyPassword("5678"));
    }

    /** Taps the Passcode row, picks the choice, and opens the passcode screen it starts. */
    private static PasscodeManagePasswordActivity choose(MainActivity main, int choice, int actionType)
            throws InterruptedException {
        SettingsScreen.tapRow(main, "Passcode");
        // clickOnItem acts on the latest dialog, which is the one the tap just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Intent intent = AppTestSupport.nextStartedActivity(main, PasscodeManagePasswordActivity.class);
        // The choice must have led to the expected action before the screen is built.
        assertEquals(actionType, intent.getIntExtra("action_type", 0));
        return start(intent);
    }

    private static PasscodeManagePasswordActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, so its views are ready to
        // type into.
        return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
    }
}
