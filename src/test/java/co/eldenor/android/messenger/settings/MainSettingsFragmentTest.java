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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsFragmentTest {

    @Test
    public void logOutFromSettingsReturnsToWelcome() throws Exception {
        AppTestSupport.logInNewUser("set-logout", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);

        SettingsScreen.tapRow(main, "Log out");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppTestSupport.waitUntil("the logout", () -> MainApplication.getActiveUserContext() == null);
        Intent next = AppTestSupport.nextStartedActivity(main);
        while (!WelcomeActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = AppTestSupport.nextStartedActivity(main);
        }
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
