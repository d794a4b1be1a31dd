/*
 * Opens a contact's profile from the contact list and checks the fields it shows. One user logs
 * in, and a second is created and added as a contact before MainActivity starts.
 * ContactTestSupport then finds that contact in the list and taps it.
 */
package co.eldenor.android.messenger.contact;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ContactListFragmentTest {

    @Test
    public void opensContactProfileFromList() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-fay", "secret-1");
        AppTestSupport.createUser("pp-gus", "secret-1");
        AppTestSupport.addContact(sdk, "pp-gus");
        MainActivity main = AppTestSupport.startMain();

        ContactProfileFragment profile = ContactTestSupport.openContactProfile(main, "pp-gus");

        // The user name field must show the login, and the expected email is formed from that same
        // login.
        assertEquals("pp-gus", ((TextView) profile.getView().findViewById(R.id.field_user_name)).getText().toString());
        assertEquals("pp-gus@example.com", ((TextView) profile.getView().findViewById(R.id.field_email)).getText().toString());
    }
}
