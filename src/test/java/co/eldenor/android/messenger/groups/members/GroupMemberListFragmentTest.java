/*
 * Tests the member list of a group made with one contact: adding another contact, promoting and
 * removing members through a row's context menu, and adding while offline. pickNewMember stops
 * with the add confirmation still showing, so a test can change conditions, such as going offline,
 * before confirming it. Rows are found by the contact's local user id as text, and results are
 * read from the member row matched by group id and that same id.
 */
package co.eldenor.android.messenger.groups.members;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.contact.ContactListFragment;
import co.eldenor.android.messenger.groups.GroupTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.GroupMemberModel;
import co.eldenor.messenger.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class GroupMemberListFragmentTest {

    @Test
    public void addsPromotesAndRemovesMember() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-kai", "secret-1");
        AppTestSupport.createUser("pp-liv", "secret-1");
        AppTestSupport.createUser("pp-mo", "secret-1");
        ContactModel liv = AppTestSupport.addContact(sdk, "pp-liv");
        ContactModel mo = AppTestSupport.addContact(sdk, "pp-mo");
        long group = GroupTestSupport.createGroup("Cooks", liv);
        MainActivity main = AppTestSupport.startMain();
        GroupMemberListFragment members = pickNewMember(main, "Cooks", "pp-mo");
        ListView list = members.getView().findViewById(R.id.list_view);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil("three members", () -> list.getAdapter().getCount() == 3);

        AppTestSupport.chooseFromContextMenu(members, list, AppTestSupport.rowWith(list, "user_id", userId(sdk, liv)),
                members.getString(R.string.action_group_member_make_admin));
        // The admin flag is polled on the local member row, not on the list.
        AppTestSupport.waitUntil("liv is admin", () -> Boolean.TRUE.equals(member(sdk, group, liv).getAdmin()));

        AppTestSupport.chooseFromContextMenu(members, list, AppTestSupport.rowWith(list, "user_id", userId(sdk, mo)),
                members.getString(R.string.action_group_member_remove));
        // The wait reads the removed flag through member(), so it expects the member row to remain
        // with the flag set rather than be deleted.
        AppTestSupport.waitUntil("mo removed", () -> Boolean.TRUE.equals(member(sdk, group, mo).getRemoved()));
    }

    /** A contact added to an existing group while offline is listed with its members at once and can be made admin. */
    @Test
    public void memberAddedOfflineIsListedAndCanBeMadeAdmin() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("am-ada", "secret-1");
        AppTestSupport.createUser("am-bo", "secret-1");
        AppTestSupport.createUser("am-cy", "secret-1");
        ContactModel bo = AppTestSupport.addContact(sdk, "am-bo");
        ContactModel cy = AppTestSupport.addContact(sdk, "am-cy");
        long group = GroupTestSupport.createGroup("Hikers", bo);
        MainActivity main = AppTestSupport.startMain();
        GroupMemberListFragment members = pickNewMember(main, "Hikers", "am-cy");
        ListView list = members.getView().findViewById(R.id.list_view);
        // The connection is dropped after the confirmation shows and before it is confirmed, so
        // the add itself happens offline.
        AppTestSupport.setConnected(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new member is awaited by its row, not by a count, while still offline.
        AppTestSupport.waitUntil("cy listed as member", () -> AppTestSupport.rowWith(list, "user_id", userId(sdk, cy)) >= 0);

        AppTestSupport.chooseFromContextMenu(members, list, AppTestSupport.rowWith(list, "user_id", userId(sdk, cy)),
                members.getString(R.string.action_group_member_make_admin));
        // Promotion is also done offline, on a member whose add has only been made locally.
        AppTestSupport.waitUntil("cy is admin", () -> Boolean.TRUE.equals(member(sdk, group, cy).getAdmin()));
    }

    /** Opens the group's member list (two members) and picks the contact to add; the add's confirmation is showing. */
    private static GroupMemberListFragment pickNewMember(MainActivity main, String group, String login) throws InterruptedException {
        GroupTestSupport.openGroupProfile(main, group).getView().findViewById(R.id.group_member_list_button).performClick();
        AppTestSupport.waitUntil("members", () -> main.getTopFragment() instanceof GroupMemberListFragment);
        GroupMemberListFragment members = (GroupMemberListFragment) main.getTopFragment();
        ListView list = members.getView().findViewById(R.id.list_view);
        // Two members to start with: the creator and the contact the group was made with.
        AppTestSupport.waitUntil("two members", () -> list.getAdapter().getCount() == 2);

        members.getView().findViewById(R.id.add_button).performClick();
        AppTestSupport.waitUntil("contact picker", () -> main.getTopFragment() instanceof ContactListFragment);
        ListView contacts = main.getTopFragment().getView().findViewById(R.id.listview);
        AppTestSupport.waitUntil(login + " listed", () -> AppTestSupport.rowWith(contacts, "login", login) >= 0);
        AppTestSupport.clickRow(contacts, AppTestSupport.rowWith(contacts, "login", login));
        // Both conditions must hold: the same members fragment instance is back on top after the
        // picker, and an AlertDialog, the add's confirmation, is showing.
        AppTestSupport.waitUntil("confirm", () -> main.getTopFragment() == members
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return members;
    }

    private static String userId(SdkContext sdk, ContactModel contact) {
        // The contact's server user id is mapped to the local user id and turned into text, the
        // form used both for the list's user_id column and for the member query's arguments.
        return String.valueOf(EldeNorOrm.userModelAccess().serverToLocal(sdk.getUserId(), contact.getUser().getId()));
    }

    private static GroupMemberModel member(SdkContext sdk, long group, ContactModel contact) {
        // Only the first row matching the group and user is read; the selection arguments are the
        // group id and the local user id as text.
        return EldeNorOrm.groupMemberModelAccess().getFirst(sdk.getUserId(), null, "group_id = ? AND user_id = ?",
                new String[]{String.valueOf(group), userId(sdk, contact)}, null);
    }
}
