package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageCipherModel;
import co.eldenor.android.sdk.model.api.MessageCipherModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageMentionModel;
import co.eldenor.android.sdk.model.api.MessageMentionModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.MessageRecipientModel;
import co.eldenor.android.sdk.model.api.MessageRecipientModel$$OrmAccessor;
import co.eldenor.android.sdk.model.view.ConversationMessageView;
import co.eldenor.android.sdk.service.EntityCleanUpLauncher;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.ArrayUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.ContentValuesUtils;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiMessageAttachment;
import co.eldenor.client.api.ApiMessageCipher;
import co.eldenor.client.api.ApiMessageMention;
import co.eldenor.client.api.ApiMessageRecipient;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class MessageAccess extends BaseApiEntityAccess<MessageModel, ApiMessage> {
    private static final String TAG = MessageAccess.class.getName();

    public static final String REVERSE_ORDER_BY_FOR_CONVERSATION = "sent ASC, created_at DESC";
    public static final String DEFAULT_ORDER_BY_FOR_CONVERSATION = "sent DESC, created_at ASC";

    public MessageAccess(Context context) {
        super(context, MessageModel.class,
                "messages");
    }

    @Override
    public MessageModel fromCursor(final String fromUserId, MessageModel model, Cursor cursor, boolean links) {
        model = super.fromCursor(fromUserId, model, cursor, links);

        model.setConversation(EldeNorOrm.conversationModelAccess().getLink(fromUserId,
                getPositiveLong(cursor, "conversation_id")));

        // Both sender ids are read before the mapping step so getMappedContact can choose between
        // a contact and a user identity.
        Long fromContactId = getPositiveLong(cursor, "from_contact_id");
        Long fromUserIdentityId = getPositiveLong(cursor, "from_user_id");
        model.setFrom(EldeNorOrm.contactModelAccess().getMappedContact(fromUserId, fromContactId, fromUserIdentityId, links));
        model.setFromUser(EldeNorOrm.userModelAccess().getLink(fromUserId, fromUserIdentityId, links));
        model.setFromContact(EldeNorOrm.contactModelAccess().getLink(fromUserId, fromContactId, links));

        model.setRecipientsCount(getInt(cursor, "recipients_count"));
        model.setDeliveredCount(getInt(cursor, "delivered_count"));
        model.setReadCount(getInt(cursor, "read_count"));
        model.setContent(getString(cursor, "content"));
        model.setPlainContent(getString(cursor, "plain_content"));
        model.setAlgorithm(getString(cursor, "algorithm"));
        model.setIv(getString(cursor, "iv"));
        model.setSent(getBoolean(cursor, "sent"));
        model.setSentAt(getTimestamp(cursor, "sent_at"));
        model.setSendFailed(getBoolean(cursor, "send_failed"));
        model.setAttachmentCount(getLong(cursor, "attachment_count"));
        model.setCipherCount(getLong(cursor, "cipher_count"));
        model.setValidUntil(getTimestamp(cursor, "valid_until"));
        model.setEncrypted(getBoolean(cursor, "encrypted"));
        model.setDecrypting(getBoolean(cursor, "decrypting"));
        model.setDecryptFailed(getBoolean(cursor, "decrypt_failed"));
        model.setUnread(getBoolean(cursor, "unread"));
        model.setPlainCipher(getString(cursor, "plain_cipher"));
        model.setExpired(getBoolean(cursor, "expired"));
        model.setStarred(getInt(cursor, "starred"));
        model.setPinned(getInt(cursor, "pinned"));
        model.setCallout(getBoolean(cursor, "callout"));

        return model;
    }

    @Override
    public ContentValues toContentValues(final String forUserId, final MessageModel model, ContentValues values) {
        values = super.toContentValues(forUserId, model, values);

        // conversation_id is written only when the linked conversation resolves to a local id.
        // Otherwise the column is left unchanged on update.
        Long conversationId = EldeNorOrm.conversationModelAccess().localId(forUserId, model.getConversation());
        if (conversationId != null) {
            values.put("conversation_id", conversationId);
        }

        // Fills from_contact_id and from_user_id from the sender link. The meaning of the trailing
        // flag is defined by the contact accessor.
        values = EldeNorOrm.contactModelAccess().toContentValues(forUserId, model.getFrom(), values, "from_contact_id", "from_user_id", true);

        if (model.getRecipientsCount() != null) {
            values.put("recipients_count", model.getRecipientsCount());
        }

        if (model.getDeliveredCount() != null) {
            values.put("delivered_count", model.getDeliveredCount());
        }

        if (model.getReadCount() != null) {
            values.put("read_count", model.getReadCount());
        }

        if (model.getContent() != null) {
            values.put("content", model.getContent());
        }

        if (model.getPlainContent() != null) {
            values.put("plain_content", model.getPlainContent());
        }

        if (model.getAlgorithm() != null) {
            values.put("algorithm", model.getAlgorithm());
        }

        if (model.getIv() != null) {
            values.put("iv", model.getIv());
        }

        if (model.getSent() != null) {
            values.put("sent", asInteger(model.getSent()));
        }

        if (model.getSentAt() != null) {
            values.put("sent_at", BaseEntityAccess.asText(model.getSentAt()));
        }

        if (model.getSendFailed() != null) {
            values.put("send_failed", asInteger(model.getSendFailed()));
        }

        if (model.getAttachmentCount() != null) {
            values.put("attachment_count", model.getAttachmentCount());
        }

        if (model.getCipherCount() != null) {
            values.put("cipher_count", model.getCipherCount());
        }

        if (model.getValidUntil() != null) {
            values.put("valid_until", BaseEntityAccess.asText(model.getValidUntil()));
        }

        if (model.getEncrypted() != null) {
            values.put("encrypted", asInteger(model.getEncrypted()));
        }

        if (model.getDecrypting() != null) {
            values.put("decrypting", asInteger(model.getDecrypting()));
        }

        if (model.getDecryptFailed() != null) {
            values.put("decrypt_failed", asInteger(model.getDecryptFailed()));
        }

        if (model.getUnread() != null) {
            values.put("unread", asInteger(model.getUnread()));
        }

        if (model.getPlainCipher() != null) {
            values.put("plain_cipher", model.getPlainCipher());
        }

        if (model.getExpired() != null) {
            values.put("expired", asInteger(model.getExpired()));
        }

        if (model.getStarred() != null) {
            values.put("starred", model.getStarred());
        }

        if (model.getPinned() != null) {
            values.put("pinned", model.getPinned());
        }

        if (model.getCallout() != null) {
            values.put("callout", asInteger(model.getCallout()));
        }

        return values;
    }

    public MessageModel getNewestMessageInConversation(SdkContext sdkContext, Long conversationId) {
        // Matches every row at the conversation's maximum created_at, so ties are possible.
        // getFirst returns just one of them, and no order is given to decide which.
        String subQuery = "SELECT MAX(" + "created_at" + ")" + " FROM "
                + getTable() + " WHERE " + "conversation_id" + " = ?";

        String wherePart = "conversation_id" + " = ? AND "
                + "created_at" + " >= (" + subQuery + ")";

        // The conversation id is passed twice because the outer clause and the subquery each bind
        // one placeholder.
        String[] whereArgs = { String.valueOf(conversationId),
                String.valueOf(conversationId) };

        return getFirst(sdkContext.getUserId(), null, wherePart, whereArgs, null);
    }

    public int getStarCountForConversationMessages(String userId, Long conversationId) {
        return getTypeCountForConversation(userId, conversationId, "star");
    }

    public int getPinCountForConversationMessages(String userId, Long conversationId) {
        return getTypeCountForConversation(userId, conversationId, "pin");
    }


    private int getTypeCountForConversation(String userId, Long conversationId, String type) {
        int count = 0;
        if (conversationId != null) {
            // Any type other than "star" or "pin" yields the fragment " = 1" with no column name,
            // so only those two values form valid SQL.
            String where = EldeNorMessengerProvider.columnEq("conversation_id") +
                    " AND " +
                    (type.equalsIgnoreCase("star") ?
                            "starred" :
                            (type.equalsIgnoreCase("pin") ?
                                    "pinned" : "")) +
                    " = 1";
            // Narrowing a long count to int truncates silently if the count overflows int.
            count = (int) getCount(userId, where, new String[] { String.valueOf(conversationId)} );
        }
        return count;
    }

    public Integer countMessagesInConversation(SdkContext sdkContext, Long conversationId) {
        if (sdkContext == null || conversationId == null) {
            return 0;
        }

        final String where = EldeNorMessengerProvider.columnEq("conversation_id");
        return (int) getCount(sdkContext.getUserId(), where, EldeNorMessengerProvider.idAsArgs(conversationId));
    }

    @Override
    public MessageModel loadNested(String userId, MessageModel model, boolean includeNested) {
        MessageRecipientModel$$OrmAccessor messageRecipientAccess = EldeNorOrm.messageRecipientModelAccess();
        model.setRecipients(messageRecipientAccess.toParent(
                messageRecipientAccess.getByMessage(userId, model, includeNested)));

        MessageAttachmentModel$$OrmAccessor messageAttachmentAccess = EldeNorOrm.messageAttachmentModelAccess();
        model.setAttachments(messageAttachmentAccess.toParent(
                messageAttachmentAccess.getByMessage(userId, model, includeNested)));

        MessageCipherModel$$OrmAccessor messageCipherAccess = EldeNorOrm.messageCipherModelAccess();
        model.setCiphers(messageCipherAccess.toParent(
                messageCipherAccess.getByMessage(userId, model, includeNested)));

        MessageMentionModel$$OrmAccessor messageMentionAccess = EldeNorOrm.messageMentionModelAccess();
        model.setMentions(messageMentionAccess.toParent(
                messageMentionAccess.getByMessage(userId, model, includeNested)));

        return model;
    }

    @Override
    public int saveNested(String userId, MessageModel model) {
        // Nested saves run only when at least one child list is non-empty. A model whose child
        // lists are all null or empty never touches the child tables.
        if (CollectionUtils.isNotEmpty(model.getRecipients()) ||
                CollectionUtils.isNotEmpty(model.getAttachments()) ||
                CollectionUtils.isNotEmpty(model.getCiphers()) ||
                CollectionUtils.isNotEmpty(model.getMentions())) {

            // The link is built from the local id, so the parent row must already be saved before
            // this call.
            ApiEntityLink<ApiMessage> messageLink = getLink(userId, localId(userId, model));
            saveNestedRecipients(userId, model, messageLink);
            saveNestedAttachments(userId, model, messageLink);
            saveNestedMentions(userId, model, messageLink);
            // Ciphers are saved last, after mentions. Each child list is replaced by the rows save
            // returned, and children whose save returned null are dropped from the model.
            saveNestedCiphers(userId, model, messageLink);
        }
        return 0;
    }

    private void saveNestedRecipients(String userId, MessageModel model, ApiEntityLink<ApiMessage> messageLink) {
        if (model.getRecipients() != null) {
            MessageRecipientModel$$OrmAccessor access = EldeNorOrm.messageRecipientModelAccess();
            List<ApiMessageRecipient> saved = new ArrayList<>();
            for (ApiMessageRecipient recipient : model.getRecipients()) {
                recipient.setMessage(messageLink);

                final MessageRecipientModel recipientModel =
                            access.fromParent(recipient);

                final MessageRecipientModel recipientResult =
                        access.save(userId, recipientModel);
                if (recipientResult != null) {
                    saved.add(recipientResult);
                }
            }
            model.setRecipients(saved);
        }
    }

    private void saveNestedAttachments(String userId, MessageModel model, ApiEntityLink<ApiMessage> messageLink) {
        if (model.getAttachments() != null) {
            MessageAttachmentModel$$OrmAccessor access = EldeNorOrm.messageAttachmentModelAccess();
            List<ApiMessageAttachment> saved = new ArrayList<>();
            for (ApiMessageAttachment attachment : model.getAttachments()) {
                attachment.setMessage(messageLink);

                final MessageAttachmentModel attachmentModel =
                        access.fromParent(attachment);

                final MessageAttachmentModel recipientResult =
                        access.save(userId, attachmentModel);
                if (recipientResult != null) {
                    saved.add(recipientResult);
                }
            }
            model.setAttachments(saved);
        }
    }

    private void saveNestedCiphers(String userId, MessageModel model, ApiEntityLink<ApiMessage> messageLink) {
        if (model.getCiphers() != null) {
            MessageCipherModel$$OrmAccessor access = EldeNorOrm.messageCipherModelAccess();
            List<ApiMessageCipher> saved = new ArrayList<>();
            for (ApiMessageCipher cipher : model.getCiphers()) {
                cipher.setMessage(messageLink);

                final MessageCipherModel cipherModel =
                        access.fromParent(cipher);

                final MessageCipherModel cipherResult =
                        access.save(userId, cipherModel);
                if (cipherResult != null) {
                    saved.add(cipherResult);
                }
            }
            model.setCiphers(saved);
        }
    }

    private void saveNestedMentions(String userId, MessageModel model, ApiEntityLink<ApiMessage> messageLink) {
        if (model.getMentions() != null) {
            MessageMentionModel$$OrmAccessor access = EldeNorOrm.messageMentionModelAccess();
            List<ApiMessageMention> saved = new ArrayList<>();
            for (ApiMessageMention mention : model.getMentions()) {
                mention.setMessage(messageLink);

                final MessageMentionModel cipherModel =
                        access.fromParent(mention);

                final MessageMentionModel mentionResult =
                        access.save(userId, cipherModel);
                if (mentionResult != null) {
                    saved.add(mentionResult);
                }
            }
            model.setMentions(saved);
        }
    }

    public MessageModel updateMentions(String sdkInstance, MessageModel existing,
                                       MessageModel toSaveMentions) {
        // Mentions are re-parented onto the existing message. toSaveMentions is only read and
        // never changed.
        if (existing != null && CollectionUtils.isNotEmpty(toSaveMentions.getMentions())) {
            ApiEntityLink<ApiMessage> messageLink = getLink(existing);
            MessageMentionModel$$OrmAccessor access = EldeNorOrm.messageMentionModelAccess();
            List<ApiMessageMention> saved = new ArrayList<>();
            for (ApiMessageMention mention : toSaveMentions.getMentions()) {
                final MessageMentionModel cipherModel =
                        access.fromParent(mention);
                cipherModel.setMessage(messageLink);
                final MessageMentionModel mentionResult =
                        access.save(sdkInstance, cipherModel);
                if (mentionResult != null) {
                    saved.add(mentionResult);
                }
            }
            existing.setMentions(saved);
        }
        return existing;
    }

    public MessageModel saveFinal(String sdkInstance, MessageModel model) {
        // The meaning of the three true flags is defined by the base save method.
        return save(sdkInstance, model, true, true, true);
    }

    @Override
    public void onPreCreate(String sdkInstance, MessageModel model,
                            ContentValues toUpdate, boolean isSync) {
        // A new row counts as encrypted exactly when the "oid" key is present, even if its value
        // is blank. The "sent" check below also requires the oid to be non-blank.
        toUpdate.put("encrypted",
                toUpdate.containsKey("oid") ?
                        "1" : "-1");

        // A non-blank server oid means the server already holds the message, so it is marked sent
        // at creation.
        if (toUpdate.containsKey("oid")
                && !StringUtils.isBlank(toUpdate.getAsString("oid"))) {
            toUpdate.put("sent", "1");
        }
        ContentValuesUtils.nullIfBlankString(toUpdate, "content");
        if (toUpdate.containsKey("valid_until")) {
            SdkServiceLauncher.scheduleMessageExpirationIntent(sdkInstance,
                    asTimestamp(toUpdate.getAsString("valid_until")));
        }
    }

    @Override
    public void onPreUpdate(final String sdkInstance, ContentValues toUpdate, Uri matchedUri) {
        // Gaining a non-blank oid on update means delivery succeeded, so any earlier send failure
        // is cleared in the same write.
        if (toUpdate.containsKey("oid")
                && !StringUtils.isBlank(toUpdate.getAsString("oid"))) {
            toUpdate.put("sent", "1");
            toUpdate.put("send_failed", "-1");
        }
        // The expiration intent is scheduled before the write happens, from the raw value. Cleanup
        // work is started separately after the write in onPostUpdate.
        if (toUpdate.containsKey("valid_until")) {
            SdkServiceLauncher.scheduleMessageExpirationIntent(sdkInstance,
                    asTimestamp(toUpdate.getAsString("valid_until")));
        }
        // Blank text fields are turned into NULL so that empty strings and missing values are
        // stored the same way.
        ContentValuesUtils.nullIfBlankString(toUpdate, "content");
        ContentValuesUtils.nullIfBlankString(toUpdate, "plain_content");
        ContentValuesUtils.nullIfBlankString(toUpdate, "plain_cipher");
    }

    @Override
    public void onPostCreate(String sdkInstance, ContentValues toUpdate, boolean attachments, Uri matchedUri, MessageModel modelCreated) {
        // Expiry cleanup is started only when valid_until was written with a value. Blank or
        // absent values skip it.
        if (!ContentValuesUtils.isFieldEmpty(toUpdate, "valid_until")) {
            EntityCleanUpLauncher.startCleanUpMessageExpirationWork(EldeNorOrm.context(), sdkInstance);
        }
    }

    @Override
    public void onPostUpdate(String sdkInstance, ContentValues updated, Uri matchedUri, int updateCount) {
        if (!ContentValuesUtils.isFieldEmpty(updated, "valid_until")) {
            EntityCleanUpLauncher.startCleanUpMessageExpirationWork(EldeNorOrm.context(), sdkInstance);
        }
    }

    @Override
    public void onPostBulkUpdate(String sdkInstance, ArrayList<ContentValues> createdValues) {
        // One cleanup job covers the whole batch, so the loop stops at the first row that carries
        // valid_until.
        if (CollectionUtils.isNotEmpty(createdValues)) {
            for (ContentValues toUpdate : createdValues) {
                if (!ContentValuesUtils.isFieldEmpty(toUpdate, "valid_until")) {
                    EntityCleanUpLauncher.startCleanUpMessageExpirationWork(EldeNorOrm.context(), sdkInstance);
                    break;
                }
            }
        }
    }

    @Override
    public void onPostBulkCreate(String sdkInstance, ContentValues[] createdValues) {
        if (ArrayUtils.isNotEmpty(createdValues)) {
            for (ContentValues toUpdate : createdValues) {
                if (!ContentValuesUtils.isFieldEmpty(toUpdate, "valid_until")) {
                    EntityCleanUpLauncher.startCleanUpMessageExpirationWork(EldeNorOrm.context(), sdkInstance);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onPreSync(String sdkInstance, ApiSyncChangeSet set)
            throws TransactionUpdateException {
        boolean completeSync = false;
        if (set != null && set.getMessages() != null) {
            for (ApiMessage message : set.getMessages()) {
                // OR-accumulates the results so one amended message marks the whole set as needing
                // a complete sync. Every message is still visited.
                completeSync |= updateBeforeSync(sdkInstance, message);
            }
        }
        return completeSync;
    }

    public boolean updateBeforeSync(String sdkInstance, ApiMessage message)
            throws TransactionUpdateException {
        boolean completeSync = false;
        // Only messages with no server id yet are checked. A message already known to the server
        // needs no parent resolution.
        if (StringUtils.isBlank(message.getId())) {
            // The cached copy is dereferenced without a null check, so a message with no local row
            // fails here as soon as its conversation also lacks a server id.
            ApiMessage fromCache = get(sdkInstance, localId(sdkInstance, message));
            if (message.getConversation() != null &&
                    StringUtils.isBlank(message.getConversation().getId())) {
                // The cached conversation link, which carries a server id, replaces the unresolved
                // one. Returning true tells the caller the change set was amended.
                if (fromCache.getConversation() != null &&
                        !StringUtils.isBlank(fromCache.getConversation().getId())) {
                    message.setConversation(fromCache.getConversation());
                    completeSync = true;
                } else {
                    // Throwing makes the whole sync transaction back off. The message cannot be
                    // sent until its conversation exists on the server.
                    throw new TransactionUpdateException("Parent conversation does not yet exist on server");
                }
            }
        }
        return completeSync;
    }

    @Override
    public void onSyncFailure(String sdkInstance, ApiSyncChangeSet changeSet, boolean notify) {
        if (changeSet.getMessages() != null) {
            for (ApiMessage message : changeSet.getMessages()) {
                // A message that came back with a server id and sent=true succeeded. Every other
                // message in a failed change set is treated as a failed send.
                if (!StringUtils.isBlank(message.getId())
                        && Boolean.TRUE.equals(message.getSent())) {
                    // Was a success
                    continue;
                }

                // Was a failure, update as failed send
                handleSendFailed(sdkInstance, get(sdkInstance, localId(sdkInstance, message)), notify);
            }
        }
    }

    public void handleSendFailed(final String sdkInstance, final MessageModel message,
                                 final boolean fromUserDecision) {
        if (message == null) {
            Log.w(TAG, "handleSendFailed called with null message argument");
            return;
        }

        // Only identity fields are copied, so the partial update below touches the failure flags
        // and nothing else the caller holds.
        MessageModel undelivered = new MessageModel();
        undelivered.copyIdentityData(message);

        undelivered.setSendFailed(Boolean.TRUE);
        // When the failure was not a user decision, the message stays in the sent section of the
        // list and a broadcast is raised. When the user chose it, only send_failed is written.
        if (!fromUserDecision) {
            // This should be treated as a sent message
            undelivered.setSent(Boolean.TRUE);
            // created_at is backfilled from sent_at so the row still has a position in created_at
            // ordering.
            if (message.getCreatedAt() == null) {
                undelivered.setCreatedAt(message.getSentAt());
            }
            notifyMessageFailedToSend(sdkInstance, undelivered);
        }

        // An update count below 1 means no row matched the identity data. This is only logged,
        // never thrown.
        if (update(sdkInstance, undelivered, false) < 1) {
            Log.w(TAG, "Failed to handle undelivered message");
        }
    }

    private void notifyMessageFailedToSend(String sdkInstance, MessageModel message) {
        Long conversationId = EldeNorOrm.conversationModelAccess()
                .localId(sdkInstance, message.getConversation());
        if (conversationId == null) {
            Log.e(TAG, "Error: conversation id was null for message");
            return;
        }

        // The message's local id is unboxed by putLong without a null check, so it must be set for
        // the broadcast to succeed.
        Long messageId = message.getLocalId();
        Bundle args = new Bundle();
        args.putLong("conversation_id", conversationId);
        args.putLong("_id", messageId);

        SdkServiceLauncher.broadcastMessageSendFailed(sdkInstance, args);
    }

    public Boolean isMessageExpired(String userId, Long messageId) {
        String[] cols = new String[] { "expired" };
        Cursor cur = getCursor(userId, cols, "_id = ?", new String[] { String.valueOf(messageId) }, null);
        try {
            if (cur.moveToFirst()) {
                Integer expired = cur.getInt(0);
                // Only a stored value of -1, or any negative value, counts as not expired. Both 0
                // and 1 read as expired. A missing row returns false.
                return expired < 0 ? false : true;
            }
        } finally {
            CursorUtils.safeClose(cur);
        }
        return Boolean.FALSE;
    }

    public String getLastId(final String userId) {
        return getLastId(userId, null, null);
    }

    public int getUnreadCount(final String userId, final Long conversationId,
                                 final ConversationMessageView view) {
        final String unreadSelection = unreadSelectionBuilder(view);
        final String[] args = baseArgsBuilder(conversationId, view);
        return (int) getCount(userId, unreadSelection, args);
    }

    public int getMessageBelowCount(String userId, Long conversationId,
                                    ConversationMessageView messageView) {
        final StringBuilder selectionBuilder = new StringBuilder();
        return getCountInConversationFromSelection(userId,
                selectionBuilderExtras(selectionBuilder, messageView), conversationId, messageView);
    }

    private int getCountInConversationFromSelection(final String userId,
                                       final String selection,
                                       final Long conversationId,
                                       final ConversationMessageView messageView) {
        // A null view returns 0 because the selection and its arguments would otherwise disagree
        // in placeholder count.
        if (messageView == null) {
            return 0;
        }
        final String[] args = selectionArgsForConversationMessagesStartingWith(conversationId, messageView);
        return (int) getCount(userId, selection, args);
    }

    public MessageModel getFirstUnreadMessage(final String userId, final Long conversationId,
                                          final ConversationMessageView messageView) {
        final String unreadSelection = unreadSelectionBuilder(messageView);
        final String[] args = baseArgsBuilder(conversationId, messageView);
        // Matches the default conversation order, sent rows first and then oldest first, so the
        // first unread message is the earliest one in display order.
        String sort1 = "sent" + " DESC, " + "created_at" + " ASC LIMIT 1";
        return EldeNorOrm.messageModelAccess().getFirst(userId, null, unreadSelection, args, sort1);
    }

    /**
     * Appends the conversation_id placeholder. The caller must supply the conversation id as the
     * first selection argument, ahead of any sent or created_at arguments.
     */
    public static StringBuilder andInConversation(StringBuilder whereClause) {
        if (whereClause.length() > 0) {
            whereClause.append(" AND ");
        }
        whereClause.append(EldeNorMessengerProvider.columnEq("conversation_id"));
        return whereClause;
    }

    public static StringBuilder andBeforeMessage(StringBuilder whereClause,
                                          ConversationMessageView conversationMessageView,
                                          boolean inclusive) {
        if (conversationMessageView != null) {
            if (conversationMessageView.getSent() != null) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                // The sent bound is appended before created_at so the placeholder order matches
                // selectionArgsForConversationMessagesStartingWith: sent value first, then the
                // timestamp.
                applyColumnSent(whereClause, conversationMessageView);
            }
            if (conversationMessageView.getCreatedAt() != null) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(EldeNorMessengerProvider.columnLT("created_at", inclusive));
            }
        }
        return whereClause;
    }

    private static StringBuilder andAfterMessage(StringBuilder whereClause,
                                          ConversationMessageView conversationMessageView,
                                          boolean inclusive) {
        if (conversationMessageView != null) {
            if (conversationMessageView.getSent() != null) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                applyColumnSent(whereClause, conversationMessageView);
            }
            if (conversationMessageView.getCreatedAt() != null) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(EldeNorMessengerProvider.columnGT("created_at", inclusive));
            }
        }
        return whereClause;
    }

    private static void applyColumnSent(final StringBuilder whereClause,
                                 final ConversationMessageView conversationMessageView) {
        // Inclusive bound on the sent column, direction chosen by the view's sent flag
        if (conversationMessageView.getSent()) {
            whereClause.append(EldeNorMessengerProvider.columnLT("sent", true));
        } else {
            whereClause.append(EldeNorMessengerProvider.columnGT("sent", true));
        }
    }

    public static String selectionForUnreadConversationMessagesStartingWith(final ConversationMessageView fromMessage) {
        StringBuilder builder = new StringBuilder();
        // The unread column is bound first, then the conversation, then the after-message bounds.
        // The arguments must follow that same order.
        builder.append(EldeNorMessengerProvider.columnGT("unread", true));
        builder = andInConversation(builder);
        builder = andAfterMessage(builder, fromMessage, true);
        return builder.toString();
    }

    public static String selectionForConversationMessages() {
        final StringBuilder builder = new StringBuilder();
        return andInConversation(builder).toString();
    }

    public static String selectionForConversationMessagesAbove(final ConversationMessageView mostAboveMessage,
                                                               final boolean allowNullFromMessage) {
        final StringBuilder builder = new StringBuilder();
        andInConversation(builder);
        andBeforeMessage(builder, mostAboveMessage, allowNullFromMessage);
        return builder.toString();
    }

    public static String selectionForConversationMessagesAboveTest(final ConversationMessageView mostAboveMessage,
                                                               final boolean allowNullFromMessage) {
        final StringBuilder builder = new StringBuilder();
        andInConversation(builder);
        andBeforeMessageTest(builder, mostAboveMessage, allowNullFromMessage);
        return builder.toString();
    }

    public static StringBuilder andBeforeMessageTest(StringBuilder whereClause,
                                          ConversationMessageView conversationMessageView,
                                          final boolean allowNullFromMessage) {
        // The Test variants add a bound only when both sent and created_at are present, and they
        // bind only the timestamp. They pair with
        // selectionArgsForConversationMessagesStartingWithTest, not with the non-Test args
        // builder.
        if (conversationMessageView != null
                && conversationMessageView.getSent() != null
                && conversationMessageView.getCreatedAt() != null) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("(");
            // Sent messages are sorted after unsent ones (sent DESC puts -1 after 1 in the
            // reversed order). "Above" a sent message therefore means earlier sent messages only.
            if (conversationMessageView.getSent()) {
                whereClause.append("sent = 1");
                whereClause.append(" AND ")
                        .append(EldeNorMessengerProvider.columnLT("created_at", allowNullFromMessage));
            } else {
                // Above an unsent message are earlier unsent messages plus every sent message,
                // because the sent block comes first.
                whereClause.append("(")
                        .append("sent = -1")
                        .append(" AND ")
                        .append(EldeNorMessengerProvider.columnLT("created_at", allowNullFromMessage))
                        .append(")");
                whereClause.append(" OR ");
                whereClause.append("sent > -1");
            }

            whereClause.append(")");
        }
        return whereClause;
    }

    public static String selectionForConversationMessagesBelow(final ConversationMessageView fromMessage,
                                                               final boolean includeFromMessage) {
        final StringBuilder builder = new StringBuilder();
        andInConversation(builder);
        andAfterMessage(builder, fromMessage, includeFromMessage);
        return builder.toString();
    }

    public static String selectionForConversationMessagesBelowTest(final ConversationMessageView fromMessage,
                                                               final boolean includeFromMessage) {
        final StringBuilder builder = new StringBuilder();
        andInConversation(builder);
        andAfterMessageTest(builder, fromMessage, includeFromMessage);
        return builder.toString();
    }

    private static StringBuilder andAfterMessageTest(StringBuilder whereClause,
                                          ConversationMessageView conversationMessageView,
                                          boolean includeFromMessage) {
        if (conversationMessageView != null
                && conversationMessageView.getSent() != null
                && conversationMessageView.getCreatedAt() != null) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("(");
            // Below a sent message are later sent messages plus all unsent ones (sent < 1). This
            // mirrors andBeforeMessageTest.
            if (conversationMessageView.getSent()) {
                whereClause.append("(")
                        .append("sent = 1")
                        .append(" AND ")
                        .append(EldeNorMessengerProvider.columnGT("created_at", includeFromMessage))
                        .append(")");
                whereClause.append(" OR ");
                whereClause.append("sent < 1");
            } else {
                whereClause.append("sent = -1");
                whereClause.append(" AND ")
                        .append(EldeNorMessengerProvider.columnGT("created_at", includeFromMessage));
            }

            whereClause.append(")");
        }
        return whereClause;
    }

    public static String selectConversationMessagesInOrder(final String where,
                                                           final boolean above, final int limit) {
        StringBuilder querySelect = new StringBuilder();
        querySelect.append("SELECT ")
                .append("_id").append(", ")
                .append("sent").append(", ")
                .append("created_at").append(", ")
                .append("sent_at")
                .append(" FROM ").append("messages")
                .append(" WHERE ").append(where)
                .append(" ORDER BY ").append(above ? REVERSE_ORDER_BY_FOR_CONVERSATION :
                        DEFAULT_ORDER_BY_FOR_CONVERSATION)
                .append(" LIMIT ").append(limit);
        return querySelect.toString();
    }

    public static String selectIds(final String query) {
        // Wraps a full query so that only ids are projected, for use inside an IN(...) clause.
        return "SELECT " + "_id" + " FROM (" + query + ")";
    }

    public static String[] selectionArgsForConversationMessages(final Long forConversation) {
        return new String[] {
                String.valueOf(forConversation)
        };
    }

    public static String[] selectionArgsForConversationMessagesStartingWithTest(
            final Long forConversation,
            final ConversationMessageView startingWithMessage) {

        List<String> valueArgs = new ArrayList<>();
        valueArgs.add(String.valueOf(forConversation));
        if (startingWithMessage != null && startingWithMessage.getCreatedAt() != null) {
            valueArgs.add(BaseEntityAccess.asText(startingWithMessage.getCreatedAt()));
        }

        String[] strings = new String[valueArgs.size()];
        strings = valueArgs.toArray(strings);
        return strings;
    }

    public static String[] selectionArgsForConversationMessagesStartingWith(
            final Long forConversation,
            final ConversationMessageView startingWithMessage) {

        List<String> valueArgs = new ArrayList<>();
        valueArgs.add(String.valueOf(forConversation));
        // Arguments are added in the same order the andAfter and andBefore builders emit
        // placeholders: conversation, then sent as 1 or -1, then created_at as text.
        if (startingWithMessage != null) {
            if (startingWithMessage.getSent() != null) {
                valueArgs.add(String.valueOf(getIntFromBoolean(startingWithMessage.getSent())));
            }
            if (startingWithMessage.getCreatedAt() != null) {
                valueArgs.add(BaseEntityAccess.asText(startingWithMessage.getCreatedAt()));
            }
        }

        String[] strings = new String[valueArgs.size()];
        strings = valueArgs.toArray(strings);
        return strings;
    }

    public static String unreadSelectionBuilder(final ConversationMessageView fromMessage) {
        StringBuilder builder = new StringBuilder();
        builder.append("unread = 1");
        return selectionBuilderExtras(builder, fromMessage);
    }

    private static String selectionBuilderExtras(StringBuilder builder,
                                          final ConversationMessageView fromMessage) {
        if (builder.length() > 0) {
            builder.append(" AND ");
        }
        builder.append(EldeNorMessengerProvider.columnEq("conversation_id"));

        if (fromMessage != null) {
            if (fromMessage.getSent() != null) {
                builder.append(" AND ");
                // The comparison is written as "? >= sent", which puts the placeholder on the
                // left. The bound argument is the view's sent flag from baseArgsBuilder.
                builder.append("?").append(" >= ").append("sent");
            }
            if (fromMessage.getCreatedAt() != null) {
                builder.append(" AND ");
                builder.append("created_at").append(" >= ").append("?");
            }
        }
        return builder.toString();
    }

    public static String[] baseArgsBuilder(final Long conversationId,
                                         ConversationMessageView fromMessage) {

        // Arguments must stay in step with selectionBuilderExtras. If a null sent or createdAt is
        // skipped here, the matching placeholder is skipped there too.
        List<String> valueArgs = new ArrayList<>();
        valueArgs.add(String.valueOf(conversationId));
        if (fromMessage != null && fromMessage.getSent() != null) {
            valueArgs.add(String.valueOf(getIntFromBoolean(fromMessage.getSent())));
        }
        if (fromMessage != null && fromMessage.getCreatedAt() != null) {
            valueArgs.add(BaseEntityAccess.asText(fromMessage.getCreatedAt()));
        }

        String[] strings = new String[valueArgs.size()];
        strings = valueArgs.toArray(strings);
        return strings;
    }

    public boolean hasMessagesToDecrypt(final String userId) {
        final String[] projection = new String[] {
                "cipher_count"
        };
        final String selection = "encrypted" + " = 1 AND "
                + "decrypting" + " = -1 AND "
                + "decrypt_failed" + " = -1 AND "
                + "cipher_count" + " > 0 AND "
                + "algorithm" + " IS NOT NULL LIMIT 1";
        return hasData(userId, projection, selection, null);
    }

    public List<MessageModel> getMessagesToDecrypt(final String userId, final int limit) {
        final String selection = "encrypted" + " = 1 AND " +
                "decrypting" + " = -1 AND " +
                "decrypt_failed" + " = -1 AND " +
                "cipher_count" + " > 0 AND " +
                "algorithm" + " IS NOT NULL";
        // The newest messages are decrypted first. Decrypting and failed rows (not -1) are
        // excluded so a message is never picked twice.
        final String sort = "created_at" + " DESC LIMIT " + limit;
        return getAll(userId, null, selection, null, sort, false);
    }

    public List<MessageModel> getMessagesToDecrypt(final String userId, Set<Long> messageIds) {
        // The list is empty when no ids are given, which avoids building an empty IN clause.
        if (messageIds.isEmpty()) {
            return Collections.emptyList();
        }
        final String selection = "encrypted" + " = 1 AND " +
                "decrypting" + " = -1 AND " +
                "decrypt_failed" + " = -1 AND " +
                "cipher_count" + " > 0 AND " +
                "algorithm" + " IS NOT NULL";
        final String sort = "created_at" + " DESC";
        return getAll(userId, "_id", messageIds, null, selection,
                null, sort, false);
    }

    public List<MessageModel> getAllNoContentMessages(String sdkInstance) {
        // Finds unsent rows with empty plain text and no attachments. Rows whose plain_content is
        // NULL do not match '='.
        final String selection = "sent" + " = -1 AND " +
                "plain_content" + " = '' AND " + "attachment_count"
                + " = 0";
        return getAll(sdkInstance, null, selection, null, null, false);
    }

    public int markAllMessagesAsUnread(String sdkInstance, List<Long> idsToUpdate) {
        final ContentValues cv = new ContentValues();
        // Storing true through ContentValues gives 1, which matches the 1/-1 encoding for
        // "unread".
        cv.put("unread", true);
        return bulkUpdate(sdkInstance, idsToUpdate, cv);
    }

    public List<MessageModel> getMessagesForUnreadUpdate(String sdkInstance, List<Long> ids) {
        // A null or empty id list returns an empty result without querying. _id, oid and
        // conversation_id are loaded (what the new-message grouping reads), for rows currently
        // marked read (-1).
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        final String key = "_id";
        final String[] projection = new String[] { "_id", "oid", "conversation_id" };
        final String wherePart = "unread" + " = -1";
        return getAll(sdkInstance, key, ids, projection, wherePart, null, null, false);
    }


    /**
     * Booleans are stored as 1 for true and -1 for false, not 0. Every hand-written selection here
     * ("= -1", "sent > -1", "sent < 1") and every argument built from a view's sent flag depends
     * on this encoding.
     */
    private static int getIntFromBoolean(boolean val) {
        return val ? 1 : -1;
    }

    @Override
    public boolean isDestroyOnUpdateSupported() {
        return true;
    }
}
