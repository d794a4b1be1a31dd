/*
 * Tests the group profile in three ways: renaming and then leaving a group, starting a
 * conversation from it, and showing a rename made from another user's side. Groups are made
 * through GroupTestSupport or, for the two-user case, GroupOperations, and the profile is always
 * reached through the drawer's group list. Results are read from the server table, the local group
 * and member rows, the intent for the next screen, and the name label.
 */
package co.eldenor.android.messenger.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.conversation.NewConversationActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.operation.GroupOperations;

import java.util.Collections;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class GroupProfileFragmentTest {

    @Test
    public void renamesThenLeavesGroup() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-gil", "secret-1");
        AppTestSupport.createUser("pp-hana", "secret-1");
        ContactModel hana = AppTestSupport.addContact(sdk, "pp-hana");
        long group = GroupTestSupport.createGroup("Runners", hana);
        MainActivity main = AppTestSupport.startMain();
        View profile = GroupTestSupport.openGroupProfile(main, "Runners").getView();

        ((EditText) profile.findViewById(R.id.group_name_field)).setText("Joggers");
        // Editing the name field is expected to enable saving before the click.
        assertTrue(profile.findViewById(R.id.group_save_changes_button).isEnabled());
        profile.findViewById(R.id.group_save_changes_button).performClick();
        AppTestSupport.waitUntil("group renamed on server", () ->
                AppTestSupport.onServer("groups", "name", "Joggers") != null);
        // The local group row is asserted without waiting, after the server has shown the new
        // name.
        assertEquals("Joggers", EldeNorOrm.groupModelAccess().get(sdk.getUserId(), group).getName());

        // Leaving asks for confirmation first; the positive button of the most recent dialog
        // confirms it.
        profile.findViewById(R.id.group_leave_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving is seen as the user's own member row, matched by group id and self user id,
        // gaining a true removed flag, so the wait expects that row to remain.
        AppTestSupport.waitUntil("left", () -> Boolean.TRUE.equals(EldeNorOrm.groupMemberModelAccess().getFirst(
                sdk.getUserId(), null, "group_id = ? AND user_id = ?",
                new String[]{String.valueOf(group), String.valueOf(sdk.getSelfUserId())}, null).getRemoved()));
        // After leaving, the profile is expected to close and the group list to be on top again.
        AppTestSupport.waitUntil("back on the list", () -> main.getTopFragment() instanceof GroupListFragment);
    }

    @Test
    public void startsConversationWithGroup() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-ian", "secret-1");
        AppTestSupport.createUser("pp-joy", "secret-1");
        long group = GroupTestSupport.createGroup("Singers", AppTestSupport.addContact(sdk, "pp-joy"));
        MainActivity main = AppTestSupport.startMain();
        View profile = GroupTestSupport.openGroupProfile(main, "Singers").getView();

        profile.findViewById(R.id.group_new_conversation_button).performClick();

        // The conversation screen is never started; only its intent is checked. The default of -1
        // makes a missing GROUP_ID extra fail against the group's id.
        Intent started = AppTestSupport.nextStartedActivity(main);
        assertEquals(NewConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(group, started.getLongExtra("GROUP_ID", -1));
    }

    @Test
    public void showsRenameMadeByAdminElsewhere() throws Exception {
        SdkContext owner = AppTestSupport.logInNewUser("pp-ort", "secret-1");
        SdkContext member = AppTestSupport.logInAnotherNewUser("pp-pia", "secret-1");
        ContactModel pia = AppTestSupport.addContact(owner, "pp-pia");
        // Each user adds the other as a contact before the group exists.
        AppTestSupport.addContact(member, "pp-ort");
        // The group is made as the owner on a background thread, outside the UI.
        GroupModel group = AppTestSupport.onBackground(() ->
                GroupOperations.create(owner, "Rowers", Collections.singletonList(pia)));
        // Syncing the owner and then the member carries the new group across before the main
        // screen starts, so the member's side can list it.
        AppTestSupport.sync(owner);
        AppTestSupport.sync(member);
        MainActivity main = AppTestSupport.startMain();
        View profile = GroupTestSupport.openGroupProfile(main, "Rowers").getView();

        // The rename happens after the profile is already open, so the label must update in place;
        // the same owner-then-member sync carries it across.
        AppTestSupport.onBackground(() -> GroupOperations.updateName(owner, group.getLocalId(), "Scullers"));
        AppTestSupport.sync(owner);
        AppTestSupport.sync(member);

        TextView name = profile.findViewById(R.id.name_label);
        // The label read is the one the profile shows, polled until it changes from the old name.
        AppTestSupport.waitUntil("new name shown", () -> "Scullers".equals(name.getText().toString()));
    }
}
