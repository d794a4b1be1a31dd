/*
 * Drives a real login against the stub server for each multi-factor kind and checks that the MFA
 * screen hands on to the main screen. Every test goes through logInWithMfa, which sets the kind on
 * the server before logging in, so the login makes LoginActivity start MultiFactorAuthActivity,
 * and the test then builds that activity from that same intent. Codes are read from the server's
 * record of the last one it issued, and approvals or refusals are answered on the server side.
 * assertMainStarted reads the next activity the MFA screen starts. newUser starts the server and
 * creates the account, so it must run before logInWithMfa.
 */
package co.eldenor.android.messenger.signup;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.mfa.activities.MultiFactorAuthActivity;
import co.eldenor.android.messenger.mfa.fragments.BaseMFAFragment;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.RecoveryCodeOperations;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityMfaTest {

    @Test
    public void logsInWithMfaCode() throws Exception {
        // The "oob" kind shows a single code field, which takes the whole code as the server
        // issued it.
        MultiFactorAuthActivity mfaScreen = logInWithMfa(newUser("dave"), "oob");
        ((EditText) mfaScreen.findViewById(R.id.code_edit_text)).setText(AppTestSupport.server().lastMfaCode("dave"));
        mfaScreen.findViewById(R.id.button_continue).performClick();

        assertMainStarted(mfaScreen);
    }

    @Test
    public void logsInWithTheOneTimeCodeTypedIntoItsFields() throws Exception {
        MultiFactorAuthActivity mfaScreen = logInWithMfa(newUser("olga"), "otp");
        String code = AppTestSupport.server().lastMfaCode("olga");
        LinearLayout fields = mfaScreen.findViewById(R.id.otp_password_container);
        // With "otp" the screen has one single-character field per code character. The field count
        // must equal the code length before each character goes into its own field: a
        // six-character code needs six children.
        assertEquals(code.length(), fields.getChildCount());
        for (int i = 0; i < code.length(); i++) {
            ((EditText) fields.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        mfaScreen.findViewById(R.id.button_continue).performClick();

        assertMainStarted(mfaScreen);
    }

    @Test
    public void logsInWhenApprovedElsewhere() throws Exception {
        // With "oob_wait" nothing is typed. The screen waits on the server, and answering the
        // request as approved is enough to make it start the main screen.
        MultiFactorAuthActivity mfaScreen = logInWithMfa(newUser("wendy"), "oob_wait");
        AppTestSupport.server().answerMfa("wendy", true);

        assertMainStarted(mfaScreen);
    }

    @Test
    public void showsARefusalMadeElsewhere() throws Exception {
        MultiFactorAuthActivity mfaScreen = logInWithMfa(newUser("ross"), "oob_wait");
        AppTestSupport.server().answerMfa("ross", false);

        TextView header = mfaScreen.findViewById(R.id.mfa_header_message);
        // The refusal arrives asynchronously, so the header text is polled until it changes, and
        // only then is the toast text compared.
        AppTestSupport.waitUntil("the refusal", () -> "Access has been denied.".contentEquals(header.getText()));
        assertEquals("MFA authorization rejected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsInWithTheRecoveryCodeAsMade() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("rita", "secret-4");
        // The recovery code is fetched through onBackground, off the main looper, while the user
        // is still logged in without MFA.
        String code = AppTestSupport.onBackground(() -> RecoveryCodeOperations.get(user.getConnection(), user.getUserId()));
        // Logging out lets logInWithMfa run a full new login, now with a kind set on the server.
        UserLogoutOperation.doLogoutOperation(MainApplication.getAppContext(), user, 1);
        // The account already exists from logInNewUser, so newUser is not called here.
        MultiFactorAuthActivity mfaScreen = logInWithMfa("rita", "otp");

        mfaScreen.findViewById(R.id.recovery_clickable_tv).performClick();
        AppTestSupport.waitUntil("the recovery screen", () -> fragmentView(mfaScreen, "MfaRecoveryFragment") != null);
        View recovery = fragmentView(mfaScreen, "MfaRecoveryFragment");
        // A mistyped code first; the field then shows what is typed in capitals.
        ((EditText) recovery.findViewById(R.id.code_edit_text)).setText("not-the-code");
        recovery.findViewById(R.id.button_continue).performClick();
        BaseMFAFragment screen = (BaseMFAFragment) mfaScreen.getSupportFragmentManager().findFragmentByTag("MfaRecoveryFragment");
        // The retry with the right code waits until the wrong code's operation has reached
        // FINISHED. This keeps the two attempts from overlapping in the same fragment.
        AppTestSupport.waitUntil("the refusal", () -> screen.mOperation.getStatus() == AsyncTask.Status.FINISHED);
        ((EditText) recovery.findViewById(R.id.code_edit_text)).setText(code);
        recovery.findViewById(R.id.button_continue).performClick();
        // A correct recovery code leads to NewRecoveryCodeFragment, whose continue button must be
        // pressed before the main screen starts.
        AppTestSupport.waitUntil("the new recovery code", () -> fragmentView(mfaScreen, "NewRecoveryCodeFragment") != null);
        fragmentView(mfaScreen, "NewRecoveryCodeFragment").findViewById(R.id.button_continue).performClick();

        assertMainStarted(mfaScreen);
    }

    private static String newUser(String login) throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser(login, "secret-4");
        return login;
    }

    /** Logs the user in with this MFA kind set on the server and opens the MFA screen the login starts. */
    private static MultiFactorAuthActivity logInWithMfa(String login, String kind) throws Exception {
        AppTestSupport.server().setMfaKind(login, kind);
        Intent mfa = AppTestSupport.nextStartedActivity(AppTestSupport.logIn(login, "secret-4"));
        // Fails at once if the login started any screen other than the MFA one.
        assertEquals(MultiFactorAuthActivity.class.getName(), mfa.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist when the
        // caller looks them up.
        return Robolectric.buildActivity(MultiFactorAuthActivity.class, mfa).setup().get();
    }

    private static View fragmentView(MultiFactorAuthActivity screen, String tag) {
        androidx.fragment.app.Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null until a fragment with that tag has been added and has its view, so callers
        // can poll on it.
        return fragment == null ? null : fragment.getView();
    }

    private static void assertMainStarted(MultiFactorAuthActivity screen) throws InterruptedException {
        // Compares only the class name of the next intent the MFA screen started.
        assertEquals(MainActivity.class.getName(), AppTestSupport.nextStartedActivity(screen).getComponent().getClassName());
    }
}
