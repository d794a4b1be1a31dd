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
import co.eldenor.android.sdk.context.SdkContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WipeLocalDataTest {

    @Test
    public void wipeLocalDataLogsOutToWelcome() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("set-wipe", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);

        SettingsScreen.tapRow(main, "Wipe local data");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppTestSupport.waitUntil("the wipe", () -> MainApplication.getActiveUserContext() == null);
        assertNull(SdkContext.getInstance(user.getUserId()));
        Intent next = AppTestSupport.nextStartedActivity(main);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
