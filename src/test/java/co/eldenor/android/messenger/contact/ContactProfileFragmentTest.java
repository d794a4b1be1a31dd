/*
 * Renames a contact from its profile and then starts a conversation with that contact. The save
 * button starts disabled and only takes the click after the display name is edited. The new name
 * must reach both the local contact row and the server's contacts before the new conversation
 * button is tried. That button must start NewConversationActivity with the contact's local id in
 * CONTACT_ID.
 */
package co.eldenor.android.messenger.contact;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.conversation.NewConversationActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ContactProfileFragmentTest {

    @Test
    public void renamesContactAndStartsConversation() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-jan", "secret-1");
        AppTestSupport.createUser("pp-kim", "secret-1");
        ContactModel kim = AppTestSupport.addContact(sdk, "pp-kim");
        MainActivity main = AppTestSupport.startMain();
        View profile = ContactTestSupport.openContactProfile(main, "pp-kim").getView();

        View save = profile.findViewById(R.id.button_save_changes);
        // Disabled before any edit, so a click at this point would do nothing.
        assertFalse(save.isEnabled());
        ((EditText) profile.findViewById(R.id.field_display_name)).setText("Kim from work");
        save.performClick();
        AppTestSupport.waitUntil("contact renamed", () -> "Kim from work".equals(
                EldeNorOrm.contactModelAccess().get(sdk.getUserId(), kim.getLocalId()).getDisplayName()));

        // Non-null once any server contact has this display name; it matches by name alone.
        AppTestSupport.waitUntil("name on server", () ->
                AppTestSupport.onServer("contacts", "display_name", "Kim from work") != null);

        profile.findViewById(R.id.button_new_conversation).performClick();
        // Robolectric records the intent instead of launching the activity, so the intent itself
        // is what gets inspected.
        Intent started = AppTestSupport.nextStartedActivity(main);
        assertEquals(NewConversationActivity.class.getName(), started.getComponent().getClassName());
        // The cast selects assertEquals(long, long), and the default of -1 makes a missing extra
        // fail.
        assertEquals((long) kim.getLocalId(), started.getLongExtra("CONTACT_ID", -1));
    }
}
