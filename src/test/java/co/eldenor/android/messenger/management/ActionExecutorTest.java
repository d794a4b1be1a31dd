package co.eldenor.android.messenger.management;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.stub.server.MessengerServer;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ActionExecutorTest {

    @Test
    public void aRemoteLogoutSendsTheUserToWelcome() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        SdkContext user = AppTestSupport.logInNewUser("remote-logout", "secret-1");
        ServerManagement.add(server, "management_actions", user, "logout_user", "scheduled");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AppTestSupport.nextStartedActivity(main, WelcomeActivity.class);
        assertNull(MainApplication.getActiveUserContext());
        assertNull(SdkContext.getInstance(user.getUserId()));
    }
}
