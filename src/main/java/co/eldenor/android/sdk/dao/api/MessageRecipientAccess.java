/*
 * Maps message recipients to and from the message_recipients table. Contact, user and message are
 * stored as local ids, delivered and read as integer flags, and their times as text. On read,
 * contact and user are linked directly only for full loads that have both ids; otherwise the code
 * resolves them through a mapped contact. Updates that set read post a MessageRead event on the
 * SDK event bus. Before sync, recipients that have no server id get the server-side message or
 * contact link copied from their stored draft, and the sync fails with TransactionUpdateException
 * when no such link exists.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.dao.SelectorByIds;
import co.eldenor.android.sdk.dao.extractor.Extractor;
import co.eldenor.android.sdk.dao.extractor.ResultExtractor;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.event.MessageRead;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.model.api.MessageRecipientModel;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.ContentValuesUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiMappedContact;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiMessageRecipient;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.Links;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Data Access Object for Message Recipients.
 *
 * @see MessageRecipientModel
 */
public abstract class MessageRecipientAccess extends BaseApiEntityAccess<MessageRecipientModel, ApiMessageRecipient> {

  private static final String TAG = MessageRecipientAccess.class.getName();

  public MessageRecipientAccess(Context context) {
    super(context, MessageRecipientModel.class, "message_recipients");
  }


  public List<MessageRecipientModel> getByMessage(String userId, ApiEntityLink<ApiMessage> message, boolean headersOnly) {
    Long messageId = EldeNorOrm.messageModelAccess().localId(userId, message);
    // Returns null rather than an empty list when the message has no local row.
    return messageId != null ? getAll(userId, null, EldeNorMessengerProvider.columnEq("message_id"),
        EldeNorMessengerProvider.idAsArgs(messageId), null, headersOnly) : null;
  }


  public List<MessageRecipientModel> getUnreadByMessageIdsAndUser(String userId, Collection<Long> messageIds, long recipientUserId) {
    // Loads, with full data, the recipients of the given messages whose read column is -1 and
    // whose user_id is recipientUserId.
    return getAll(userId, "message_id", messageIds, null, "read = -1 AND " + EldeNorMessengerProvider.columnEq("user_id"),
        EldeNorMessengerProvider.idAsArgs(recipientUserId), null, false);
  }


  public boolean hasUnreadByMessageAndUser(String userId, long messageId, long recipientUserId) {
    String where = "read = -1 AND " + EldeNorMessengerProvider.columnEq("message_id") + " AND "
        + EldeNorMessengerProvider.columnEq("user_id");
    // The args follow placeholder order: message id first, then user id.
    String[] args = DatabaseUtils.appendSelectionArgs(EldeNorMessengerProvider.idAsArgs(messageId),
        EldeNorMessengerProvider.idAsArgs(recipientUserId));
    // Only message_id is projected, because the check needs nothing more than the existence of a
    // matching row.
    return hasData(userId, new String[] {"message_id"}, where, args);
  }


  public List<Long> getUnreadMessageIds(String userId, List<String> messageRemoteIds) {
    final String[] projection = new String[] {
      "_id",
      "message_id"
    };
    // Selects rows whose oid is among the given remote ids and whose read column is -1. The
    // extractor then collects the message_id of each selected row.
    SelectorByIds selector = new SelectorByIds("oid", messageRemoteIds, "read = -1", null);
    ResultExtractor extractor = new Extractor.LongColumnExtractor(projection, "message_id");
    collect(userId, selector, null, extractor);
    return new ArrayList<>(extractor.getResults().values());
  }


  @Override
  public MessageRecipientModel fromCursor(String userId, MessageRecipientModel model, Cursor cursor, boolean headersOnly) {
    model = super.fromCursor(userId, model, cursor, headersOnly);

    Long contactId = getPositiveLong(cursor, "contact_id");
    Long recipientUserId = getPositiveLong(cursor, "user_id");
    // Direct links are built only when both ids are present and full data is wanted, so
    // headersOnly is always false inside this branch.
    if (contactId != null && recipientUserId != null && !headersOnly) {
      model.setContact(EldeNorOrm.contactModelAccess().getLink(userId, contactId, headersOnly));
      model.setUser(EldeNorOrm.userModelAccess().getLink(userId, recipientUserId, headersOnly));
    } else {
      // Resolve contact and user through the mapped contact
      ApiMappedContact mappedContact = EldeNorOrm.contactModelAccess().getMappedContact(userId, contactId, recipientUserId);
      // If no mapped contact is found, contact and user stay unset on the model.
      if (mappedContact != null) {
        Links.ApiContactLink contactLink = new Links.ApiContactLink();
        // Only the mapped contact's identity data is copied into a new contact link.
        contactLink.copyIdentityData(mappedContact);
        model.setContact(contactLink);
        model.setUser(mappedContact.getUser());
      }
    }

    model.setDelivered(getBoolean(cursor, "delivered"));
    model.setDeliveredAt(getTimestamp(cursor, "delivered_at"));
    model.setRead(getBoolean(cursor, "read"));
    model.setReadAt(getTimestamp(cursor, "read_at"));
    model.setMessage(EldeNorOrm.messageModelAccess().getLink(userId, getPositiveLong(cursor, "message_id"), headersOnly));

    return model;
  }


