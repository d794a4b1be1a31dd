package co.eldenor.android.messenger.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachmentAutoDownloadTest {

    @Test
    public void choosingNeverStoresThePreference() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("set-download", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);
        // Wi-Fi only until the user picks another.
        assertEquals("Wifi Only", SettingsScreen.value(main, "Attachment auto download"));

        SettingsScreen.tapRow(main, "Attachment auto download");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        assertEquals(2, SdkContextPrefs.getInstance().getAttachmentDownloadPref(user.getUserId()));
        AppTestSupport.waitUntil("the row to follow",
                () -> "Never".equals(SettingsScreen.value(main, "Attachment auto download")));
    }
}
