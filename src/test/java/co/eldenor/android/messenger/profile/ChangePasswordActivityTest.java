/*
 * One test changes the logged-in user's password from the own-profile screen. The profile's button
 * starts ChangePasswordActivity; its intent is caught and used to build the activity. The old, new
 * and confirmed passwords are filled in and the update button is tapped. The test waits for the
 * screen to finish, then checks the success toast and that a user context is still active. The job
 * scheduler shadow is installed for the class.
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
import co.eldenor.android.messenger.widget.PasswordInputWidget;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ChangePasswordActivityTest {

    @Test
    public void changesPasswordFromProfile() throws Exception {
        AppTestSupport.logInNewUser("pp-cy", "secret-1");
        MainActivity main = AppTestSupport.startMain();
        ProfileTestSupport.openOwnProfile(main).getView().findViewById(R.id.show_change_password_button).performClick();
        Intent started = AppTestSupport.nextStartedActivity(main, ChangePasswordActivity.class);
        // The activity is built from the caught intent, because Robolectric records activity
        // starts without running them.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, started).setup().get();

        ((EditText) change.findViewById(R.id.old_password)).setText("secret-1");
        ((PasswordInputWidget) change.findViewById(R.id.new_password)).getTextInputEditText().setText("Better-Secret-77");
        ((EditText) change.findViewById(R.id.confirm_password)).setText("Better-Secret-77");
        change.findViewById(R.id.update_button).performClick();

        // Done only once the server took the new password: the app logs in again with it.
        AppTestSupport.waitUntil("password changed", change::isFinishing);
        assertEquals("Password was successfully changed", ShadowToast.getTextOfLatestToast());
        // A user context is still active after the change, which the re-login with the new
        // password requires.
        assertNotNull(MainApplication.getActiveUserContext());
    }
}