  @Override
  public ContentValues toContentValues(final String userId, final MessageRecipientModel model, ContentValues values) {
    values = super.toContentValues(userId, model, values);
    // The contact access first writes contact_id and user_id from the contact and user pair. The
    // local-id lookup below fills contact_id only when that call left it out.
    values = EldeNorOrm.contactModelAccess().toContentValues(userId, model.getContact(), model.getUser(), values, "contact_id", "user_id");

    if (!values.containsKey("contact_id") && model.getContact() != null) {
      Long contactId = EldeNorOrm.contactModelAccess().localId(userId, model.getContact());
      if (contactId != null) values.put("contact_id", contactId);
    }
    Long messageId = EldeNorOrm.messageModelAccess().localId(userId, model.getMessage());
    if (messageId != null) values.put("message_id", messageId);

    // Flags are stored as integers and timestamps as text, each only when set, so unset fields
    // leave the stored columns unchanged on update.
    if (model.getDelivered() != null) values.put("delivered", asInteger(model.getDelivered()));
    if (model.getDeliveredAt() != null) values.put("delivered_at", BaseEntityAccess.asText(model.getDeliveredAt()));
    if (model.getRead() != null) values.put("read", asInteger(model.getRead()));
    if (model.getReadAt() != null) values.put("read_at", BaseEntityAccess.asText(model.getReadAt()));
    return values;
  }


  /**
   * The event carries -1 in place of a message id. It fires only when at least one row changed and
   * the values set read to true.
   */
  @Override
  public void onPostUpdate(String userId, ContentValues values, Uri uri, int rowCount) {
    // if the recipient has become read, post a read event
    if (rowCount > 0 && ContentValuesUtils.isTrue(values, "read"))
      SdkContext.getEventBus().post(new MessageRead(userId, -1));
  }


  /**
   * Posts at most one MessageRead event per bulk update, however many entries mark read. A null or
   * empty list posts nothing.
   */
  @Override
  public void onPostBulkUpdate(String userId, ArrayList<ContentValues> contentValues) {
    // if any recipient has become read, post a single read event
    if (CollectionUtils.isNotEmpty(contentValues)) {
      for (ContentValues values : contentValues) {
        if (ContentValuesUtils.isTrue(values, "read")) {
          SdkContext.getEventBus().post(new MessageRead(userId, -1));
          break;
        }
      }
    }
  }


  /**
   * Runs updateBeforeSync on every recipient in the change set. The |= keeps the loop going after
   * a true result, so each recipient is checked, and the method returns true if any was patched. A
   * TransactionUpdateException from one recipient ends the loop.
   */
  @Override
  public boolean onPreSync(String userId, ApiSyncChangeSet changeSet) throws TransactionUpdateException {
    boolean result = false;
    if (changeSet != null && changeSet.getMessageRecipients() != null) {
      for (ApiMessageRecipient recipient : changeSet.getMessageRecipients()) {
        result |= updateBeforeSync(userId, recipient, false);
      }
    }
    return result;
  }


  /**
   * Only recipients without a server id are patched. The stored draft is loaded by local id, and
   * checkContact chooses whether the contact link or the message link is filled from it.
   */
  public boolean updateBeforeSync(String userId, ApiMessageRecipient recipient, boolean checkContact) throws TransactionUpdateException {
    if (!StringUtils.isBlank(recipient.getId())) return false;
    ApiMessageRecipient draft = get(userId, localId(userId, recipient));
    return checkContact ? requireContactId(recipient, draft) : requireMessageId(recipient, draft);
  }


  /**
   * Returns false when the message link is absent or already has a server id. Otherwise it takes
   * the draft's message link if that has a server id, or throws.
   */
  private boolean requireMessageId(ApiMessageRecipient modified, ApiMessageRecipient draft) throws TransactionUpdateException {
    if (modified.getMessage() != null && StringUtils.isBlank(modified.getMessage().getId())) {
      if (draft.getMessage() != null &&  !StringUtils.isBlank(draft.getMessage().getId())) {
        modified.setMessage(draft.getMessage());
        return true;
      }
      throw new TransactionUpdateException("Cannot resolve parent message's server-side id");
    }
    return false;
  }


  /**
   * Same rule as requireMessageId, applied to the contact link.
   */
  private boolean requireContactId(ApiMessageRecipient modified, ApiMessageRecipient draft) throws TransactionUpdateException {
    if (modified.getContact() != null && StringUtils.isBlank(modified.getContact().getId())) {
      if (draft.getContact() != null &&  !StringUtils.isBlank(draft.getContact().getId())) {
        modified.setContact(draft.getContact());
        return true;
      }
      throw new TransactionUpdateException("Cannot resolve recipient contact's server-side id");
    }
    return false;
  }
}
