package co.eldenor.android.sdk.event;

import java.util.List;
import java.util.Map;

/**
 * An event specifying that some unread messages were synced from the server,
 * and are ready for fetching from the local database.
 */
public class NewUnreadMessages
    extends BaseSdkEvent
{
    /**
     * Creates the event from a map of conversation -> message ids; the earliest message id is computed from it.
     */
    public NewUnreadMessages(String sdkUserId, Map<Long, List<Long>> messagesMap)
    {
        super(sdkUserId);
        mConversationMessageIdMap = messagesMap;
        // Must run after the map is assigned, since the search reads that field.
        mEarliestMessageId = findEarliestMessageId();
    }

    /**
     * Creates the event with only the earliest message id and no conversation map.
     */
    public NewUnreadMessages(String sdkUserId, long earliestMessage)
    {
        super(sdkUserId);
        mConversationMessageIdMap = null;
        mEarliestMessageId = earliestMessage;
    }

    /**
     * @return the map of conversation -> message ids, or null if it was not supplied.
     */
    public Map<Long, List<Long>> getConversationMessageIdMap()
    {
        return mConversationMessageIdMap;
    }

    /**
     * @return the earliest ID of all new unread messages, or -1 if unknown.
     */
    public long getEarliestMessageId()
    {
        return mEarliestMessageId;
    }

    private final Map<Long, List<Long>> mConversationMessageIdMap;
    private final long mEarliestMessageId;

    private long findEarliestMessageId()
    {
        // Example: {1:[7,4], 2:[9]} gives 4; a null map gives -1.
        if (mConversationMessageIdMap != null) {

            // -1 means none found, so an empty map or empty lists also give -1.
            long minId = -1L;
            for (Long convId : mConversationMessageIdMap.keySet()) {
                // A null list for a key would throw NullPointerException here.
                for (Long msgId : mConversationMessageIdMap.get(convId))
                    if (minId == -1L || msgId < minId)
                        minId = msgId;
            }
            return minId;
        } else {
            return -1L;
        }
    }
}
