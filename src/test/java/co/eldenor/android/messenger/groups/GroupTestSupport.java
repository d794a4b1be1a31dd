/*
 * Creates groups and group conversations through the operation classes the app's screens use, and
 * reaches the group list and a named group's profile through the drawer. Each creation passes a
 * callback that writes the new id into a one-element array. The caller polls until that id is
 * positive, then syncs the active user before returning it. openGroupProfile builds on
 * openGroupList and waits until the profile shows the requested name.
 */
package co.eldenor.android.messenger.groups;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.contact.chip.ChipDetails;
import co.eldenor.android.messenger.contact.chip.ContactChipDetails;
import co.eldenor.android.messenger.contact.chip.GroupChipDetails;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.CreateConversationOperation;
import co.eldenor.android.messenger.operation.CreateGroupOperation;
import co.eldenor.android.messenger.operation.callback.CreateOperationCallback;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.operation.MessageOperations;
import co.eldenor.messenger.R;

/** Groups made as the app makes them, and the group screens reached as the user reaches them. */
public final class GroupTestSupport {

    private GroupTestSupport() {
    }

    /** A group of the active user with these contacts, made as the new group screen makes it. */
    public static long createGroup(String name, ContactModel... contacts) throws Exception {
        // Each contact becomes a chip built from its local id and display name, the member form
        // the create operation takes.
        List<ChipDetails> members = new ArrayList<>();
        for (ContactModel contact : contacts) {
            members.add(new ContactChipDetails(contact.getLocalId(), contact.getDisplayName()));
        }
        // The id starts at -1 and the wait needs it above zero, so only an id reported through
        // onPostCreate ends the wait.
        final long[] id = {-1};
        CreateGroupOperation.execute(name, members, created(id));
        AppTestSupport.waitUntil("group created", () -> id[0] > 0);
        // A sync still running when the group was made skips the group's (one sync runs at a time).
        AppTestSupport.sync(MainApplication.getActiveUserContext());
        return id[0];
    }

    /** A conversation with the group's members, made as the new conversation screen makes it. */
    public static long startGroupConversation(String subject, long groupId, String groupName)
            throws Exception {
        // A draft with content is made because the conversation operation takes a first message
        // along with the subject and the recipients.
        MessageModel draft = MessageOperations.generateDraft(MainApplication.getActiveUserContext(), null);
        draft.setPlainContent("hello group");
        final long[] id = {-1};
        CreateConversationOperation.execute(subject,
                Collections.<ChipDetails>singletonList(new GroupChipDetails(groupId, groupName)), draft, created(id));
        AppTestSupport.waitUntil("conversation created", () -> id[0] > 0);
        // The sync runs after creation, as in createGroup.
        AppTestSupport.sync(MainApplication.getActiveUserContext());
        return id[0];
    }

    public static GroupListFragment openGroupList(MainActivity main) throws InterruptedException {
        AppTestSupport.openFromDrawer(main, R.id.navigation_item_groups);
        AppTestSupport.waitUntil("group list", () -> main.getTopFragment() instanceof GroupListFragment);
        return (GroupListFragment) main.getTopFragment();
    }

    /** Taps the group in the drawer's group list and waits until its profile shows it. */
    public static GroupProfileFragment openGroupProfile(MainActivity main, String name) throws InterruptedException {
        ListView list = openGroupList(main).getView().findViewById(R.id.list_view);
        // The row is first waited for, then looked up again for the click, because its index is
        // only known once the list has loaded.
        AppTestSupport.waitUntil(name + " listed", () -> AppTestSupport.rowWith(list, "name", name) >= 0);
        AppTestSupport.clickRow(list, AppTestSupport.rowWith(list, "name", name));
        // Both the type and the name label must match, so a profile of another group, or one not
        // yet filled in, keeps the wait going.
        AppTestSupport.waitUntil("group profile", () -> main.getTopFragment() instanceof GroupProfileFragment
                && name.equals(((TextView) main.getTopFragment().getView().findViewById(R.id.name_label))
                        .getText().toString()));
        return (GroupProfileFragment) main.getTopFragment();
    }

    /**
     * Only onPostCreate records anything; the other two callbacks do nothing, so a creation that
     * never reports an id leaves -1 and the caller's wait keeps polling.
     */
    private static CreateOperationCallback created(final long[] id) {
        return new CreateOperationCallback() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostCreate(long createdId) {
                id[0] = createdId;
            }

            @Override
            public void onPostExecute(Object result, Exception e) {
            }
        };
    }
}
