/*
 * Checks that a login with the wrong password is refused. The toast must show the server's error,
 * no user context may become active, and the login screen must start no other activity.
 */
package co.eldenor.android.messenger.signup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityWrongPasswordTest {

    @Test
    public void wrongPasswordShowsError() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser("carol", "secret-3");

        LoginActivity login = AppTestSupport.logIn("carol", "wrong-password");

        // The toast appears only after the login request returns, so it is awaited before its text
        // is compared.
        AppTestSupport.waitUntil("an error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Bad credentials", ShadowToast.getTextOfLatestToast());
        assertNull(MainApplication.getActiveUserContext());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
