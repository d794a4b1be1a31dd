/*
 * Checks adding and removing a conversation participant through ParticipantListFragment. Dan has
 * contacts eve and fox and a conversation "Trip" with eve. The participant list is opened from the
 * conversation's profile and starts with two rows. The add button opens ContactListFragment as a
 * picker in which current members are hidden. Picking fox returns to the same participant list
 * with a confirmation dialog, and confirming it gives three rows. Eve is then removed through her
 * row's context menu, and the result is checked in the local conversation member table.
 */
package co.eldenor.android.messenger.conversation.participants;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.contact.ContactListFragment;
import co.eldenor.android.messenger.conversation.profile.ConversationTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ConversationMemberModel;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ParticipantListFragmentTest {

    @Test
    public void addsAndRemovesParticipant() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-dan", "secret-1");
        AppTestSupport.createUser("pp-eve", "secret-1");
        AppTestSupport.createUser("pp-fox", "secret-1");
        ContactModel eve = AppTestSupport.addContact(sdk, "pp-eve");
        ContactModel fox = AppTestSupport.addContact(sdk, "pp-fox");
        long conversation = AppTestSupport.startConversation("Trip", "hi", eve);
        MainActivity main = AppTestSupport.startMain();
        ConversationTestSupport.openProfile(main, "Trip").getView().findViewById(R.id.participants_button).performClick();
        AppTestSupport.waitUntil("participants", () -> main.getTopFragment() instanceof ParticipantListFragment);
        ParticipantListFragment participants = (ParticipantListFragment) main.getTopFragment();
        ListView members = participants.getView().findViewById(R.id.list_view);
        // Two rows to start: dan and eve.
        AppTestSupport.waitUntil("two participants", () -> members.getAdapter().getCount() == 2);

        // Add: the contact list opens for picking, the pick is confirmed, fox joins.
        participants.getView().findViewById(R.id.add_button).performClick();
        AppTestSupport.waitUntil("contact picker", () -> main.getTopFragment() instanceof ContactListFragment);
        // The picker's list uses R.id.listview, unlike the participant list's R.id.list_view.
        ListView contacts = main.getTopFragment().getView().findViewById(R.id.listview);
        AppTestSupport.waitUntil("fox listed", () -> AppTestSupport.rowWith(contacts, "login", "pp-fox") >= 0);
        // Those already in the conversation are hidden from the picker.
        AppTestSupport.waitUntil("eve hidden", () -> contacts.getAdapter().getView(
                AppTestSupport.rowWith(contacts, "login", "pp-eve"), null, contacts).getVisibility() == View.INVISIBLE);
        // Picking fox is expected to go back to the participant list with a confirmation dialog.
        AppTestSupport.clickRow(contacts, AppTestSupport.rowWith(contacts, "login", "pp-fox"));
        // The same participants instance must be on top again, and an AlertDialog must be showing
        // before its positive button is pressed.
        AppTestSupport.waitUntil("confirm", () -> main.getTopFragment() == participants
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three rows after confirming: dan, eve and fox.
        AppTestSupport.waitUntil("three participants", () -> members.getAdapter().getCount() == 3);

        // Remove eve through her row's long-press menu.
        AppTestSupport.chooseFromContextMenu(participants, members,
                AppTestSupport.rowWith(members, "login", "pp-eve"),
                participants.getString(R.string.action_participant_remove));
        // Removal sets the removed flag on eve's member row, so the row is read again and the flag
        // checked.
        AppTestSupport.waitUntil("eve removed", () -> Boolean.TRUE.equals(member(sdk, conversation, eve).getRemoved()));
        // Fox, the member just added, must still be active.
        assertEquals(Boolean.FALSE, member(sdk, conversation, fox).getRemoved());
    }

    /**
     * Finds the member row by the conversation's local id and the contact's user, mapped to a
     * local user id. If the contact has no user, -1 is used as the user id.
     */
    private static ConversationMemberModel member(SdkContext sdk, long conversation, ContactModel contact) {
        return EldeNorOrm.conversationMemberModelAccess().getFirst(sdk.getUserId(), null,
                "conversation_id = ? AND user_id = ?",
                new String[]{String.valueOf(conversation), String.valueOf(contact.getUser() == null ? -1
                        : EldeNorOrm.userModelAccess().serverToLocal(sdk.getUserId(), contact.getUser().getId()))}, null);
    }
}
