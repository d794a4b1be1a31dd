/*
 * Robolectric test that tapping Enable vibration in the Notifications settings flips the per-user
 * vibrate preference from whatever it was, and that the row's checkbox follows.
 */
package co.eldenor.android.messenger.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.prefs.NotificationPrefs;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsFragmentTest {

    @Test
    public void tappingVibrationTurnsItOff() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("set-notify", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Notifications", NotificationSettingsFragment.class);
        // The starting value is read rather than fixed, so the test holds for whichever default
        // NotificationPrefs gives.
        boolean before = NotificationPrefs.getNotifyWithVibrate(main, user.getUserId());
        assertEquals(before, SettingsScreen.checked(main, "Enable vibration"));

        SettingsScreen.tapRow(main, "Enable vibration");

        // The preference is checked straight after the tap. Only the checkbox is waited on.
        assertEquals(!before, NotificationPrefs.getNotifyWithVibrate(main, user.getUserId()));
        AppTestSupport.waitUntil("the row to follow",
                () -> SettingsScreen.checked(main, "Enable vibration") == !before);
    }
}
