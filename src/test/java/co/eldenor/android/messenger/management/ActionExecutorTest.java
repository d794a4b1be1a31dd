/*
 * Checks remote management actions that an administrator queues on the server for the user's
 * device. A logout action sends the app to the welcome screen and drops the user's context. A lock
 * action shows the passcode lock screen, and a later unlock action closes it. In both cases the
 * action is added before the main screen starts and the device sync picks it up, and the server
 * must then record each action as "executed".
 */
package co.eldenor.android.messenger.management;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.passcode.PasscodeKeyboard;
import co.eldenor.android.messenger.passcode.PasscodeUnlockActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.stub.server.MessengerServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ActionExecutorTest {

    @Test
    public void aRemoteLogoutSendsTheUserToWelcome() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        SdkContext user = AppTestSupport.logInNewUser("remote-logout", "secret-1");
        ServerManagement.add(server, "management_actions", user, "logout_user", "scheduled");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent welcome = AppTestSupport.nextStartedActivity(main, WelcomeActivity.class);
        // Right after the welcome screen starts the user's context must already be gone; the
        // active user changes only later, so that is awaited instead.
        assertNull(SdkContext.getInstance(user.getUserId()));
        AppTestSupport.waitUntil("the user no longer active", () -> MainApplication.getActiveUserContext() != user);
        AppTestSupport.assertLogoutExplainedOnce(welcome, "logged out by an account administrator");
    }

    /** A remote lock of a user with a passcode shows the lock screen at once; a remote unlock closes it. */
    @Test
    public void aRemoteLockShowsTheLockScreenAndARemoteUnlockClosesIt() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        SdkContext user = AppTestSupport.logInNewUser("remote-lock", "secret-1");
        // The lock screen is shown for a user with a passcode, so one is set before the action
        // arrives.
        PasscodeKeyboard.setPasscode(user.getUserId(), "1111");
        String lock = ServerManagement.add(server, "management_actions", user, "lock_client", "scheduled")
                .get("_id").asText();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Intent intent = AppTestSupport.nextStartedActivity(main.get(), PasscodeUnlockActivity.class);
        // The pending-unlock flag is set together with starting the lock screen, so it can be
        // checked at once.
        assertTrue(MainApplication.isUnlockPending());
        waitUntilExecuted(server, lock);

        // As on a device, the lock screen comes up over the paused main screen.
        main.pause();
        PasscodeUnlockActivity unlock = Robolectric.buildActivity(PasscodeUnlockActivity.class, intent).setup().get();
        // The unlock action is added only after the lock screen is up, so it meets the locked
        // state it has to clear.
        String unlockAction = ServerManagement.add(server, "management_actions", user, "unlock_client", "scheduled")
                .get("_id").asText();
        // Pushes are sent for this device until the lock screen finishes; the pending flag must
        // then be cleared and the unlock reported as executed.
        AppTestSupport.pushUntil("the lock screen to close", user.getDeviceId(), null, unlock::isFinishing);
        assertFalse(MainApplication.isUnlockPending());
        waitUntilExecuted(server, unlockAction);
    }

    /**
     * Polls the server's management actions until the one with this _id has the status "executed",
     * ignoring every other action.
     */
    private static void waitUntilExecuted(MessengerServer server, String action) throws InterruptedException {
        AppTestSupport.waitUntil("the action to be reported done", () -> server.entities("management_actions")
                .stream().anyMatch(a -> action.equals(a.path("_id").asText())
                        && "executed".equals(a.path("status").asText())));
    }
}
