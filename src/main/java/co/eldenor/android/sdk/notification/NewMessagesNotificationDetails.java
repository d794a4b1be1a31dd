/*
 * Summarises a non-empty list of new-message views for the notification. It groups messages by
 * conversation, keeps one display name per sender contact, counts every message, and tracks the
 * lowest and highest local message ids seen. All of this is computed once in the constructor; only
 * the silent flag can change afterwards.
 */
package co.eldenor.android.sdk.notification;

import co.eldenor.android.sdk.model.view.NotificationMessageView;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewMessagesNotificationDetails
{
    private final Map<Long, List<NotificationMessageView>> mNewMessagesMap;
    private final Map<Long, String> mSenderMap;
    /**
     * -1 marks "no id yet", which lets the first message seed both bounds.
     */
    private long mEarliestUnreadMessageId;
    private long mLatestUnreadMessageId;
    private int mNewMessageCount;
    private boolean mSilent;

    public NewMessagesNotificationDetails(List<NotificationMessageView> newMessages, boolean silent)
    {
        mNewMessagesMap = new HashMap<>();
        mSenderMap = new HashMap<>();
        mEarliestUnreadMessageId = -1;
        mLatestUnreadMessageId = -1;
        // The emptiness check runs before init reads any entry.
        ArgUtils.check(CollectionUtils.isNotEmpty(newMessages), "newMessages cannot be empty");
        init(newMessages);
        mSilent = silent;
    }

    private void init(List<NotificationMessageView> newMessages)
    {
        for (NotificationMessageView newMessageDto : newMessages)
        {
            // capture earliest and latest unread message ids
            updateEarliestUnreadMessageId(newMessageDto.getLocalId());
            updateLatestUnreadMessageId(newMessageDto.getLocalId());

            ArgUtils.notNull(newMessageDto, "newMessages entry");

            // list of sender names
            mSenderMap.put(newMessageDto.getFromContactId(), newMessageDto.getFromDisplayName());

            // map of conversation to new message
            List<NotificationMessageView> newMessagesForConversation = mNewMessagesMap.get(newMessageDto.getConversationId());
            if (newMessagesForConversation == null)
            {
                newMessagesForConversation = new ArrayList<>();
                mNewMessagesMap.put(newMessageDto.getConversationId(), newMessagesForConversation);
            }
            newMessagesForConversation.add(newMessageDto);

            // new messages count
            mNewMessageCount++;
        }
    }

    public boolean getSilent()
    {
        return mSilent;
    }

    public void setSilent(boolean silent)
    {
        mSilent = silent;
    }

    public long getEarliestUnreadMessageId()
    {
        return mEarliestUnreadMessageId;
    }

    private void updateEarliestUnreadMessageId(long earliestUnreadMessageId)
    {
        // For ids 12, 5, 20, this leaves the earliest at 5, and the matching latest update leaves
        // the latest at 20.
        if (mEarliestUnreadMessageId == -1 || earliestUnreadMessageId < mEarliestUnreadMessageId)
            mEarliestUnreadMessageId = earliestUnreadMessageId;
    }

    public long getLatestUnreadMessageId()
    {
        return mLatestUnreadMessageId;
    }

    private void updateLatestUnreadMessageId(long latestUnreadMessageId)
    {
        if (mLatestUnreadMessageId == -1 || latestUnreadMessageId >= mLatestUnreadMessageId)
            mLatestUnreadMessageId = latestUnreadMessageId;
    }

    public int getNewMessageCount()
    {
        return mNewMessageCount;
    }

    public int getSenderCount()
    {
        return this.mSenderMap.size();
    }

    /**
     * Returns the map's live values view in no fixed order; a name appears twice if two contact
     * ids carry it.
     */
    public Collection<String> getSenderNames()
    {
        return this.mSenderMap.values();
    }

    /**
     * Returns the live key view of the conversation map, one entry per distinct conversation id.
     */
    public Set<Long> getConversations()
    {
        return mNewMessagesMap.keySet();
    }
}
