/*
 * Robolectric test that the About settings screen, reached through the drawer's Settings list,
 * shows the app's version name and code and the platform's release version.
 */
package co.eldenor.android.messenger.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.os.Build;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutSettingsFragmentTest {

    @Test
    public void aboutShowsAppAndPlatformVersions() throws Exception {
        AppTestSupport.logInNewUser("set-about", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);

        // openRow waits until AboutSettingsFragment is on top with its list before any row is
        // read.
        SettingsScreen.openRow(main, "About", AboutSettingsFragment.class);

        // info reads the row's info text without waiting, so these rows must already be shown.
        assertEquals("1.22.8", SettingsScreen.info(main, "Version name"));
        assertEquals("534", SettingsScreen.info(main, "Version code"));
        // Read back from the device record the login registered.
        AppTestSupport.waitUntil("the platform version", () -> Build.VERSION.RELEASE.equals(
                SettingsScreen.info(main, "Platform version")));
    }
}
