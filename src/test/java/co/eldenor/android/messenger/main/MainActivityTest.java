package co.eldenor.android.messenger.main;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.messenger.signup.LoginActivity;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensConversationList() throws Exception {
        ShadowLog.stream = System.out;
        AppTestSupport.startServer();
        AppTestSupport.createUser("carol", "secret-1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("carol");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret-1");
        login.findViewById(R.id.login_button).performClick();
        AppTestSupport.nextStartedActivity(login);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitUntil("conversation list", () -> main.getTopFragment() instanceof ConversationListFragment);
        assertTrue(main.getTopFragment().isVisible());
    }
}
