/*
 * A virtual cursor over one window of conversation messages that also carries data gathered for
 * that window: mentions, tags, the active user's own reaction tags, attachments grouped by message
 * id, and reaction counts per message. All cursor behavior comes from VirtualCursor, and this
 * class only holds these extras. MessageListCursorLoader fills them through the setters after the
 * window's rows are loaded, and each one is null until set.
 */
package co.eldenor.android.messenger.scroll;

import android.database.Cursor;

import co.eldenor.android.sdk.model.api.MessageMentionModel;
import co.eldenor.android.sdk.model.view.ConversationAttachmentView;
import co.eldenor.android.sdk.model.view.TagView;

import java.util.List;
import java.util.Map;

public class MessageListVirtualCursor<I> extends VirtualCursor {

    private List<MessageMentionModel> mMessageMentionsList;
    private List<TagView> mMessageTagViews;
    /**
     * Only the reaction tags owned by the active user, as picked out by the loader from the
     * window's tags.
     */
    private List<TagView> mMessageUserReactions;
    private Map<Long, List<ConversationAttachmentView>> mAttachmentMap;
    /**
     * Message id, then reaction value, then the number of reaction tags with that value on that
     * message.
     */
    private Map<Long, Map<String, Integer>> mMessageReactions;

    public MessageListVirtualCursor(Cursor dataCursor, int count, int offset, int itemsBelowCount, Object anchorItem) {
        super(dataCursor, count, offset, itemsBelowCount, anchorItem);
    }

    public List<MessageMentionModel> getMessageMentionsList() {
        return mMessageMentionsList;
    }

    public void setMessageMentionsList(List<MessageMentionModel> messageMentionsList) {
        mMessageMentionsList = messageMentionsList;
    }

    public List<TagView> getMessageTagViews() {
        return mMessageTagViews;
    }

    public void setMessageTagViews(List<TagView> messageTagViews) {
        mMessageTagViews = messageTagViews;
    }

    public Map<Long, List<ConversationAttachmentView>> getAttachmentMap() {
        return mAttachmentMap;
    }

    public void setAttachmentMap(Map<Long, List<ConversationAttachmentView>> attachmentMap) {
        mAttachmentMap = attachmentMap;
    }

    public void setMessageUserReactions(List<TagView> messageUserReactions) {
        mMessageUserReactions = messageUserReactions;
    }

    public List<TagView> getMessageUserReactions() {
        return mMessageUserReactions;
    }

    public Map<Long, Map<String, Integer>> getMessageReactions() {
        return mMessageReactions;
    }

    public void setMessageReactions(Map<Long, Map<String, Integer>> messageReactions) {
        mMessageReactions = messageReactions;
    }
}
