/*
 * Checks the plain password login. With a user created on the stub server, logging in must start
 * MainActivity. That activity, built from the started intent, must end up showing a visible
 * ConversationListFragment.
 */
package co.eldenor.android.messenger.signup;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.messenger.main.MainActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logsInToConversationList() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser("alice", "secret-1");

        LoginActivity login = AppTestSupport.logIn("alice", "secret-1");

        Intent next = AppTestSupport.nextStartedActivity(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The list fragment appears after setup has returned, so its presence and visibility are
        // polled, not asserted at once.
        AppTestSupport.waitUntil("the conversation list", () -> main.getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof ConversationListFragment && f.isVisible()));
    }
}
