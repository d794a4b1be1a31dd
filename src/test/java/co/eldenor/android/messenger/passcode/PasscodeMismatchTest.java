package co.eldenor.android.messenger.passcode;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.PasscodeOperations;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A confirmation that differs from the new passcode saves nothing and starts over. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeMismatchTest {

    @Test
    public void aMismatchedConfirmationSavesNothing() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("pass-mismatch", "secret-1");
        Intent intent = new Intent(MainApplication.getAppContext(), PasscodeManagePasswordActivity.class);
        intent.putExtra("action_type", MainApplication.REQUEST_ENABLE_PASSCODE);
        PasscodeManagePasswordActivity screen =
                Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();

        PasscodeKeyboard.type(screen, "1234");
        PasscodeKeyboard.type(screen, "4321");

        assertTrue(ShadowToast.showedToast("The passcodes do not match"));
        assertFalse(screen.isFinishing());
        assertFalse(PasscodeOperations.isPasscodeEnabled(user.getUserId()));

        PasscodeKeyboard.type(screen, "5678");
        PasscodeKeyboard.type(screen, "5678");
        assertTrue(screen.isFinishing());
        assertTrue(AppLockManager.getInstance(user.getUserId()).getCurrentAppLock().verifyPassword("5678"));
    }
}
