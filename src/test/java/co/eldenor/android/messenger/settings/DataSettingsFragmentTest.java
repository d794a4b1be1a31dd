/*
 * Robolectric tests of the Storage settings screen, each starting from a fresh login and opening
 * Settings, then Storage, through SettingsScreen. They cover wiping local data with and without a
 * passcode, deleting cached images, and choosing Never for attachment auto download. Activities
 * started by the app are caught with AppTestSupport.nextStartedActivity and built by hand.
 * Activity results are handed back to MainActivity through its shadow.
 */
package co.eldenor.android.messenger.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.passcode.PasscodeKeyboard;
import co.eldenor.android.messenger.passcode.PasscodeUnlockActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Storage settings: wipe local data, delete cached images, attachment auto download. */
@RunWith(RobolectricTestRunner.class)
public class DataSettingsFragmentTest {

    @Test
    public void wipeLocalDataLogsOutToWelcome() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("set-wipe", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);

        SettingsScreen.tapRow(main, "Wipe local data");
        // Without a passcode the tap shows the confirmation dialog straight away, and its positive
        // button starts the wipe.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The wipe starts the welcome screen. Its intent is kept so that activity can be built
        // below.
        Intent welcome = AppTestSupport.nextStartedActivity(main, WelcomeActivity.class);
        // The wait needs two things: this user's SdkContext gone, and no active user context at
        // all.
        AppTestSupport.waitUntil("the user's data wiped and no user active", () ->
                SdkContext.getInstance(user.getUserId()) == null && MainApplication.getActiveUserContext() == null);
        // The welcome screen comes up, as on a device.
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
    }

    /**
     * With a passcode set, wiping first asks for it: backing out of the passcode screen wipes
     * nothing; the right passcode leads on to the wipe confirmation.
     */
    @Test
    public void wipingNeedsThePasscode() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("wipe-passcode", "secret-1");
        // The passcode is stored for this user before the settings are opened.
        PasscodeKeyboard.setPasscode(user.getUserId(), "9753");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);

        SettingsScreen.tapRow(main, "Wipe local data");
        // With a passcode set, the tap starts PasscodeUnlockActivity instead of showing the
        // dialog.
        Intent confirm = AppTestSupport.nextStartedActivity(main, PasscodeUnlockActivity.class);
        PasscodeUnlockActivity back = Robolectric.buildActivity(PasscodeUnlockActivity.class, confirm).setup().get();
        // Backing out must end the unlock screen with RESULT_CANCELED.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        // Robolectric does not deliver the result by itself, so the test hands MainActivity the
        // cancel. The same user must still be active afterwards.
        shadowOf(main).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertEquals(user, MainApplication.getActiveUserContext());

        SettingsScreen.tapRow(main, "Wipe local data");
        // The second attempt starts a fresh unlock screen from a new intent.
        confirm = AppTestSupport.nextStartedActivity(main, PasscodeUnlockActivity.class);
        PasscodeUnlockActivity unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class, confirm).setup().get();
        // Typing the stored four digits finishes the unlock screen at once. Its own result code is
        // then passed back to MainActivity.
        PasscodeKeyboard.type(unlock, "9753");
        assertTrue(unlock.isFinishing());
        shadowOf(main).receiveResult(confirm, shadowOf(unlock).getResultCode(), null);

        // The right passcode leads to the same confirmation dialog as the first test, identified
        // by its really_wipeout_db message. It is left unpressed, so nothing is wiped here.
        AlertDialog wipe = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(wipe);
        assertEquals(main.getString(R.string.really_wipeout_db), shadowOf(wipe).getMessage().toString());
    }

    @Test
    public void deleteCachedImagesConfirmsWithAToast() throws Exception {
        AppTestSupport.logInNewUser("set-cache", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);

        SettingsScreen.tapRow(main, "Delete cached images");

        // The toast's text must match exactly.
        AppTestSupport.waitUntil("the confirmation",
                () -> ShadowToast.showedToast("Cached images deleted"));
    }

    @Test
    public void choosingNeverStoresThePreference() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("set-download", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);
        // Wi-Fi only until the user picks another.
        assertEquals("Wifi Only", SettingsScreen.value(main, "Attachment auto download"));

        SettingsScreen.tapRow(main, "Attachment auto download");
        // Item 2 in the dialog is Never. The stored preference becomes 2, and the row then shows
        // Never.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        // This is asserted right after the click with no wait, so the choice is stored within it.
        // Only the row's text is waited on.
        assertEquals(2, SdkContextPrefs.getInstance().getAttachmentDownloadPref(user.getUserId()));
        AppTestSupport.waitUntil("the row to follow",
                () -> "Never".equals(SettingsScreen.value(main, "Attachment auto download")));
    }
}
