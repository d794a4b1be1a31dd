/*
 * Checks the forced logout path. With a new user logged in and MainActivity running, a
 * RefreshTokenExpired event for that user's id is posted on the SDK event bus. That event must
 * start WelcomeActivity, clear the active user context and explain the logout exactly once.
 */
package co.eldenor.android.messenger.common.activity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.RefreshTokenExpired;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AbstractLoggedInActivityTest {

    @Test
    public void anExpiredRefreshTokenLogsTheUserOut() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("auto-logout", "secret-1");
        // setup() takes the activity through create, start and resume, so it is running when the
        // event is posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // What the user sync posts when the server refuses the refresh token.
        SdkContext.getEventBus().post(new RefreshTokenExpired(user.getUserId()));

        // Fails unless the next started activity is WelcomeActivity; its intent is kept for the
        // message check.
        Intent welcome = AppTestSupport.nextStartedActivity(main, WelcomeActivity.class);
        assertNull(MainApplication.getActiveUserContext());
        AppTestSupport.assertLogoutExplainedOnce(welcome, "Your session has expired");
    }
}
