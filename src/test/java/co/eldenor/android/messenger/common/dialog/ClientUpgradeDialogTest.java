/*
 * Checks the forced update prompt. A ClientUpgradeRequired event carrying a server message must
 * show a ClientUpgradeDialog with that message. The dialog's positive button must then open the
 * store page for the app's own package.
 */
package co.eldenor.android.messenger.common.dialog;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.ClientUpgradeRequired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientUpgradeDialogTest {

    @Test
    public void anOutdatedClientIsAskedToUpdate() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("upgrade", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // What the user sync posts when the server refuses this app version.
        SdkContext.getEventBus().post(new ClientUpgradeRequired(user.getUserId(), "Version 1.22.8 is no longer supported"));
        // Uses Robolectric's framework AlertDialog tracking, unlike the androidx ShadowDialog
        // lookups elsewhere, which works because ClientUpgradeDialog is a framework AlertDialog
        // type.
        AppTestSupport.waitUntil("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof ClientUpgradeDialog);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The message shown must be exactly the text carried by the event.
        assertEquals("Version 1.22.8 is no longer supported", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The expected URI is built from getPackageName, so it follows whatever package the test
        // build runs under.
        assertEquals("market://details?id=" + main.getPackageName(),
                AppTestSupport.nextStartedActivity(main).getDataString());
    }
}
