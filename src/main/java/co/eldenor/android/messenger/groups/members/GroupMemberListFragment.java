/*
 * Member list for one group, plugged into MemberListFragment by supplying a layout, a
 * GroupMemberCursorAdapter and a cursor loader keyed by user and group id. Tapping a member opens
 * the matching profile screen; adding a member opens a contact picker once the group is under 50
 * members, then confirms through AddGroupMemberConfirmDialog. Context-menu choices are posted as
 * events on the application bus, and the @Subscribe handlers here turn them into add, remove or
 * role-change operations. updateAdminStatus checks in the background whether the current user is a
 * group admin and sets admin mode from the result.
 */
package co.eldenor.android.messenger.groups.members;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.common.fragment.MemberListFragment;
import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.contact.ContactListFragment;
import co.eldenor.android.messenger.contact.ContactProfileFragment;
import co.eldenor.android.messenger.contact.UserProfileFragment;
import co.eldenor.android.messenger.event.GroupMemberAddRemoveEvent;
import co.eldenor.android.messenger.event.GroupMemberRoleChangeEvent;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.AddRemoveGroupMemberOperation;
import co.eldenor.android.messenger.operation.ChangeGroupMemberRoleOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.profile.SelfProfileFragment;
import co.eldenor.android.messenger.tasks.GroupAdminFetchTask;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.exception.MaxGroupSizeException;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

public class GroupMemberListFragment extends MemberListFragment<GroupMemberCursorAdapter> {

    private static final String TAG = GroupMemberListFragment.class.getName();

    public static GroupMemberListFragment newInstance(final String userId, final long groupId) {
        // Rejects a group id of zero or below before any fragment is created.
        ArgUtils.check(groupId > 0, "Invalid groupId");

        final Bundle args = new Bundle();
        args.putString("sdk_user_id", userId);
        args.putLong("collection_id", groupId);

        final GroupMemberListFragment fragment = new GroupMemberListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.fragment_group_members;
    }

    @Override
    public GroupMemberCursorAdapter createAdapter() {
        final GroupMemberCursorAdapter adapter = new GroupMemberCursorAdapter(getActivity(), null);
        return adapter;
    }

    @Override
    public void handleMemberProfileClick(final Cursor cursor) {
        // Zero means "not known"; the branches below only act on positive ids.
        long contactId = 0;
        long userId = 0;
        try {
            userId = AccessHelper.getGroupMemberUserId(cursor);
            contactId = AccessHelper.getGroupMemberContactId(cursor);
        } catch (FieldNotFoundException e) {
            Log.e(TAG, "Exception while processing tap on group member", e);
            return;
        }
        // A known contact wins over the self check. For example contactId 7 opens that contact's
        // profile; contactId 0 with userId equal to the self user id opens the own profile;
        // contactId 0 with another positive userId opens that user's profile; both 0 does nothing.
        if (contactId > 0) {
            final ContactProfileFragment fragment = new ContactProfileFragment();
            fragment.setContactId(contactId);
            launchFragment(fragment, "Contact Profile");
        } else if (userId == getSdkContext().getSelfUserId()) {
            launchFragment(new SelfProfileFragment(), "Profile");
        } else if (userId > 0) {
            final UserProfileFragment fragment = new UserProfileFragment();
            fragment.setUserId(userId);
            launchFragment(fragment, "User Profile");
        }
    }

    @Override
    public void handleMemberAddClick() {
        // Reads the stored group model to enforce the size limit before the picker opens.
        final GroupModel model = EldeNorOrm.groupModelAccess().get(
                getSdkContext().getUserId(),
                getCollectionId());
        if (model == null) {
            Log.w(TAG, "Group not found for addMember operation");
            return;
        } else if (model.getMemberCount() != null
                && model.getMemberCount() >= 50L) {
            showLongToast("Maximum group size (50 members) reached");
            return;
        }

        final Activity activity = getActivity();
        // A missing or finishing activity cannot host the picker, so the click is dropped.
        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        // The picker is launched only from a BaseToolbarActivity; it gets -1L as its first id and
        // this group's id as its second.
        if (activity instanceof BaseToolbarActivity) {
            final ContactListFragment contactFragment = new ContactListFragment();
            contactFragment.launchForResult(
                    (BaseToolbarActivity)activity,
                    -1L,
                    getCollectionId());
        }
    }

