package co.eldenor.android.messenger.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.contact.ContactListFragment;
import co.eldenor.android.sdk.context.SdkContext;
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

        AppTestSupport.sendFrom(bob, AppTestSupport.addContact(bob, "carol32"), "Lunch", "Noon?");
        AppTestSupport.sync(carol);

        AppTestSupport.waitUntil("the new-message toast", () -> "New message".equals(ShadowToast.getTextOfLatestToast()));
    }
}
