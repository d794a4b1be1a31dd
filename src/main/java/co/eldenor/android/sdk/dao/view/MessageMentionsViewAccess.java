/*
 * Defines the data access for the message_mentions_view view. It can load the mentions of a single
 * conversation or fetch the mentions belonging to a set of message ids. getMapFromList then groups
 * a fetched list by message id, so callers can look up the mentions for each message they show.
 * fromCursor reads the start and length of each mention along with its callout flag and its
 * conversation, message and user ids.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.view.MessageMentionsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MessageMentionsViewAccess extends BaseViewModelAccess<MessageMentionsView> {

    public MessageMentionsViewAccess(Context context) {
        super(context, MessageMentionsView.class, "message_mentions_view");
    }

    @Override
    public MessageMentionsView fromCursor(String owner_oid, MessageMentionsView entity, Cursor cursor, boolean loadExtras) {
        MessageMentionsView model = super.fromCursor(owner_oid, entity, cursor, loadExtras);
        model.setLength(this.getInt(cursor, "length"));
        model.setStart(this.getInt(cursor, "start"));
        model.setCallout(this.getBoolean(cursor, "callout"));
        model.setConversationId(this.getLong(cursor, "conversation_id"));
        model.setMessageId(this.getLong(cursor, "message_id"));
        model.setUserId(this.getLong(cursor, "user_id"));
        return model;
    }

    /**
     * When conversationId is null, this returns null instead of a loader, so callers must check
     * the result before using it.
     */
    public CursorLoader getLoaderForAllMentionsInConversation(Context context, String owner_oid, Long conversationId) {
        if (conversationId != null) {
            return super.getCursorLoader(context, owner_oid, null,
                    EldeNorMessengerProvider.columnEq("conversation_id"),
                    EldeNorMessengerProvider.idAsArgs(conversationId.longValue()), null);
        } else {
            return null;
        }
    }

    /**
     * If the list is null or empty, this returns null rather than an empty list, and no query is
     * run. Otherwise every id is matched through getAllIn on the message_id column.
     */
    public List<MessageMentionsView> getAllMentionsWithMessageIdsMatching(String owner_oid, List<Long> messageIds) {
        if ((messageIds != null) && !messageIds.isEmpty()) {
            return getAllIn(owner_oid, "message_id", messageIds, false);
        } else {
            return null;
        }
    }

    /**
     * The list must not be null; an empty list gives an empty map. Mentions are grouped by message
     * id, and each group keeps the order of the input. For example, mentions for messages 5, 5, 9
     * give {5: [first, second], 9: [third]}.
     */
    public Map<Long, List<MessageMentionsView>> getMapFromList(List<MessageMentionsView> list) {
        Map<Long, List<MessageMentionsView>> mentionsViewMap = new HashMap<>();
        if (!list.isEmpty()) {
            for (MessageMentionsView mention : list) {
                // The first mention for a message id starts a new list; later mentions for that id
                // are appended to the list already in the map.
                if (mentionsViewMap.containsKey(mention.getMessageId())) {
                    List<MessageMentionsView> mentions = mentionsViewMap.get(mention.getMessageId());
                    mentions.add(mention);
                    mentionsViewMap.put(mention.getMessageId(), mentions);
                } else {
                    List<MessageMentionsView> mentions = new ArrayList<>();
                    mentions.add(mention);
                    mentionsViewMap.put(mention.getMessageId(), mentions);
                }
            }
        }
        return mentionsViewMap;
    }

}
