package co.eldenor.android.messenger.signup;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.mfa.activities.MultiFactorAuthActivity;
import co.eldenor.messenger.R;
import co.eldenor.stub.server.MessengerServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityMfaTest {

    @Test
    public void logsInWithMfaCode() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        AppTestSupport.createUser("dave", "secret-4");
        server.setMfaRequired("dave", true);

        LoginActivity login = AppTestSupport.logIn("dave", "secret-4");

        Intent mfa = AppTestSupport.nextStartedActivity(login);
        assertEquals(MultiFactorAuthActivity.class.getName(), mfa.getComponent().getClassName());
        MultiFactorAuthActivity mfaScreen = Robolectric.buildActivity(MultiFactorAuthActivity.class, mfa)
                .setup().get();
        ((EditText) mfaScreen.findViewById(R.id.code_edit_text)).setText(server.lastMfaCode("dave"));
        mfaScreen.findViewById(R.id.button_continue).performClick();

        Intent main = AppTestSupport.nextStartedActivity(mfaScreen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
