/*
 * Checks the drawer's support entry. While the support portal is open, the passcode lock must
 * switch to its extended timeout, and the portal must really be opened, as seen in a log line
 * under the UserVoice tag.
 */
package co.eldenor.android.messenger.tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.passcode.AbstractAppLock;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class LoadUserVoiceTaskTest {

    @Test
    public void supportOpensWithoutLockingTheAppMeanwhile() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("support", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The lock for the logged-in user is fetched before the drawer is used, and this same
        // instance is polled below.
        AbstractAppLock lock = AppLockManager.getInstance(user.getUserId()).getCurrentAppLock();

        AppTestSupport.openFromDrawer(main, R.id.navigation_item_support);

        // The support portal is another app's screen: the passcode lock waits longer meanwhile.
        AppTestSupport.waitUntil("the longer lock timeout",
                () -> lock.getPasscodeLockTimeout() == AbstractAppLock.EXTENDED_PASSCODE_TIMEOUT);
        // The portal is opened later, so the UserVoice log is polled for a message that names the
        // portal's host.
        AppTestSupport.waitUntil("the portal to be opened", () -> ShadowLog.getLogsForTag("UserVoice").stream()
                .anyMatch(log -> log.msg.contains("feedback.example")));
    }
}
