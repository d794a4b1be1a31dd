/*
 * Resolves a tag-group type name to a tag group's local id in the background, then opens a
 * filtered-results fragment for this conversation. doInBackground first calls
 * updateAllSelectValues for the active user, then takes the first group of the given type. It
 * returns null for a null type, no active user, or no matching group. onPostExecute opens the
 * result screen only when an id was found, the fragment is still added and its activity is a
 * BaseToolbarActivity.
 */
package co.eldenor.android.messenger.message.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.messenger.tags.fragments.TagsFilteredResultFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;

import java.lang.ref.WeakReference;

public class LaunchFilteredTypeTask extends AsyncTask<String, Void, Long> {
    private WeakReference<MessageListFragment> mFragmentWeakRef;
    private Long mConversationId;

    public LaunchFilteredTypeTask(MessageListFragment fragment, Long conversationId) {
        mFragmentWeakRef = new WeakReference<>(fragment);
        mConversationId = conversationId;
    }

    @Override
    public Long doInBackground(String... type) {
        // Only the first argument is used; a null type ends the task before any data access.
        if (type[0] == null) {
            return null;
        }
        final SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            return null;
        }
        final TagGroupAccess tagGroupAccess = EldeNorOrm.tagGroupModelAccess();
        // Runs whenever a type and an active user are present, even if the lookup below finds no
        // group.
        tagGroupAccess.updateAllSelectValues(sdkContext.getUserId(), 1, 0);
        // Find the tag group for the passed in type.
        TagGroupModel model = tagGroupAccess.getFirstByType(sdkContext.getUserId(), type[0]);
        if (model != null) {
            return model.getLocalId();
        }
        return null;
    }

    @Override
    public void onPostExecute(Long groupId) {
        super.onPostExecute(groupId);
        final MessageListFragment fragment = mFragmentWeakRef.get();
        if (fragment == null || !fragment.isAdded()) {
            return;
        }

        // Any other case (no id, or a different activity type) ends without visible effect.
        if (groupId != null && fragment.getActivity() instanceof BaseToolbarActivity) {
            // Launch the fragment to show results of tag.
            TagsFilteredResultFragment filteredResultFragment = TagsFilteredResultFragment.newInstance(
                    mConversationId, new long[] {groupId});
            ((BaseToolbarActivity) fragment.getActivity()).addFragment(filteredResultFragment,"Result Messages");
        }
    }
}
