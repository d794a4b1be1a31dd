/*
 * One test stores a passcode for a new user, then taps the settings' Passcode row. In the first
 * dialog it chooses the second item, which leads to the interval list, and there it picks the
 * sixth entry. Both the lock's password interval and its lock timeout must then be 300.
 */
package co.eldenor.android.messenger.passcode;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.settings.SettingsScreen;
import co.eldenor.android.sdk.context.SdkContext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeIntervalDialogTest {

    @Test
    public void pickingFiveMinutesSetsTheLockInterval() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-interval", "secret-1");
        AbstractAppLock lock = PasscodeKeyboard.setPasscode(user.getUserId(), "1111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);

        SettingsScreen.tapRow(main, "Passcode");
        // Item 1 of the first dialog opens the interval list, and the next getLatestAlertDialog
        // call returns that new dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog intervals = ShadowAlertDialog.getLatestAlertDialog();
        // The label at index 5 is checked before the click, so a reordered list fails here rather
        // than quietly setting another interval.
        assertEquals("After 5 minutes", shadowOf(intervals).getItems()[5].toString());
        shadowOf(intervals).clickOnItem(5);

        // 300 is five minutes in seconds, which matches the label.
        assertEquals(300, lock.getPasswordInterval());
        assertEquals(300, lock.getPasscodeLockTimeout());
    }
}
