/*
 * Turns tag rows into per-message display data and runs tag writes and lookups off the UI thread.
 * The converters build maps keyed by message id from lists of tag views. The delete helper and
 * most of the AsyncTask subclasses read the active user context at call or run time and skip their
 * work when none is set. One task loads a conversation in the background behind a progress dialog,
 * then opens it in a message list, optionally scrolled to a given message.
 */
package co.eldenor.android.messenger.tags;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.messenger.tags.model.MessageTagItem;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.android.sdk.model.view.ActiveConversationView;
import co.eldenor.android.sdk.model.view.TagView;
import co.eldenor.android.sdk.operation.TagOperations;
import co.eldenor.android.sdk.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TagHelper {

    /**
     * Builds a map from message id to tag items, merging duplicate tags through one key per value
     * and shared flag; a null or empty input gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, List<MessageTagItem>> convertListToMessageTagsMap(List<TagView> messageTagViews) {

        Map<Long, Set<String>> messageKey = new HashMap<>();
        Map<String, MessageTagItem> messageToTagMap = new HashMap<>();
        Map<String, String> messageTagOids = new HashMap<>();

        if (messageTagViews != null) {
            for (TagView tagView : messageTagViews) {
                // Reactions are dropped here by an exact, case-sensitive type match.
                if (tagView.getType().equals("reaction")) {
                    continue;
                }

                String oid = tagView.getOid();
                String tagType = tagView.getType();
                Long messageId = tagView.getMessageId();
                String tagValue = tagView.getValue();
                // Star and pin tags take their type as the value, so any stored value is ignored;
                // the pin check ignores case, the star check does not.
                if (tagType.equals("star")) {
                    tagValue = "star";
                } else if (tagType.equalsIgnoreCase("pin")) {
                    tagValue = "pin";
                }

                // Tags with no message id, or with a blank value after that substitution, are
                // skipped entirely.
                if (messageId == null || StringUtils.isBlank(tagValue)) {
                    continue;
                }

                Set<String> messageTagIds = messageKey.get(messageId);
                if (messageTagIds == null) {
                    messageTagIds = new HashSet<>(1);
                    messageKey.put(messageId, messageTagIds);
                }

                // Key is the lowercased value plus a shared flag; the tag with the greatest oid wins
                boolean sharedLabel = tagView.getType().equals("shared_label");
                String messageTagKey = tagValue.toLowerCase() + (sharedLabel ? "1" : "0");
                messageTagIds.add(messageTagKey);

                // The winner maps are keyed by tag key alone, not by message, so two messages
                // carrying the same key share one item, picked across all of them. Example: label
                // "Urgent" with oid "a1" and then "urgent" with oid "b2" both give key "urgent0";
                // since "a1" compares below "b2", the second replaces the first.
                MessageTagItem currentTag = messageToTagMap.get(messageTagKey);
                String currentTagOid = messageTagOids.get(messageTagKey);
                // A null oid on the incoming tag always replaces the current item and records no
                // oid, so the next tag with that key replaces it too.
                if (currentTag == null ||
                    currentTagOid == null ||
                    oid == null ||
                    currentTagOid.compareTo(oid) < 0) {
                    messageToTagMap.put(messageTagKey, new MessageTagItem(tagValue, tagView.getOwnerId(), tagType, sharedLabel));
                    if (oid != null) {
                        messageTagOids.put(messageTagKey, oid);
                    }
                }
            }
        }

        // Each message's list is filled from a HashSet, so the order of its items is not defined.
        Map<Long, List<MessageTagItem>> messageTagResult = new HashMap<>();
        for (Map.Entry<Long, Set<String>> entry : messageKey.entrySet()) {
            List<MessageTagItem> tagItemList = new ArrayList<>();
            for (String tagId : entry.getValue()) {
                tagItemList.add(messageToTagMap.get(tagId));
            }
            messageTagResult.put(entry.getKey(), tagItemList);
        }

        return messageTagResult;
    }

    /**
     * Maps each message id to its reaction value; when several views share a message id, the last
     * one in the list wins.
     */
    public static Map<Long, String> convertListToUserReactionsMap(List<TagView> messageTagViews) {
        Map<Long, String> userReactions = new HashMap<>();
        for(TagView tagView : messageTagViews) {
            userReactions.put(tagView.getMessageId(), tagView.getValue());
        }
        return userReactions;
    }

    /**
     * Deletes the tags of the group's type on one conversation, message or attachment for the
     * active user; nothing happens for a null or zero id or when no user is active.
     */
    public static void deleteTagForItem(TagGroupModel tagGroupModel, String itemType, Long itemId) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (itemId == null || itemId == 0 || sdkContext == null) {
            return;
        }

        List<TagModel> tagsToDelete = new ArrayList<>();
        // itemType is matched ignoring case, and an unknown type leaves the list empty, so nothing
        // is deleted. The group type is lowercased before each query.
        if (itemType.equalsIgnoreCase("conversation_id")) {
            tagsToDelete = EldeNorOrm.tagModelAccess().getByConversationAndType(sdkContext.getUserId(),itemId, tagGroupModel.getType().toLowerCase());
        } else if (itemType.equalsIgnoreCase("message_id")) {
            tagsToDelete = EldeNorOrm.tagModelAccess().getByMessageAndType(sdkContext.getUserId(), itemId, tagGroupModel.getType().toLowerCase());
        } else if (itemType.equalsIgnoreCase("attachment_id")) {
            tagsToDelete = EldeNorOrm.tagModelAccess().getByAttachmentIdAndType(sdkContext.getUserId(), itemId, tagGroupModel.getType().toLowerCase());
        }

        // For labels, only tags whose value matches the group's value are kept; for other types,
        // every tag of that type on the item is deleted.
        if (tagGroupModel.getType().equalsIgnoreCase("label")) {
            tagsToDelete = EldeNorOrm.tagModelAccess().filterByValue(tagsToDelete, tagGroupModel.getValue());
        }

        // The null check covers a query or filter that returns null.
        if (tagsToDelete != null) {
            for (TagModel tagModel : tagsToDelete) {
                TagOperations.delete(sdkContext, tagModel);
            }
        }
    }

    /**
     * Runs the tag update on a worker thread; it does nothing if no user is active when it runs.
     */
    public static class UpdateTagTask extends AsyncTask<Void, Void, Void> {
        private Long mTagId;
        private boolean mSharedLabel;

        public UpdateTagTask(Long tagId, boolean sharedLabel) {
            mTagId = tagId;
            mSharedLabel = sharedLabel;
        }

        @Override
        public Void doInBackground(Void... args) {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            if (sdkContext == null) {
                return null;
            }
            TagOperations.updateTagForItem(sdkContext, mTagId, mSharedLabel);
            return null;
        }
    }

    /**
     * Creates a tag from the group for the item named by key and id on a worker thread, reading
     * the active user at run time.
     */
    public static class CreateTagTask extends AsyncTask<Void, Void, Void> {
        private TagGroupModel mTagGroupModel;
        private String mItemKey;
        private Long mItemId;

        public CreateTagTask(TagGroupModel tagGroupModel, String itemKey, Long itemId) {
            mTagGroupModel = tagGroupModel;
            mItemKey = itemKey;
            mItemId = itemId;
        }

        @Override
        public Void doInBackground(Void... args) {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            if (sdkContext == null) {
                return null;
            }
            TagOperations.create(sdkContext, mTagGroupModel, mItemKey, mItemId);
            return null;
        }
    }

    /**
     * Loads a conversation view in the background and opens it in a new message list. A non-null
     * message id puts the list in result mode scrolled to that message; otherwise the list seeks
     * to the first unread message.
     */
    public static class LaunchSelectedTaggedItemConversationTask extends AsyncTask<Void, Void, ActiveConversationView> {

        private WeakReference<Context> mContextRef;
        private WeakReference<ProgressDialog> mProgressDialogRef;
        private Long mMessageToScrollToId;
        private Long mConversationId;
        private String mConversationSubject;

        /**
         * The dialog is built here on the calling thread, and both it and the context are held
         * through weak references so the task does not keep them alive.
         */
        public LaunchSelectedTaggedItemConversationTask(Context context, Long conversationId, Long messageToScrollToId) {
            mContextRef = new WeakReference<>(context);
            mConversationId = conversationId;
            mMessageToScrollToId = messageToScrollToId;
            ProgressDialog progressDialog = getProgressDialog(context);
            mProgressDialogRef = new WeakReference<>(progressDialog);
        }

        @Override
        public void onPreExecute() {
            ProgressDialog progressDialog = mProgressDialogRef.get();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        public ActiveConversationView doInBackground(Void... nothing) {
            try {
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                BaseEntityAccess<ActiveConversationView> activeConversationAccess = EldeNorOrm.activeConversationViewAccess();

                if (sdkContext == null) {
                    return null;
                }

                // If no view is found, getSubject throws, and the catch below returns null, as it
                // does for any other failure.
                ActiveConversationView conversationView = activeConversationAccess.get(sdkContext.getUserId(), mConversationId);
                // The subject is kept in a field so the UI-thread step can use it as the title.
                mConversationSubject = conversationView.getSubject();

                return conversationView;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(ActiveConversationView conversationView) {
            // The dialog is dismissed before the null check so that a failed load does not leave
            // it showing.
            ProgressDialog progressDialog = mProgressDialogRef.get();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (conversationView == null) {
                return;
            }
            boolean isResultMode = mMessageToScrollToId != null;

            MessageListFragment messageListFragment = new MessageListFragment();
            messageListFragment.setConversationId(conversationView.getLocalId());
            messageListFragment.setMemberId(conversationView.getSelfMemberId());
            messageListFragment.setIsConversationRemoved(conversationView.getRemoved());
            messageListFragment.setIsConversationMuted(conversationView.getMuted());
            messageListFragment.setIsConversationArchived(conversationView.getHidden());
            messageListFragment.setModerator(conversationView.getModerator());
            messageListFragment.setSeekToFirstUnread(!isResultMode);
            messageListFragment.setResultMode(isResultMode);
            if (isResultMode) {
                messageListFragment.setMessageToScrollTooId(mMessageToScrollToId);
            }

            // The fragment is added only while the dialog reference is still held and the context
            // is a BaseToolbarActivity; otherwise the built fragment is dropped.
            if (progressDialog != null) {
                Context context = mContextRef.get();
                if (context != null && context instanceof BaseToolbarActivity) {
                    ((BaseToolbarActivity) context).addFragment(messageListFragment, "Messages", mConversationSubject);
                }
            }
        }

        /**
         * The dialog is indeterminate and cannot be dismissed by back press or an outside touch,
         * so the user waits for the load to end.
         */
        private ProgressDialog getProgressDialog(Context context) {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading Conversation...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            return progressDialog;
        }
    }

    /**
     * Ensures star and pin groups exist for the user, using the context captured at construction
     * rather than the active user at run time.
     */
    public static class AddStarAndPinToTagGroupTask extends AsyncTask<Void, Void, Void> {

        private TagGroupAccess mTagGroupAccess;
        private SdkContext mSdkContext;

        public AddStarAndPinToTagGroupTask(SdkContext sdkContext, TagGroupAccess tagGroupAccess) {
            mTagGroupAccess = tagGroupAccess;
            mSdkContext = sdkContext;
        }

        @Override
        public Void doInBackground(Void... args) {
            if (mSdkContext == null) {
                return null;
            }
            mTagGroupAccess.addStarOrPinToGroupIfTheyDontExist(mSdkContext.getUserId());
            return null;
        }
    }
}
