/*
 * Checks that messages arriving while another screen is open are summed up in one toast. Bob sends
 * to Carol while Carol's app shows the contact list, and Carol's sync brings the messages in.
 */
package co.eldenor.android.messenger.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.contact.ContactListFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class NewMessageToastTest {

    @Test
    public void toastsMessageArrivingOnAnotherScreen() throws Exception {
        SdkContext bob = AppTestSupport.logInNewUser("bob32", "secret-1");
        SdkContext carol = AppTestSupport.logInAnotherNewUser("carol32", "secret-1");
        MainActivity main = AppTestSupport.startMain();
        AppTestSupport.openFromDrawer(main, R.id.navigation_item_contacts);
        AppTestSupport.waitUntil("contacts shown", () -> main.getTopFragment() instanceof ContactListFragment);

        ContactModel toCarol = AppTestSupport.addContact(bob, "carol32");
        // Two messages in "Lunch" and one in "Dinner" add up to the toast's count: 2 + 1 = 3
        // messages in 2 conversations.
        AppTestSupport.sendFrom(bob, toCarol, "Lunch", "Noon?", "Or one?");
        AppTestSupport.sendFrom(bob, toCarol, "Dinner", "Eight?");
        // Only this sync delivers the messages to Carol's app, so the toast is awaited after it
        // and not after the sends.
        AppTestSupport.sync(carol);

        AppTestSupport.waitUntil("the new-message toast",
                () -> "3 new messages in 2 conversations".equals(ShadowToast.getTextOfLatestToast()));
    }
}
