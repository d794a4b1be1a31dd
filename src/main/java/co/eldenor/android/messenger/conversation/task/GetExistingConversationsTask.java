/*
 * Runs the existing-conversation lookup off the main thread. The constructor snapshots the chips,
 * and doInBackground expands them into a set of contact ids, loads the first contact and queries
 * conversations whose member count is the set's size plus one. onPostExecute passes the list and
 * first contact back to the activity if it is still open. Any failure yields an empty list.
 */
package co.eldenor.android.messenger.conversation.task;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.contact.chip.ChipDetails;
import co.eldenor.android.messenger.contact.chip.ChipHolder;
import co.eldenor.android.messenger.contact.chip.GroupChipDetails;
import co.eldenor.android.messenger.conversation.NewConversationActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.view.ActiveConversationView;
import co.eldenor.android.sdk.model.view.GroupMemberView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the active conversations whose members are exactly the user plus the contacts of the
 * chosen chips (group chips stand for their current members), and hands them to the activity with
 * the first chosen contact.
 */
public class GetExistingConversationsTask extends AsyncTask<Void, Void, List<ActiveConversationView>> {
    private static final String TAG = GetExistingConversationsTask.class.getSimpleName();

    /**
     * Weak, so a running query does not keep a closed activity in memory.
     */
    private final WeakReference<NewConversationActivity> mActivityRef;
    /**
     * Copied on the calling thread, since the chips may change while the query runs.
     */
    private final List<ChipDetails> mChips;
    /**
     * Written in doInBackground and read in onPostExecute; stays null when there are no contacts
     * or the work fails before it is loaded.
     */
    private ContactModel mFirstContact;

    public GetExistingConversationsTask(NewConversationActivity activity, ChipHolder chipHolder) {
        mActivityRef = new WeakReference<>(activity);
        mChips = new ArrayList<>(chipHolder.getChipDetails());
    }

    @Override
    public List<ActiveConversationView> doInBackground(Void... unused) {
        // Returned as is on every early exit, so the activity always gets a list, never null.
        List<ActiveConversationView> result = new ArrayList<>();
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            return result;
        }
        try {
            // Insertion order decides which contact is first, and duplicates are dropped. Example:
            // contact chip 7 plus a group with members 7 and 9 gives {7, 9}, so conversations with
            // 3 members are requested.
            Set<Long> contactIds = new LinkedHashSet<>();
            for (ChipDetails chip : mChips) {
                if (chip instanceof GroupChipDetails) {
                    addGroupMemberContacts(sdkContext, chip.getId(), contactIds);
                } else {
                    contactIds.add(chip.getId());
                }
            }
            // With no contacts the query is skipped and the first contact stays null.
            if (contactIds.isEmpty()) {
                return result;
            }
            mFirstContact = EldeNorOrm.contactModelAccess().get(sdkContext.getUserId(),
                    contactIds.iterator().next());
            // The +1 counts the user, who is never in contactIds.
            result = EldeNorOrm.activeConversationViewAccess().getConversationsWithContacts(
                    sdkContext.getUserId(), contactIds, contactIds.size() + 1);
        } catch (Exception e) {
            // An exception here still returns the empty list, and mFirstContact may already be set
            // if the failure came after it loaded.
            Log.e(TAG, "Failed to look up existing conversations", e);
        }
        return result == null ? new ArrayList<ActiveConversationView>() : result;
    }

    @Override
    public void onPostExecute(List<ActiveConversationView> conversations) {
        NewConversationActivity activity = mActivityRef.get();
        // A finishing activity is skipped so results are not delivered to a screen being closed.
        if (activity != null && !activity.isFinishing()) {
            activity.loadComplete(conversations, mFirstContact);
        }
    }

    /**
     * Current members other than the user; members without a contact are skipped.
     */
    private void addGroupMemberContacts(SdkContext sdkContext, long groupId, Set<Long> contactIds) {
        List<GroupMemberView> members = EldeNorOrm.groupMemberViewAccess()
                .getAllByGroupId(sdkContext.getUserId(), groupId, null);
        if (members == null) {
            return;
        }
        for (GroupMemberView member : members) {
            Long contactId = member.getContactId();
            // The user is left out because the member count already adds one for them; removed
            // members are skipped, and a null removed flag counts as still a member.
            if (contactId != null && !Boolean.TRUE.equals(member.getRemoved())
                    && contactId != sdkContext.getSelfContactId()) {
                contactIds.add(contactId);
            }
        }
    }
}
