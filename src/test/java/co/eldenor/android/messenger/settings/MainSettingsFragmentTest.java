/*
 * Robolectric test that Log out in the main settings list, once confirmed, clears the active user
 * and goes to the welcome screen. Logging in again with the same credentials then leads to a main
 * screen that stays open.
 */
package co.eldenor.android.messenger.settings;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsFragmentTest {

    @Test
    public void logsOutFromSettingsThenInAgain() throws Exception {
        AppTestSupport.logInNewUser("set-logout", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);

        SettingsScreen.tapRow(main, "Log out");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The logout is awaited before the welcome intent is taken.
        AppTestSupport.waitUntil("the logout", () -> MainApplication.getActiveUserContext() == null);
        Intent welcome = AppTestSupport.nextStartedActivity(main, WelcomeActivity.class);

        // Logged in again from the welcome screen, the user stays on the main screen.
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        // logIn signs in as the same user again, and MainActivity must be the next activity it
        // starts.
        AppTestSupport.nextStartedActivity(AppTestSupport.logIn("set-logout", "secret-1"), MainActivity.class);
        MainActivity again = AppTestSupport.startMain();
        // isFinishing being false shows the new main screen kept itself open with the user logged
        // back in.
        assertFalse(again.isFinishing());
    }
}
