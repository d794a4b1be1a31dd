/*
 * Two tests check the password change form's refusals: a confirmation that differs from the new
 * password, and a wrong current password. open logs in a fresh user and builds
 * ChangePasswordActivity from the intent the profile's button starts; type fills the three fields
 * and taps update. In both cases the screen must stay open.
 */
package co.eldenor.android.messenger.profile;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.widget.PasswordInputWidget;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ChangePasswordRulesTest {

    /**
     * Each test passes its own login, while the password is always "secret-1", the one the second
     * test logs in with again at its end.
     */
    private ChangePasswordActivity open(String login) throws Exception {
        AppTestSupport.logInNewUser(login, "secret-1");
        MainActivity main = AppTestSupport.startMain();
        ProfileTestSupport.openOwnProfile(main).getView().findViewById(R.id.show_change_password_button).performClick();
        Intent started = AppTestSupport.nextStartedActivity(main, ChangePasswordActivity.class);
        return Robolectric.buildActivity(ChangePasswordActivity.class, started).setup().get();
    }

    /**
     * Fills the old password, the new one and the confirmation in that order, then submits; it
     * returns without waiting for any result.
     */
    private static void type(ChangePasswordActivity change, String old, String fresh, String confirm) {
        ((EditText) change.findViewById(R.id.old_password)).setText(old);
        ((PasswordInputWidget) change.findViewById(R.id.new_password)).getTextInputEditText().setText(fresh);
        ((EditText) change.findViewById(R.id.confirm_password)).setText(confirm);
        change.findViewById(R.id.update_button).performClick();
    }

    @Test
    public void mismatchedConfirmationIsRefused() throws Exception {
        ChangePasswordActivity change = open("pp-eli");

        // The two new passwords differ only in their last character.
        type(change, "secret-1", "Better-Secret-77", "Better-Secret-78");

        // The toast is checked right after the click, with no wait, so this refusal must already
        // be shown when the click returns.
        assertEquals("Passwords don't match", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
    }

    @Test
    public void wrongCurrentPasswordKeepsTheOldOne() throws Exception {
        ChangePasswordActivity change = open("pp-fia");
        // The latest toast is recorded before submitting, so the wait can tell that a new one
        // appeared; its text is not checked.
        String toastBefore = ShadowToast.getTextOfLatestToast();

        type(change, "not-my-password", "Better-Secret-77", "Better-Secret-77");

        // Objects.equals also handles the case where no toast has been shown yet and the recorded
        // value is null.
        AppTestSupport.waitUntil("refused", () ->
                !java.util.Objects.equals(toastBefore, ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
        // The old password still logs in.
        AppTestSupport.nextStartedActivity(AppTestSupport.logIn("pp-fia", "secret-1"));
    }
}
