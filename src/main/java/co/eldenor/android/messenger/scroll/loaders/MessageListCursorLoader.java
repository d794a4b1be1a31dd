/*
 * Loads one window of at most QUERY_LIMIT messages from a single conversation around an anchor
 * message, then attaches the window's mentions, tags, attachments and reaction counts to the
 * MessageListVirtualCursor it builds. Before loading, preCursorLoadTask resolves the anchor to its
 * id plus its sent and created fields. initSelectionAndArgs splits the limit between rows above
 * and below the anchor, leaning toward the last scroll direction, and keeps the above share in
 * mLimitBefore, which calcOffset uses to place the window in the full list. postCursorLoadTask
 * reads the window's ids and runs the follow-up queries for them.
 */
package co.eldenor.android.messenger.scroll.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.scroll.MessageListVirtualCursor;
import co.eldenor.android.messenger.scroll.VirtualCursor;
import co.eldenor.android.messenger.scroll.VirtualScrollListener;
import co.eldenor.android.messenger.scroll.VirtualScrollUtil;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.MessageAccess;
import co.eldenor.android.sdk.dao.api.MessageMentionAccess;
import co.eldenor.android.sdk.dao.view.ConversationMessageViewAccess;
import co.eldenor.android.sdk.dao.view.TagViewAccess;
import co.eldenor.android.sdk.model.api.MessageMentionModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.view.ConversationAttachmentView;
import co.eldenor.android.sdk.model.view.ConversationMessageView;
import co.eldenor.android.sdk.model.view.TagView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListCursorLoader extends VirtualScrollLoader<ConversationMessageView> {
    private static final String TAG = MessageListCursorLoader.class.getSimpleName();

    /**
     * Columns read from the conversation message view; getMessageIdsFrom relies on "_id" being
     * among them.
     */
    private static final String[] NARROW_PROJECTION = new String[]{
            "_id",
            "created_at",
            "plain_content",
            "expired",
            "valid_until",
            "sent",
            "sent_at",
            "send_failed",
            "unread",
            "encrypted",
            "decrypt_failed",
            "decrypting",
            "delivered_count",
            "read_count",
            "attachment_count",
            "attachment_count",
            "from_user_id",
            "from_contact_id",
            "from_display_name",
            "starred",
            "pinned",
    };



    private Long mConversationId;

    private SdkContext mSdkContext;
    /**
     * Rows requested above the anchor by the latest initSelectionAndArgs, or the whole count for a
     * short list; calcOffset reads it, so the offset follows the most recent split.
     */
    private int mLimitBefore;
    /**
     * VirtualScrollListener.UP or DOWN; any other value, including the default 0, leaves the
     * window split unbiased.
     */
    private int mUserScrollDirection;


    public MessageListCursorLoader(Context context, SdkContext sdkContext, Long conversationId, ConversationMessageView anchorItem) {
        // The base sort is sent DESC and then created_at ASC; initSelectionAndArgs and
        // setSelectionsAndArgs set it again, with or without a LIMIT.
        super(context,
                EldeNorOrm.conversationMessageViewAccess().getContentUri(sdkContext.getUserId()),
                NARROW_PROJECTION, null, null, "sent DESC, created_at ASC");
        mSdkContext = sdkContext;
        mConversationId = conversationId;
        setAnchorItem(anchorItem);
    }


    @Override
    public SdkContext getSdkContext() {
        return mSdkContext;
    }

    public void setUserScrollDirection(int userScrollDirection) {
        mUserScrollDirection = userScrollDirection;
    }


    @Override
    public void preCursorLoadTask() {
        super.preCursorLoadTask();

        // Replace the anchor with a bare copy that only keeps its id;
        // getRestOfMessage fills in the fields the queries need.
        if(getAnchorItem() != null) {
            ConversationMessageView temp = new ConversationMessageView();
            temp.setLocalId(getAnchorItem().getLocalId());
            setAnchorItem(temp);
        }


        // With no anchor given, this builds one from the conversation's last message, so
        // queryItemsBelowCount later finds an anchor instead of returning 0.
        getRestOfMessage(mSdkContext);
    }

    @Override
    public void postCursorLoadTask(VirtualCursor virtualCursor) {
        super.postCursorLoadTask(virtualCursor);

        // getCustomVirtualCursor builds this type, so the check holds for cursors made by this
        // loader; any other cursor gets no extras.
        if(virtualCursor instanceof MessageListVirtualCursor) {
            MessageListVirtualCursor myCursor = (MessageListVirtualCursor) virtualCursor;

            List<Long> messageIds = getMessageIdsFrom(virtualCursor);
            // Tags are fetched once and reused by handleMessageReactions for the reaction counts.
            List<TagView> listOfTags = getListOfTags(messageIds);
            List<MessageMentionModel> listOfMentions = getListOfMessageMentions(messageIds);

            myCursor.setMessageMentionsList(listOfMentions);
            myCursor.setMessageTagViews(listOfTags);
            myCursor.setAttachmentMap(getMapOfAttachments(messageIds));

            handleMessageReactions(myCursor, listOfTags);
        }
    }

    @Override
    public VirtualCursor<ConversationMessageView> getCustomVirtualCursor(Cursor cursor, int count,
                                                int offset, int itemsBelowCount, ConversationMessageView anchorItem) {
        return new MessageListVirtualCursor<ConversationMessageView>(cursor, count, offset, itemsBelowCount, anchorItem);
    }


    @Override
    public int calcOffset(int aboveCount, int belowCount) {
        int offset;
        // For example, aboveCount 1000 gives offset 875, the last 125 positions.
        if(belowCount <= 0){
            //If there are no rows below then we are at the very end
            //of the list (as its currently defined).

            offset = aboveCount - VirtualScrollUtil.QUERY_LIMIT;
        }
        else{
            int posOfAnchorInList = belowCount - 1;
            // For example, aboveCount 1000, belowCount 300 and mLimitBefore 100 give 1000 - 299 -
            // 100 = 601.
            offset = aboveCount - posOfAnchorInList - mLimitBefore;
        }


        // The window never starts before position 0; for example, aboveCount 50 with belowCount 0
        // gives -75, which is stored as 0.
        offset = offset < 0 ? 0 : offset;

        return offset;
    }


    /**
     * The limit applied to a query is the only difference in selection
     * attributes between the above query and below query.
     */
    @Override
    public void initSelectionAndArgs() {
        int listCount = getCount();

        if(listCount < VirtualScrollUtil.QUERY_LIMIT) {
            // The whole list fits in one query, so no split around the
            // anchor is needed.
            mLimitBefore = listCount;


            // The LIMIT is appended to the sort order string, since the query only takes it
            // through setSortOrder.
            setSortOrder("sent DESC, created_at ASC"
                    + " LIMIT " + VirtualScrollUtil.QUERY_LIMIT);
            setSelection(MessageAccess.selectionForConversationMessages());
            setSelectionArgs(MessageAccess.selectionArgsForConversationMessages(
                    mConversationId));
        }
        else{
            // For example, 11 rows below gives localListIndex 10, and 0 rows below gives 0.
            int localListIndex = (getItemsBelowCount() == 0) ? 0 : getItemsBelowCount() - 1;
            // By default at most 62 rows go below (125 / 2 in integer math), and the rest, at
            // least 63, go above.
            int belowCount = Math.min(localListIndex, VirtualScrollUtil.QUERY_LIMIT / 2);
            int aboveCount = VirtualScrollUtil.QUERY_LIMIT - belowCount;

            int remaining = listCount - localListIndex;

            // For example, listCount 1000 and localListIndex 950 leave remaining 50, so 50 rows go
            // above and 75 below.
            if(remaining < (VirtualScrollUtil.QUERY_LIMIT / 2)){
                aboveCount = remaining;
                belowCount = VirtualScrollUtil.QUERY_LIMIT - remaining;
            }
            else if(localListIndex < (VirtualScrollUtil.QUERY_LIMIT / 2)){
                // For example, localListIndex 10 keeps 10 rows below and asks for 115 above.
                aboveCount = VirtualScrollUtil.QUERY_LIMIT - localListIndex;
            }
            else{

                // Scrolling up takes (int)(125 * .80) = 100 rows above and 25 below, and scrolling
                // down the reverse; with no direction the split stays at 63 above and 62 below.
                if(mUserScrollDirection == VirtualScrollListener.UP){
                    aboveCount = (int)(VirtualScrollUtil.QUERY_LIMIT * .80);
                    belowCount = VirtualScrollUtil.QUERY_LIMIT - aboveCount;
                }
                else if(mUserScrollDirection == VirtualScrollListener.DOWN){
                    belowCount = (int)(VirtualScrollUtil.QUERY_LIMIT * .80);
                    aboveCount = VirtualScrollUtil.QUERY_LIMIT - belowCount;
                }
            }

            mLimitBefore = aboveCount;
            setSelectionsAndArgs(belowCount, aboveCount);
        }
    }

    @Override
    public int queryListCount() {
        return EldeNorOrm.messageModelAccess().countMessagesInConversation(mSdkContext,
                mConversationId);
    }

    @Override
    public int queryItemsBelowCount() {
        ConversationMessageView anchorItem = getAnchorItem();
        // No anchor counts as zero rows below, which initSelectionAndArgs turns into
        // localListIndex 0.
        if(anchorItem == null) {
            return 0;
        }

        MessageAccess messageDao = EldeNorOrm.messageModelAccess();
        getRestOfMessage(mSdkContext); //populate anchor before running query
        return messageDao.getMessageBelowCount(mSdkContext.getUserId(), mConversationId, anchorItem);
    }


    /**
     * With no rows wanted above the anchor, selects from the anchor downward
     * up to the query limit. Otherwise selects the ids above the anchor
     * (limited by {@code aboveLimit}), unions them with the ids below it
     * (limited by {@code belowLimit}) and loads the rows by those ids.
     */
    private void setSelectionsAndArgs(int belowLimit, int aboveLimit) {
        ConversationMessageView anchorItem = getAnchorItem();

        String selection = null;
        String[] selectionArgs = null;


        // Reached only when initSelectionAndArgs passes no above share, which happens when
        // remaining is 0 or less; the LIMIT then goes on the single query.
        if(aboveLimit <= 0) {
            //Only select from below the anchor's value [inclusive]
            setSortOrder("sent DESC, created_at ASC"
                    + " LIMIT " + VirtualScrollUtil.QUERY_LIMIT);
            selection = MessageAccess.selectionForConversationMessagesBelowTest(anchorItem, true);
            selectionArgs = MessageAccess.selectionArgsForConversationMessagesStartingWithTest(
                    mConversationId, anchorItem);
        }
        else {
            // There is no outer LIMIT here; the row counts come from the aboveLimit and belowLimit
            // given to each subquery.
            setSortOrder("sent DESC, created_at ASC");

            String innerAboveSelect = MessageAccess.selectConversationMessagesInOrder(
                    MessageAccess.selectionForConversationMessagesAboveTest(anchorItem, true),
                    true, aboveLimit);
            selectionArgs = MessageAccess.selectionArgsForConversationMessagesStartingWithTest(
                    mConversationId, anchorItem);

            String idSelect = MessageAccess.selectIds(innerAboveSelect);

            if (belowLimit > 0) {
                idSelect += " UNION "
                        + MessageAccess.selectIds(MessageAccess.selectConversationMessagesInOrder(
                        MessageAccess.selectionForConversationMessagesBelowTest(anchorItem, false),
                        false, belowLimit));

                // Appends a second copy of the same args after the first, so the union's second
                // subquery gets its own set, in order.
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, selectionArgs);
            }


            // The final selection keeps the view rows whose id is in the unioned id set, sorted by
            // the plain sort order set above.
            selection = ConversationMessageViewAccess.selectionById(idSelect);
        }


        setSelection(selection);
        setSelectionArgs(selectionArgs);
    }


    @Override
    public ConversationMessageViewAccess getAccess() {
        return EldeNorOrm.conversationMessageViewAccess();
    }

    private void getRestOfMessage(SdkContext sdkContext) {
        ConversationMessageView anchorItem = getAnchorItem();
        if(anchorItem == null) {
            anchorItem = new ConversationMessageView();
        }

        if(anchorItem.getLocalId() == null){
            anchorItem.setLocalId(getLastMessageIdForConversation(sdkContext, mConversationId));
        }

        // The sent time, creation time and sent flag are copied only when the creation time is
        // missing; if no message with that id exists, they stay null.
        if(anchorItem.getCreatedAt() == null){
            MessageModel messageModel = EldeNorOrm.messageModelAccess().get(sdkContext.getUserId(), anchorItem.getLocalId());
            if(messageModel != null){

                anchorItem.setSentAt(messageModel.getSentAt());
                anchorItem.setCreatedAt(messageModel.getCreatedAt());
                anchorItem.setSent(messageModel.getSent());
            }
        }

        // The anchor is stored back even when it was created above, so later reads of the anchor
        // see the filled fields.
        setAnchorItem(anchorItem);
    }

    private Long getLastMessageIdForConversation(SdkContext context, Long conversationId) {
        return EldeNorOrm.conversationModelAccess().get(
                context.getUserId(), conversationId).getLastMessageId();
    }

    private List<Long> getMessageIdsFrom(VirtualCursor virtualCursor) {
        List<Long> messageIds = new ArrayList<Long>();

        Cursor cursor = virtualCursor.getDataWindow();
        // moveToPosition(getOffset()) maps to data position 0, the window's first row; a closed
        // cursor or a list too short to hold that position yields an empty list.
        if(virtualCursor.isClosed() || !virtualCursor.moveToPosition(virtualCursor.getOffset())) {
            return messageIds;
        }

        // Reads the data cursor directly, which VirtualCursor.onMove has already moved to the
        // matching row.
        int columnIndex = cursor.getColumnIndex("_id");
        int count = cursor.getCount();

        // The count bound is needed because moveToNext keeps succeeding past the window's last row
        // as long as the list count allows, while the data cursor stays on that last row.
        while (count > 0) {
            messageIds.add(cursor.getLong(columnIndex));
            count--;
            if (!virtualCursor.moveToNext()) {
                break;
            }
        }

        return messageIds;
    }

    private List<MessageMentionModel> getListOfMessageMentions(List<Long> messageIds) {
        MessageMentionAccess messageMentionDao = EldeNorOrm.messageMentionModelAccess();
        // Without an SdkContext no query runs, and the result is an empty list.
        if (mSdkContext != null) {
            return messageMentionDao.getAllMentionsWithMessageIdsMatching(mSdkContext.getUserId(), messageIds);
        } else {
            return new ArrayList<>();
        }
    }

    private List<TagView> getListOfTags(List<Long> messageIds) {
        TagViewAccess tagViewDao = EldeNorOrm.tagViewAccess();
        if (mSdkContext != null) {
            return tagViewDao.getAllTagsWithMessageIdsMatching(mSdkContext.getUserId(), messageIds);
        } else {
            return new ArrayList<>();
        }
    }

    private void handleMessageReactions(MessageListVirtualCursor
                                                    myCursor, List<TagView> listOfTags) {

        List<TagView> messageUserReactions = new ArrayList<>();
        Map<Long, Map<String, Integer>> messageReactions = new HashMap<>();

        // Uses the active user context rather than mSdkContext; when there is none, both results
        // are set empty.
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext != null) {
            for (TagView tagView : listOfTags) {
                if (tagView.getType().equals("reaction")) {
                    // Own reactions are collected before the null-value check, so they are kept
                    // even when their value is null.
                    if (tagView.getOwnerId().equals(sdkContext.getSelfUserId())) {
                        messageUserReactions.add(tagView);
                    }

                    Long id = tagView.getMessageId();
                    String value = tagView.getValue();
                    if (value == null) {
                        continue;
                    }
                    // For example, reaction tags on message 7 with values x, x and y give {7: {x:
                    // 2, y: 1}}.
                    Map<String, Integer> tagMap = messageReactions.get(id);
                    if (tagMap == null) {
                        // The map holds emoji type keys, and an integer value for how many
                        // of that emoji are reacting.
                        tagMap = new HashMap<>();
                        tagMap.put(value, 1);
                        messageReactions.put(id, tagMap);
                    } else {
                        Integer emojiCount = tagMap.get(value);
                        if (emojiCount == null) {
                            tagMap.put(value, 1);
                        } else {
                            emojiCount++;
                            tagMap.put(value, emojiCount);
                        }
                    }
                }
            }
        }
        // Both are always set to non-null collections, which are empty when nothing matched.
        myCursor.setMessageReactions(messageReactions);
        myCursor.setMessageUserReactions(messageUserReactions);
    }

    private Map<Long, List<ConversationAttachmentView>> getMapOfAttachments(List<Long> messageIds) {
        List<ConversationAttachmentView> views = EldeNorOrm.conversationAttachmentViewAccess()
                .getAllAttachmentsWithMessageIdsMatching(mSdkContext.getUserId(), messageIds);
        Map<Long, List<ConversationAttachmentView>> attachmentMap = new HashMap<>();

        // A null or empty result from the DAO becomes an empty map, not null.
        if (views == null || views.isEmpty()) {
            return attachmentMap;
        }

        populateAttachmentMap(views, attachmentMap);
        return attachmentMap;
    }

    private void populateAttachmentMap(List<ConversationAttachmentView> views, Map<Long, List<ConversationAttachmentView>> attachmentMap) {
        // Groups the views by message id and keeps the DAO's order within each message's list.
        for (ConversationAttachmentView view : views) {
            Long messageId = view.getMessageId();
            // Get the list of attachments for the given messageId
            List<ConversationAttachmentView> attachmentViews = attachmentMap.get(messageId);
            if (attachmentViews == null) {
                // If the list is null, we need to add an empty list.
                attachmentViews = new ArrayList<>();
                attachmentMap.put(messageId, attachmentViews);
            }
            attachmentViews.add(view);
        }
    }
}
