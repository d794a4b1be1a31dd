/*
 * Exercises the controls of ConversationProfileFragment: rename, mute, archive, leave, star, tag,
 * groups, mark as read and media. Most tests call openProfile, which signs in a new user, adds one
 * contact, starts "Plans" and opens its profile. openProfile stores the sdk, the conversation id
 * and the main activity in fields that selfMember and the checks use. Tests that need a different
 * setup assign those fields themselves. Each test checks its effect in the local tables, on the
 * test server, or in the fragment that opens next.
 */
package co.eldenor.android.messenger.conversation.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.messenger.gallery.ConversationGalleryFragment;
import co.eldenor.android.messenger.groups.GroupListFragment;
import co.eldenor.android.messenger.groups.GroupTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.tags.fragments.TagConvoFragment;
import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ConversationMemberModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.operation.MessageOperations;
import co.eldenor.messenger.R;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ConversationProfileFragmentTest {

    /**
     * Set by openProfile or directly by a test. selfMember needs it together with mConversationId.
     */
    private SdkContext mSdk;
    /**
     * Local id of the conversation whose profile is open.
     */
    private long mConversationId;
    /**
     * Main activity whose top fragment each test inspects.
     */
    private MainActivity mMain;

    /** A user with one contact and a conversation with it, the profile of that conversation shown. */
    private View openProfile(String user, String other) throws Exception {
        mSdk = AppTestSupport.logInNewUser(user, "secret-1");
        AppTestSupport.createUser(other, "secret-1");
        ContactModel contact = AppTestSupport.addContact(mSdk, other);
        mConversationId = AppTestSupport.startConversation("Plans", "hi", contact);
        mMain = AppTestSupport.startMain();
        return ConversationTestSupport.openProfile(mMain, "Plans").getView();
    }

    /**
     * The signed-in user's own member row in the conversation. getUserId scopes the query, and
     * getSelfUserId is the user id stored in member rows.
     */
    private ConversationMemberModel selfMember() {
        return EldeNorOrm.conversationMemberModelAccess().getFirst(mSdk.getUserId(), null,
                "conversation_id = ? AND user_id = ?",
                new String[]{String.valueOf(mConversationId), String.valueOf(mSdk.getSelfUserId())}, null);
    }

    @Test
    public void renamesSubject() throws Exception {
        View profile = openProfile("pp-pam", "pp-quin");

        ((EditText) profile.findViewById(R.id.subject_field)).setText("Weekend plans");
        profile.findViewById(R.id.profile_save_button).performClick();

        // The new subject is checked on the server, not only in the local tables.
        AppTestSupport.waitUntil("subject on server", () ->
                AppTestSupport.onServer("conversations", "subject", "Weekend plans") != null);
    }

    @Test
    public void mutesConversation() throws Exception {
        View profile = openProfile("pp-ray", "pp-sue");

        profile.findViewById(R.id.mute_switch).performClick();

        // The muted flag is checked locally first and then on the server copy, which is found by
        // the member row's id.
        AppTestSupport.waitUntil("muted", () -> Boolean.TRUE.equals(selfMember().getMuted()));
        AppTestSupport.waitUntil("muted on server", () -> AppTestSupport.onServer("conversation_members",
                "_id", selfMember().getId()).path("muted").asBoolean());
    }

    @Test
    public void archivesConversation() throws Exception {
        View profile = openProfile("pp-tia", "pp-uma");

        profile.findViewById(R.id.archive_switch).performClick();

        // Archiving sets the hidden flag on the user's own member row.
        AppTestSupport.waitUntil("archived", () -> Boolean.TRUE.equals(selfMember().getHidden()));
    }

    @Test
    public void leavesConversation() throws Exception {
        View profile = openProfile("pp-vic", "pp-wes");

        // Leaving asks for confirmation, and the dialog's positive button confirms it.
        profile.findViewById(R.id.leave_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppTestSupport.waitUntil("left", () -> Boolean.TRUE.equals(selfMember().getRemoved()));
        // After leaving, the app returns to the conversation list.
        AppTestSupport.waitUntil("back on the list", () -> mMain.getTopFragment() instanceof ConversationListFragment);
    }

    @Test
    public void starsConversation() throws Exception {
        View profile = openProfile("pp-xia", "pp-yan");

        // The switch is armed once the star label group exists and the conversation's star state is read.
        AppTestSupport.waitUntil("star group", () ->
                EldeNorOrm.tagGroupModelAccess().getFirstByType(mSdk.getUserId(), "star") != null);
        // There is no visible sign that the star state has been read, so a one-second clock-based
        // wait follows the star group appearing before the switch is pressed.
        long armed = System.currentTimeMillis() + 1000;
        AppTestSupport.waitUntil("star state read", () -> System.currentTimeMillis() > armed);
        profile.findViewById(R.id.star_switch).performClick();

        // A star is stored as a tag row of type "star" for this conversation.
        AppTestSupport.waitUntil("starred", () -> EldeNorOrm.tagModelAccess().getCount(mSdk.getUserId(),
                "conversation_id = ? AND type = ?", new String[]{String.valueOf(mConversationId), "star"}) > 0);
    }

    @Test
    public void tagsConversation() throws Exception {
        View profile = openProfile("pp-zed", "pp-abe");

        profile.findViewById(R.id.tag_button).performClick();
        AppTestSupport.waitUntil("tag screen", () -> mMain.getTopFragment() instanceof TagConvoFragment);
        View tags = mMain.getTopFragment().getView();
        ((BasicSearchBar) tags.findViewById(R.id.basicSearchBar)).setText("urgent");
        tags.findViewById(R.id.add_label_button).performClick();

        AppTestSupport.waitUntil("labelled", () -> EldeNorOrm.tagModelAccess().getCount(mSdk.getUserId(),
                "conversation_id = ? AND value = ?", new String[]{String.valueOf(mConversationId), "urgent"}) > 0);
    }

    @Test
    public void showsGroupsOfConversation() throws Exception {
        // Set up without openProfile because the conversation must belong to a group.
        mSdk = AppTestSupport.logInNewUser("pp-bea", "secret-1");
        AppTestSupport.createUser("pp-cal", "secret-1");
        ContactModel cal = AppTestSupport.addContact(mSdk, "pp-cal");
        long group = GroupTestSupport.createGroup("Climbers", cal);
        GroupTestSupport.startGroupConversation("Plans", group, "Climbers");
        mMain = AppTestSupport.startMain();
        View profile = ConversationTestSupport.openProfile(mMain, "Plans").getView();

        profile.findViewById(R.id.groups_button).performClick();

        AppTestSupport.waitUntil("groups screen", () -> mMain.getTopFragment() instanceof GroupListFragment);
        ListView list = mMain.getTopFragment().getView().findViewById(R.id.list_view);
        AppTestSupport.waitUntil("group listed", () -> AppTestSupport.rowWith(list, "name", "Climbers") >= 0);
        // Exactly one group listed: the one the conversation was started in.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void marksConversationRead() throws Exception {
        // Bob sends first, and cara, signed in second, receives the conversation by syncing.
        // sendFrom returns the conversation's server id.
        SdkContext bob = AppTestSupport.logInNewUser("pp-bob", "secret-1");
        mSdk = AppTestSupport.logInAnotherNewUser("pp-cara", "secret-1");
        String conversation = AppTestSupport.sendFrom(bob, AppTestSupport.addContact(bob, "pp-cara"), "News", "first");
        AppTestSupport.sync(mSdk);
        mMain = AppTestSupport.startMain();
        View profile = ConversationTestSupport.openProfile(mMain, "News").getView();

        // Two more messages come in while the profile is shown.
        AppTestSupport.onBackground(() -> {
            // Bob's local id for the conversation is looked up from its server id, because drafts
            // are keyed by local id.
            long local = EldeNorOrm.conversationModelAccess().get(bob.getUserId(), conversation).getLocalId();
            for (String text : new String[]{"second", "third"}) {
                // Each message is drafted, saved and then encrypted and sent from bob's side, on a
                // background thread.
                MessageModel draft = MessageOperations.generateDraft(bob, local);
                draft.setPlainContent(text);
                MessageOperations.encryptAndSend(bob, MessageOperations.saveDraft(bob, local, draft, true));
            }
            return null;
        });
        // Bob syncs first and cara second, so her copy shows the two new messages as unread.
        AppTestSupport.sync(bob);
        AppTestSupport.sync(mSdk);
        View markRead = profile.findViewById(R.id.mark_as_read);
        // The mark-as-read control must become visible once unread messages exist, before it is
        // pressed.
        AppTestSupport.waitUntil("unread shown", () -> markRead.getVisibility() == View.VISIBLE);

        markRead.performClick();

        // After the press, the conversation's unread count must drop to zero.
        AppTestSupport.waitUntil("all read", () -> EldeNorOrm.conversationModelAccess()
                .get(mSdk.getUserId(), conversation).getUnreadCount() == 0);
    }

    @Test
    public void showsConversationMedia() throws Exception {
        mSdk = AppTestSupport.logInNewUser("pp-gia", "secret-1");
        AppTestSupport.createUser("pp-hux", "secret-1");
        mConversationId = AppTestSupport.startConversation("Pictures", "hi", AppTestSupport.addContact(mSdk, "pp-hux"));
        // A 64 by 64 bitmap compressed to PNG gives real image bytes for the attachment.
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        AppTestSupport.sendAttachment(mSdk, mConversationId, "beach.png", "image/png", png.toByteArray());
        mMain = AppTestSupport.startMain();
        View profile = ConversationTestSupport.openProfile(mMain, "Pictures").getView();

        // The media row must be visible before its button is pressed.
        AppTestSupport.waitUntil("media offered", () -> profile.findViewById(R.id.row_media).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.media_button).performClick();

        AppTestSupport.waitUntil("media screen", () -> mMain.getTopFragment() instanceof ConversationGalleryFragment);
        GridView gallery = mMain.getTopFragment().getView().findViewById(R.id.gallery_grid);
        // The gallery must show exactly the one picture sent; its adapter is null until loaded.
        AppTestSupport.waitUntil("picture listed", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 1);
    }
}