    @Override
    public void handleMemberAddSelection(final ContactItem contactItem) {
        // No dialog callback is passed, so the result of the add is only visible through the
        // dialog itself.
        final AddGroupMemberConfirmDialog dialog = new AddGroupMemberConfirmDialog(
                getActivity(),
                contactItem,
                getCollectionId(),
                null);
        dialog.show();
    }

    @Override
    public void populateContextMenu(final ContextMenu menu, final Cursor cursor) {
        try {
            final boolean hasLeft = AccessHelper.getGroupMemberIsRemoved(cursor);
            if (hasLeft) {
                menu.add(0, 1, 1,
                        R.string.action_group_member_add_back);
            } else {
                menu.add(0, 2, 2,
                        R.string.action_group_member_remove);

                final boolean isAdmin = AccessHelper.getGroupMemberIsAdmin(cursor);
                if (isAdmin) {
                    menu.add(0, 4, 4,
                            R.string.action_group_member_make_member);
                } else {
                    menu.add(0, 3, 3,
                            R.string.action_group_member_make_admin);
                }
            }
        } catch (FieldNotFoundException e) {
            Log.e(TAG, "Failed to fetch item data while creating context menu", e);
        }
    }

    @Override
    public boolean handleContextItemSelected(final MenuItem item,
                                             final Cursor cursor) {

        // The member id is read before the switch; if the column is missing, the selection is
        // reported as not handled.
        long memberId = 0;
        try {
            memberId = AccessHelper.getGroupMemberId(cursor);
        } catch (FieldNotFoundException e) {
            Log.w(TAG, "Failed to process context item click", e);
            return false;
        }

        // Item ids match those set in populateContextMenu
        switch (item.getItemId()) {
            case 1:
                // Actions are posted as events instead of run here; they reach subscribers such as
                // the @Subscribe methods below.
                MainApplication.getAppContext().postEvent(
                        new GroupMemberAddRemoveEvent(memberId, true));
                return true;

            case 2:
                MainApplication.getAppContext().postEvent(
                        new GroupMemberAddRemoveEvent(memberId, false));
                return true;

            case 3:
                MainApplication.getAppContext().postEvent(
                        new GroupMemberRoleChangeEvent(memberId, true));
                return true;

            case 4:
                MainApplication.getAppContext().postEvent(
                        new GroupMemberRoleChangeEvent(memberId, false));
                return true;

            default:
                return false;
        }
    }

    @Override
    public CursorLoader getMemberCursorLoader() {
        final CursorLoader loader =
                EldeNorOrm.groupMemberViewAccess().getCursorLoaderByGroup(
                    getActivity(),
                    getSdkContext().getUserId(),
                    getCollectionId());
        return loader;
    }

    @Override
    public void updateAdminStatus() {
        // The admin check runs as an async task; onPostExecute applies its result through
        // setAdminMode.
        final StandardAsyncTask<Object, Void, Boolean> task = new GroupAdminFetchTask() {
            @Override
            public void onPostExecute(final Boolean isAdmin) {
                setAdminMode(isAdmin);
            }
        };
        final SdkContext sdkContext = getSdkContext();
        // The arguments are, in order, the SDK user id, the group id and the self user id.
        task.execute(
                sdkContext.getUserId(),
                getCollectionId(),
                sdkContext.getSelfUserId());
    }

    @Subscribe
    public void onGroupMemberRoleChangeEvent(final GroupMemberRoleChangeEvent event) {
        // The operation is registered for this fragment, and errors are reported through the
        // moderation callback.
        ChangeGroupMemberRoleOperation.execute(
            MainApplication.getAppContext(),
            event.getMemberId(),
            event.getAdmin(),
            getModerationCallback()
        ).registerFor(this);
    }

    @Subscribe
    public void onGroupMemberAddRemoveEvent(final GroupMemberAddRemoveEvent event) {
        // The event's add flag is inverted for the operation: "add back" posts add=true and the
        // operation receives false, while "remove" posts false and it receives true.
        AddRemoveGroupMemberOperation.execute(
            MainApplication.getAppContext(),
            event.getMemberId(),
            !event.getAdd(),
            getModerationCallback()
        ).registerFor(this);
    }

    private OperationCallback getModerationCallback() {
        return new OperationCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(final Object payload, final Exception exception) {
                // Success shows nothing; a MaxGroupSizeException shows its own message as a toast,
                // and any other error goes to showException.
                if (exception != null) {
                    if (exception instanceof MaxGroupSizeException) {
                        showLongToast(exception.getLocalizedMessage());
                    } else {
                        showException(exception);
                    }
                }
            }
        };
    }

}
