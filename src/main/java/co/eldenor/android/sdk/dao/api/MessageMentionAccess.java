/*
 * Maps mention models to and from the message_mentions table, storing the message and the
 * mentioned user as local row ids and reading them back as links through the message and user
 * accesses. On top of that mapping it offers lookups of mentions by message, a count-based check
 * for mentions of the self user, and two ways to group a mention list by the local id of its
 * message. The two grouping methods differ only in how they get that id and in how they treat a
 * null list.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.MessageMentionModel;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiMessageMention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Access Object for Mentions.
 *
 * @see MessageMentionModel
 */
public abstract class MessageMentionAccess extends BaseApiEntityAccess<MessageMentionModel, ApiMessageMention> {

  public MessageMentionAccess(Context context) {
    // Binds this access to the message_mentions table, with rows read into MessageMentionModel.
    super(context, MessageMentionModel.class, "message_mentions");
  }

  @Override
  public ContentValues toContentValues(String userId, MessageMentionModel model, ContentValues values) {
    values = super.toContentValues(userId, model, values);

    // The message and the mentioned user are stored as local row ids. When a link has no local
    // row, that column is left out of the values rather than written as null.
    Long messageId = EldeNorOrm.messageModelAccess().localId(userId, model.getMessage());
    if (messageId != null) values.put("message_id", messageId);
    Long mentionedUserId = EldeNorOrm.userModelAccess().localId(userId, model.getUser());
    if (mentionedUserId != null) values.put("user_id", mentionedUserId);
    // Callout, start and length are written only when set, so a partly filled model leaves those
    // stored columns untouched on update.
    if (model.getCallout() != null) values.put("callout", model.getCallout());
    if (model.getStart() != null) values.put("start", model.getStart());
    if (model.getLength() != null) values.put("length", model.getLength());

    return super.toContentValues(userId, model, values);
  }


  @Override
  public MessageMentionModel fromCursor(String userId, MessageMentionModel model, Cursor cursor, boolean headersOnly) {
    model = super.fromCursor(userId, model, cursor, headersOnly);
    // headersOnly is passed through to both link lookups, for the user and for the message.
    model.setUser(EldeNorOrm.userModelAccess().getLink(userId, getLong(cursor, "user_id"), headersOnly));
    model.setCallout(getBoolean(cursor, "callout"));
    model.setMessage(EldeNorOrm.messageModelAccess().getLink(userId, getLong(cursor, "message_id"), headersOnly));
    model.setLength(getInt(cursor, "length"));
    model.setStart(getInt(cursor, "start"));
    return super.fromCursor(userId, model, cursor, headersOnly);
  }


  /**
   * Groups mentions by the local id of their message, keeping input order within each group. For
   * example, A and C on message 5 and B on message 7 give {5: [A, C], 7: [B]}. The list must not
   * be null, and every element is cast to MessageMentionModel.
   */
  public Map<Long, List<MessageMentionModel>> getMapFromCursor(List<MessageMentionModel> mentions) {

    Map<Long, List<MessageMentionModel>> map = new HashMap<Long, List<MessageMentionModel>>();
    if (!mentions.isEmpty()) {
      for (ApiMessageMention mention : mentions) {
        // The key is the local id carried in the message link's ref, cast to Long.
        Long messageId = (Long) ApiEntityUtils.extractLocalId(mention.getMessage().getRef());
        if (map.containsKey(messageId)) {
          List<MessageMentionModel> list = map.get(messageId);
          list.add((MessageMentionModel) mention);
          map.put(messageId, list);
        }
        else {
          List<MessageMentionModel> list = new ArrayList<>();
          list.add((MessageMentionModel) mention);
          map.put(messageId, list);
        }
      }
    }
    return map;
  }


  public List<MessageMentionModel> getByMessage(String userId, ApiEntityLink<ApiMessage> message, boolean headersOnly) {
    Long messageId = EldeNorOrm.messageModelAccess().localId(userId, message);
    // Returns null rather than an empty list when the message has no local row.
    return messageId != null ? getByMessageId(userId, messageId, headersOnly) : null;
  }


  public List<MessageMentionModel> getByMessageId(String userId, long messageId, boolean headersOnly) {
    return getAll(userId, null, EldeNorMessengerProvider.columnEq("message_id"),
        EldeNorMessengerProvider.idAsArgs(messageId), null, headersOnly);
  }


  /**
   * True when at least one mention row of this message names ctx.getSelfUserId(). The count runs
   * in the store for ctx.getUserId().
   */
  public boolean isMessageCallout(SdkContext ctx, long messageId) {
    String where = EldeNorMessengerProvider.columnEq("message_id") + " AND "
        + EldeNorMessengerProvider.columnEq("user_id");
    String[] args = new String[] {String.valueOf(messageId), String.valueOf(ctx.getSelfUserId())};
    return getCount(ctx.getUserId(), where, args) > 0;
  }


  public List<MessageMentionModel> getAllMentionsWithMessageIdsMatching(String userId, List<Long> list) {
    // A null or empty id list yields null instead of an empty list. Otherwise matching rows are
    // loaded with full data, since headersOnly is false.
    return list != null && !list.isEmpty() ? getAllIn(userId, "message_id", list, false) : null;
  }


  /**
   * Same grouping as getMapFromCursor, but the key comes from localIdFromRef, and a null list
   * gives an empty map.
   */
  public Map<Long, List<MessageMentionModel>> getMapFromList(List<MessageMentionModel> mentions) {

    Map<Long, List<MessageMentionModel>> map = new HashMap<Long, List<MessageMentionModel>>();
    if (mentions != null) {
      for (ApiMessageMention mention : mentions) {
        Long messageId = localIdFromRef(mention.getMessage().getRef());
        if (map.containsKey(messageId)) {
          List<MessageMentionModel> list = map.get(messageId);
          list.add((MessageMentionModel) mention);
          map.put(messageId, list);
        }
        else {
          List<MessageMentionModel> list = new ArrayList<>();
          list.add((MessageMentionModel) mention);
          map.put(messageId, list);
        }
      }
    }
    return map;
  }
}
