/*
 * Walks the whole new-user path through real screens. The launcher starts the welcome screen,
 * sign-up sends the form to the stub server, and the verification screen takes the code the server
 * recorded for the typed address. The login screen, started with the AUTO_LOGIN action, then logs
 * the new account in and starts MainActivity. Each screen is built by start from the intent the
 * previous one started, so a screen reached out of order fails the test at that step.
 */
package co.eldenor.android.messenger.signup;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.launch.LaunchActivity;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.messenger.R;
import co.eldenor.stub.server.MessengerServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @Test
    public void newUserSignsUpAndVerifiesEmail() throws Exception {
        MessengerServer server = AppTestSupport.startServer();

        // The launcher sends a new user to the welcome screen, which offers sign-up.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        WelcomeActivity welcome = start(WelcomeActivity.class, AppTestSupport.nextStartedActivity(launch));
        welcome.findViewById(R.id.welcome_signup_button).performClick();

        SignupActivity signup = start(SignupActivity.class, AppTestSupport.nextStartedActivity(welcome));
        type(signup, R.id.signup_first_name, "Bobby");
        type(signup, R.id.signup_last_name, "Example");
        type(signup, R.id.signup_username, "bobby");
        type(signup, R.id.signup_email, "bobby@example.com");
        type(signup, R.id.signup_password, "secret-2");
        type(signup, R.id.signup_confirm_password, "secret-2");
        signup.findViewById(R.id.signup_button).performClick();

        EmailVerificationActivity verification =
                start(EmailVerificationActivity.class, AppTestSupport.nextStartedActivity(signup));
        // The code is looked up by the address typed on the sign-up screen, so the two strings
        // must agree.
        type(verification, R.id.email_verification_code, server.lastValidationCode("bobby@example.com"));
        verification.findViewById(R.id.email_verification_complete).performClick();

        // Verified: the login screen logs the new user in (AUTO_LOGIN).
        Intent autoLogin = AppTestSupport.nextStartedActivity(verification);
        // The action is compared as a literal string, so a renamed action in the app fails here.
        assertEquals("co.eldenor.android.messenger.signup.intent.AUTO_LOGIN", autoLogin.getAction());
        LoginActivity login = start(LoginActivity.class, autoLogin);
        Intent main = AppTestSupport.nextStartedActivity(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    /** Opens the screen the intent names (and checks that it names it). */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Fails with both class names if the intent names another screen, before any activity is
        // built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
