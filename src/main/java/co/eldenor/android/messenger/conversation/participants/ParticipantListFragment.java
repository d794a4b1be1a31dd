/*
 * Lists the members of one conversation from a cursor loader and turns row taps and context-menu
 * picks into profile screens, a contact picker with an add confirm dialog, and membership or role
 * changes. Context-menu actions are not run directly: they post events through the application
 * context, and the @Subscribe methods of this class start the matching operations with the member
 * id. Admin mode is set from a background task given the user and conversation ids. newInstance
 * stores the SDK user id and conversation id in the arguments bundle.
 */
package co.eldenor.android.messenger.conversation.participants;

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
import co.eldenor.android.messenger.conversation.adapters.ParticipantCursorAdapter;
import co.eldenor.android.messenger.event.ConversationMemberAddRemoveEvent;
import co.eldenor.android.messenger.event.ConversationMemberRoleChangeEvent;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.AddRemoveConversationMemberOperation;
import co.eldenor.android.messenger.operation.ChangeConversationMemberRoleOperation;
import co.eldenor.android.messenger.profile.SelfProfileFragment;
import co.eldenor.android.messenger.tasks.ParticipantModeratorFetchTask;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

/**
 * Fragment that displays the list of participants for a given conversation.
 *
 */
public class ParticipantListFragment extends MemberListFragment<ParticipantCursorAdapter> {

    private final static String TAG = ParticipantListFragment.class.getName();

    public static ParticipantListFragment newInstance(String userId, long conversationId) {
        // Rejects zero or negative conversation ids; userId is stored unchecked.
        ArgUtils.check(conversationId > 0, "Invalid conversationId");

        Bundle args = new Bundle();
        args.putString("sdk_user_id", userId);
        args.putLong("collection_id", conversationId);

        ParticipantListFragment fragment = new ParticipantListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ParticipantCursorAdapter createAdapter() {
        // Starts without a cursor, so the list is empty until one is supplied.
        return new ParticipantCursorAdapter(getActivity(), null);
    }

    @Override
    public void handleMemberProfileClick(Cursor cursor) {
        try {
            long memberContactId = AccessHelper.getConversationMemberContactId(cursor);
            // Compares contact ids: the signed-in user's own row opens the self profile screen
            // instead of a contact profile.
            if(memberContactId != getSdkContext().getSelfContactId()) {
                ContactProfileFragment frag = new ContactProfileFragment();
                frag.setContactId(memberContactId);
                launchFragment(frag, "Contact Profile");
            }
            else {
                launchFragment(new SelfProfileFragment(), "Profile");
            }
        }
        catch(FieldNotFoundException ex) {
            // With the column missing nothing is opened; the tap is only logged.
            Log.e(TAG, "Member contact id field not found", ex);
        }
    }

    @Override
    public void handleMemberAddClick() {
        Activity activity = getActivity();
        // Skips the picker when the fragment is detached (null activity), the activity is closing,
        // or it is not a BaseToolbarActivity, which the launch call needs.
        if(activity != null && !activity.isFinishing() && activity instanceof BaseToolbarActivity) {
            ContactListFragment fragment = new ContactListFragment();
            fragment.launchForResult((BaseToolbarActivity) getActivity(), getCollectionId(), -1L);
        }
    }

    @Override
    public void handleMemberAddSelection(ContactItem item) {
        AddParticipantConfirmDialog dialog =
                new AddParticipantConfirmDialog(getActivity(), item, getCollectionId(), null);
        dialog.show();
    }

    @Override
    public void populateContextMenu(ContextMenu menu, Cursor cursor) {
        try {
            // Menu item ids 1 to 4 are matched by handleContextItemSelected and also set the
            // order. A removed member gets only add back; anyone else gets a remove entry plus one
            // role toggle opposite to the current role.
            if (AccessHelper.getConversationMemberIsRemoved(cursor)) {
                menu.add(0, 1, 1, R.string.action_participant_add_back);
            } else {
                // When the signed-in user's id equals the row's member user id the entry reads
                // leave conversation, otherwise remove participant.
                int removeTextId =
                        (getSdkContext().getSelfUserId() != AccessHelper.getConversationMemberUserId(cursor)
                                ? R.string.action_participant_remove : R.string.action_leave_conversation);
                menu.add(0, 2, 2, removeTextId);

                boolean isModerator = AccessHelper.getConversationMemberIsModerator(cursor);
                if (isModerator) {
                    menu.add(0, 4, 4, R.string.action_participant_make_participant);
                } else {
                    menu.add(0, 3, 3, R.string.action_participant_make_moderator);
                }
            }
        }
        catch(FieldNotFoundException ex) {
            Log.e(TAG, "Failed to fetch item data while creating context menu", ex);
        }
    }

    @Override
    public boolean handleContextItemSelected(MenuItem item, Cursor cursor) {
        long memberId = 0;
        try {
            memberId = AccessHelper.getConversationMemberId(cursor);
        }
        catch(FieldNotFoundException ex) {
            Log.w(TAG, "Failed to process context item click", ex);
            // Without a member id no action can be posted, so the selection is reported as not
            // handled.
            return false;
        }

        switch(item.getItemId()) {
            case 1: // add back
                // Actions are posted as events rather than run here; the @Subscribe methods at the
                // end of this class start the operations for these events.
                MainApplication.getAppContext().postEvent(
                        new ConversationMemberAddRemoveEvent(memberId, true));
                return true;

            case 2: // remove
                MainApplication.getAppContext().postEvent(
                        new ConversationMemberAddRemoveEvent(memberId, false));
                return true;

            case 3: // make moderator
                MainApplication.getAppContext().postEvent(
                        new ConversationMemberRoleChangeEvent(memberId, true));
                return true;

            case 4: // make participant
                MainApplication.getAppContext().postEvent(
                        new ConversationMemberRoleChangeEvent(memberId, false));
                return true;

            default:
                return false;
        }
    }

    @Override
    public CursorLoader getMemberCursorLoader() {
        // Members are loaded for this conversation, scoped to the current SDK user.
        return EldeNorOrm.conversationMemberViewAccess()
                .getCursorLoaderByConversation(getActivity(), getSdkContext().getUserId(), getCollectionId());
    }

    @Override
    public void updateAdminStatus() {
        // Fetch moderator status and apply it as the admin mode.
        ParticipantModeratorFetchTask task = new ParticipantModeratorFetchTask() {
            @Override
            public void onPostExecute(Boolean hasModerator) {
                // The task's Boolean result becomes the admin mode as is.
                setAdminMode(hasModerator);
            }
        };

        SdkContext context = getSdkContext();
        // Arguments in order: the SDK user id, the conversation id and the self user id, the two
        // numbers boxed to Long for the task's parameters.
        task.execute(context.getUserId(), Long.valueOf(getCollectionId()), Long.valueOf(context.getSelfUserId()));
    }

    @Override
    public int getFragmentLayoutResource() {
        return R.layout.fragment_participants;
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onConversationMemberAddRemoveEvent(ConversationMemberAddRemoveEvent event) {
        // The event's add flag is inverted here: add back posts true and the operation receives
        // false; remove posts false and it receives true.
        AddRemoveConversationMemberOperation.execute(
                MainApplication.getAppContext(), event.getMemberId(), !event.getAdd(), null)
                .registerFor(this);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onConversationMemberRoleChangeEvent(ConversationMemberRoleChangeEvent event) {
        // The role flag passes through unchanged: make moderator posts true, make participant
        // posts false.
        ChangeConversationMemberRoleOperation.execute(
                MainApplication.getAppContext(), event.getMemberId(), event.getModerator(), null)
                .registerFor(this);
    }
}
