package co.eldenor.android.sdk.operation;

import android.util.Base64;
import android.util.Log;

import co.eldenor.android.sdk.attachment.AttachmentSource;
import co.eldenor.android.sdk.attachment.AttachmentSupport;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.api.ContactAccess;
import co.eldenor.android.sdk.locks.EntityCreationMutex;
import co.eldenor.android.sdk.model.api.AuditorModel;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ConversationMemberModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.ConversationModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageCipherModel;
import co.eldenor.android.sdk.model.api.MessageMentionModel;
import co.eldenor.android.sdk.model.api.MessageMentionModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.MessageModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.MessageRecipientModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.UserSyncWorker;
import co.eldenor.client.api.ApiAuditor;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiKey;
import co.eldenor.client.api.ApiMappedContact;
import co.eldenor.client.api.ApiMessageAttachment;
import co.eldenor.client.api.ApiMessageCipher;
import co.eldenor.client.api.ApiMessageMention;
import co.eldenor.client.api.ApiMessageRecipient;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.Links;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.core.io.ByteArrayResource;

public class MessageOperations extends BaseOperations
{
	private static final String TAG = MessageOperations.class.getName();

	/**
	 * Generate a new, full-fledged, message model from a stub - this method will encrypt the message
	 * and store it in the local database prior to sending.
	 *
	 * @param message A message model with plain text content and target conversation specified
	 * @return A complete message model including recipients and ciphers
	 */
	public static MessageModel encryptAndSend(
			SdkContext sdkContext,
			MessageModel message)
	{
		//Verify user has the right to send a message to this conversation
		validate(sdkContext, message);

		//Encrypt the message and add it to the outbound queue
		MessageModel completeMessage = prepareToSend(sdkContext, message);
		saveAndSyncMessage(sdkContext, completeMessage);

		//Return the encrypted (sending) version of the message
		return completeMessage;
	}

	/**
	 * When a message fails to send, e.g., due to poor connectivity, this method takes one source
	 * message and attempts to send another.
	 */
	public static MessageModel resendMessage(
			SdkContext sdkContext,
			Long id)
	{
		//Retrieve the message from the local database
		MessageModel$$OrmAccessor access = EldeNorOrm.messageModelAccess();
		MessageModel message = access.get(sdkContext.getUserId(), id);

		//Verify state and validity before attempting to resend
		validate(sdkContext, message);

		//Update the message in the local database to reflect a state of unsent
		message.setSent(false);
		// The unsent state is stored before encryption starts, so if prepareToSend throws, the
		// local record still shows the message as unsent.
		access.save(sdkContext.getUserId(), message);

		//Generate and deliver the message to the server
		MessageModel completeMessage = prepareToSend(sdkContext, message);
		saveAndSyncMessage(sdkContext, completeMessage);

		//Return the complete (sending) version of the message
		return completeMessage;
	}

	public static void saveAndSyncMessage(SdkContext sdkContext, MessageModel message)
	{
		// This is the same mutex prepareToSend holds while it saves, so a message save and the
		// queuing of its change set never interleave with other entity creation.
		synchronized (EntityCreationMutex.getInstance())
		{
			ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
			changeSet.addOrReplaceMessage(getMessageAccess().toParent(message));

			//Move this message to the front of the sync queue
			UserSyncWorker.addPriorityTransactionId(saveAndSync(sdkContext, changeSet));
		}
	}

	public static int markAsRead(SdkContext sdkContext, List<Long> conversationMessageIds)
	{
		ArgUtils.notNull(conversationMessageIds, "messageIds");

		//Get the message entities for the given local ids
		List<MessageModel> messages = getMessageAccess().getAll(
				sdkContext.getUserId(),
				"_id",
				conversationMessageIds,
				null,
				null,
				null,
				null,
				false);
		// The ids are local database ids (_id), not server ids.
		return doMarkAsRead(sdkContext, messages);
	}

	private static int doMarkAsRead(SdkContext sdkContext, List<MessageModel> messages)
	{
		if (CollectionUtils.isEmpty(messages))
		{
			Log.w(TAG, "No messages provided to doMarkAsRead");
			// An empty or null input returns 0 and sends nothing.
			return 0;
		}

		//Flag the current user's recipient record as read in the local database or exit gracefully
		List<ApiMessageRecipient> updatedRecords = markAsReadInDb(sdkContext, messages);
		if (CollectionUtils.isEmpty(updatedRecords))
		{
			Log.w(TAG, "Messages could not be flagged as read in the local DB");
			return 0;
		}

		//Package as sync change set and send
		ApiSyncChangeSet changeSetPackage = new ApiSyncChangeSet();
		changeSetPackage.setMessageRecipients(updatedRecords);
		// The change set is sent only when at least one recipient record was actually updated
		// locally.
		saveAndSync(sdkContext, changeSetPackage);

		//Return the number of records that changed as a result of this operation
		return updatedRecords.size();
	}

	public static List<ApiMessageRecipient> markAsReadInDb(
			SdkContext sdkContext,
			List<MessageModel> messages)
	{
		//Validate arguments
		ArgUtils.notNull(messages, "messages");
		Date now = new Date();

		//Step 1 - get the full list of all unread messages
		List<ApiMessageRecipient> reads = new ArrayList<>();
		// Keyed by local id so duplicate messages in the input collapse to one entry, while
		// LinkedHashMap keeps the caller's order for the later steps.
		Map<Long, MessageModel> unreadMessages = new LinkedHashMap<>();
		for (MessageModel message : messages)
		{
			//If unread not set or true, then consider the message unread
			if (message != null && message.getUnread() != Boolean.FALSE)
			{
				unreadMessages.put(
						getMessageAccess().localId(sdkContext.getUserId(), message),
						message);
			}
		}

		//Step 2 - scan for unread recipient records that correspond to the provided message ids
		Map<Long, ApiMessageRecipient> unreadRecipientRecords = getUnreadSelfRecipients(
				sdkContext,
				unreadMessages.keySet());

		//Step 3 - Iterate through messages, and either collect the unread recipient record or
		// flag the message itself as read if no such record exists
		for (Map.Entry<Long, MessageModel> messageEntry : unreadMessages.entrySet())
		{
			//Look up the recipient record for this specific message
			ApiMessageRecipient recipientRecord = unreadRecipientRecords.get(messageEntry.getKey());
			if (recipientRecord == null)
			{
				Log.w(TAG, "No unread recipient record found for unread message");

				//Ensure the unread message is in fact flagged as read in the model database
				markMessageAsReadLocally(sdkContext, messageEntry.getValue());
				continue;
			}

			//Set the message link on the recipient record for later use on the server
			ApiEntityLink messageLink = new ApiEntityLink<>();
			// The link carries the message's server id, not its local id, so the sync change set
			// can point at the message on the server.
			messageLink.setId(messageEntry.getValue().getId());
			recipientRecord.setMessage(messageLink);

			//Add this record to the final list of items to flag as read
			reads.add(recipientRecord);
		}

		//Return the recipient records flagged as read, or null if there were none
		if (CollectionUtils.isEmpty(reads))
		{
			// Returns null rather than an empty list; doMarkAsRead checks with isEmpty, which
			// covers both.
			return null;
		}

		// Every record in this batch shares the single timestamp taken at the start of the call.
		return markRecipientsAsRead(sdkContext.getUserId(), now, reads);
	}

	private static void markMessageAsReadLocally(SdkContext sdkContext, MessageModel message)
	{
		//Step 1 - Create a smaller object for the flagged message
		MessageModel readMessage = new MessageModel();
		readMessage.copyIdentityData(message);
		readMessage.setUnread(false);

		//Step 2 - Update the message in the local database
		int rowsChanged = EldeNorOrm.messageModelAccess().update(
				sdkContext.getUserId(),
				readMessage,
				false);
		if (rowsChanged < 1)
		{
			Log.w(TAG, "Failed to flag message with missing unread recipient record as read");
		}
	}

	private static Map<Long, ApiMessageRecipient> getUnreadSelfRecipients(
			SdkContext sdkContext,
			Collection<Long> messageIds)
	{
		String userId = sdkContext.getUserId();

		//Get self user id for lookup
		long selfId = sdkContext.getSelfUserId();

		//Get all instances of recipient data for this user as the recipient that match the
		// message ids
		List<MessageRecipientModel> unreadRecipients = getMessageRecipientAccess()
				.getUnreadByMessageIdsAndUser(
						userId,
						messageIds,
						selfId);
		if (CollectionUtils.isEmpty(unreadRecipients))
		{
			Log.d(TAG, "No unread recipients found");
			// Returns an immutable empty map. Callers only read from it.
			return Collections.emptyMap();
		}

		//Package up as map for easy retrieval as we iterate
		Map<Long, ApiMessageRecipient> recipientsByMessageId = new LinkedHashMap<>();
		for (ApiMessageRecipient recipient : unreadRecipients)
		{
			// Keyed by local message id so the keys match those built from the messages in
			// markAsReadInDb and each lookup there pairs a message with its own recipient record.
			recipientsByMessageId.put(
					getMessageAccess().localId(sdkContext.getUserId(),
							recipient.getMessage()),
					recipient);
		}

		return recipientsByMessageId;
	}

	private static List<ApiMessageRecipient> markRecipientsAsRead(
			String userId,
			Date readAt,
			List<ApiMessageRecipient> recipients)
	{
		if (CollectionUtils.isEmpty(recipients))
		{
			Log.w(TAG, "Invalid recipients argument in call to markRecipientsAsRead()");
			return null;
		}

		//Generate a list of read recipients as model instances
		List<MessageRecipientModel> readRecipients = new ArrayList<>();

		//Step 1 - For each recipient, generate the read local/sync data
		for (ApiMessageRecipient recipient : recipients)
		{
			//Make a model instance of the recipient data
			MessageRecipientModel recipientModel = new MessageRecipientModel();
			// The model carries only identity, the message link and the read fields, so the save
			// writes just the read state and leaves the record's other columns alone.
			recipientModel.copyIdentityData(recipient);
			recipientModel.setMessage(recipient.getMessage());

			//Define the recipient as being read at a timestamp
			recipientModel.setRead(true);
			recipientModel.setReadAt(readAt);

			//Add model version of this data
			readRecipients.add(recipientModel);
		}

		//Step 2 - mark the recipient records as read in the local database
		int rowsUpdated = getMessageRecipientAccess().save(userId, readRecipients, true);
		if (rowsUpdated < 1)
		{
			Log.w(TAG, "No rows changed while flagging message recipient record as read");
			// Null when nothing was written, so callers send no sync change set for records that
			// never changed locally.
			return null;
		}

		return getMessageRecipientAccess().toParent(readRecipients);
	}

	/**
	 * Ready the message for sending.
	 *
	 * This method encrypts the message content with the message's symmetric key, saves the
	 * encrypted message to the local database, and generates the recipients and the ciphers of
	 * the symmetric key for the members' and their auditors' public keys.
	 *
	 * @param source A message instance with conversationModel and plain text content defined
	 * @return A message instance with encrypted message content and ciphers
	 */
	private static MessageModel prepareToSend(
			SdkContext sdkContext,
			MessageModel source)
	{
		//Step 0 - initialize local variables
		SecretKey symmetricKey = getSecretKeyFromMessage(source);

		//Step 1 - Resolve the conversation member models for this conversation
		List<ConversationMemberModel> members = getConversationMemberAccess().getByConversation(
				sdkContext.getUserId(),
				source.getConversation(),
				true,
				false);
		ArgUtils.notNull(members, "members");

		//Step 2 - Encrypt the message with the key, store back to the source message
		String content = source.getPlainContent();
		byte[] iv = CryptoSupport.getRandomIv(CryptoSupport.SYMMETRIC_BLOCK_SIZE);
		// NO_WRAP keeps the encoded IV on a single line with no line breaks.
		source.setIv(Base64.encodeToString(iv, Base64.NO_WRAP));
		source.setContent(CryptoSupport.encryptString(symmetricKey, content, iv));

		//Step 3 - Save the message
		MessageModel message;
		synchronized (EntityCreationMutex.getInstance())
		{
			//Don't save any nested attachments or mentions, but save the message
			source.setAttachments(null);
			source.setMentions(null);
			// The message is saved before recipients and ciphers are built, so a later failure,
			// such as the auditor lookup throwing, leaves a saved message with no ciphers.
			message = getMessageAccess().saveFinal(sdkContext.getUserId(), source);
		}

		//Step 4 - Resolve links to target users before attempting to generate
		// recipients and ciphers
		List<ApiEntityLink<ApiUser>> targetUserLinks = resolveUsers(sdkContext.getUserId(), members);

		//Step 5 - Determine the complete set of ciphers to generate
		List<ApiMessageRecipient> recipients = generateRecipients(sdkContext, targetUserLinks);
		List<ApiKey> cipherKeys = generateCipherKeys(sdkContext.getUserId(), targetUserLinks);
		List<ApiMessageCipher> messageCiphers = generateCiphers(symmetricKey, cipherKeys);

		//Step 5a - Update local version of message with recipient and cipher data
		message.setCipherCount(messageCiphers == null ? 0L : (long) messageCiphers.size());
		message.setRecipients(recipients);
		message.setCiphers(messageCiphers);

		return message;
	}

	public static MessageModel generateDraft(
			SdkContext sdkContext,
			Long conversationId)
	{
		//Get from user data
		BaseApiEntityAccess userAccess = getUserAccess();
		ContactAccess contactAccess = getContactAccess();
		ApiUser selfUser = (ApiUser) userAccess.get(sdkContext.getUserId(), sdkContext.getUserId());
		Long userId = userAccess.localId(sdkContext.getUserId(), selfUser);
		ContactModel fromContact = contactAccess.getSelfContact(sdkContext.getUserId(), selfUser);
		Long contactId = contactAccess.localId(sdkContext.getUserId(), fromContact);
		ApiMappedContact from = contactAccess.getMappedContact(sdkContext.getUserId(), contactId, userId);

		//Create new message model
		MessageModel message;
		message = new MessageModel();

		//Attach conversation, if known
		if (conversationId != null)
		{
			message.setConversation(getConversationAccess()
					.getLink(sdkContext.getUserId(), conversationId));
		}

		//Generate with from data that can load hydrated UI references
		message.setFrom(from);
		message.setFromContact(fromContact);

		//Establish cipher algorithm support
		message.setAlgorithm("2.16.840.1.101.3.4.1.42");

		message.setDecrypting(false);
		message.setEncrypted(false);
		message.setDecryptFailed(false);

		//Generate cipher to store for draft
		SecretKey cipher = CryptoSupport.generateSymmetricKey();
		// The plain symmetric key is stored on the draft so that later encryption of content,
		// attachments and file names all uses this same key through getSecretKeyFromMessage.
		message.setPlainCipher(Base64.encodeToString(cipher.getEncoded(), Base64.NO_WRAP));

		return message;
	}

	public static MessageModel cloneDraft(MessageModel source)
	{
		MessageModel target = new MessageModel();
		target.setRef(source.getRef());
		target.setFrom(source.getFrom());
		target.setFromContact(source.getFromContact());
		target.setPlainContent(source.getPlainContent());
		target.setAlgorithm(source.getAlgorithm());
		target.setAttachmentCount(source.getAttachmentCount());
		target.setDecrypting(source.getDecrypting());
		target.setEncrypted(source.getEncrypted());
		target.setDecryptFailed(source.getDecryptFailed());
		target.setPlainCipher(source.getPlainCipher());
		// Only mentions are copied one by one. The other fields, including from and fromContact,
		// still point to the same objects as the source.
		List<ApiMessageMention> sourceMentions = source.getMentions();
		if (sourceMentions != null)
		{
			List<ApiMessageMention> targetMentions = new ArrayList<>();
			for (ApiMessageMention sourceMention : sourceMentions)
			{
				ApiMessageMention targetMention = new ApiMessageMention();
				targetMention.setRef(sourceMention.getRef());
				targetMention.setStart(sourceMention.getStart());
				targetMention.setLength(sourceMention.getLength());
				targetMention.setCallout(sourceMention.getCallout());
				targetMention.setUser(sourceMention.getUser());
				targetMentions.add(targetMention);
			}
			target.setMentions(targetMentions);
		}

		return target;
	}

	public static MessageModel saveDraft(
			SdkContext sdkContext,
			Long conversationId,
			MessageModel source,
			boolean isFinal)
	{
		//Short-circuit if args are missing
		if (sdkContext == null)
		{
			return null;
		}

		//Retrieve message model access
		MessageModel$$OrmAccessor access = EldeNorOrm.messageModelAccess();

		//Attach conversation, if known
		long t1 = System.currentTimeMillis();
		if (isFinal)
		{
			//If being saved as final, switch mentions to full Api Model version and ensure
			// message is primed
			prepareMessageForSend(sdkContext, conversationId, source);
		}

		//Now, as any other object, save the message info sans nested objects
		MessageModel savedMessage = access.save(sdkContext.getUserId(), source, false, false, false);
		long t2 = System.currentTimeMillis();
		Log.d(TAG, "First save duration = " + (t2 - t1) + "ms");

		//Delete mentions flagged as removed
		if (source.getLocalId() != null)
		{
			deleteRemovedMentions(sdkContext, source);
		}

		//Save the mentions of the source message with the saved message
		MessageModel message = access.updateMentions(sdkContext.getUserId(), savedMessage, source);

		//Record the draft id on the conversation, or clear it once the message is final
		Long localId = message.getLocalId();
		updateConversationMessageDraftId(
				sdkContext,
				conversationId,
				isFinal ? -1 : localId);

		return message;
	}

	private static void prepareMessageForSend(
			SdkContext sdkContext,
			Long conversationId,
			MessageModel source)
	{
		//Assign the conversation to the source data
		ConversationModel conversation = EldeNorOrm.conversationModelAccess().get(
				sdkContext.getUserId(),
				conversationId);
		source.setConversation(conversation);

		//Establish trimmed but literal content string
		String text = source.getPlainContent();
		String content = text == null ? "" : text;
		String trimmed = content.trim();

		//Assign trimmed text to source
		source.setPlainContent(trimmed);

		//Assess mentions and adjust offset indices
		source.setMentions(getProperMentions(trimmed, content, source.getMentions()));

		//Save model with most recent sent timestamp
		source.setSentAt(new Date());
		// A final message gets the same created and sent timestamp.
		source.setCreatedAt(source.getSentAt());
	}

	private static List<ApiMessageMention> getProperMentions(
			String trimmed,
			String content,
			List<ApiMessageMention> mentions)
	{
		//Get first char in trimmed message - assume that if this is matched anywhere
		// in the content, it is the first char of the trimmed text
		List<ApiMessageMention> properMentions = null;
		// Returns null for blank text or no mentions, so a final message that becomes empty after
		// trimming keeps no mentions.
		if (trimmed == null || trimmed.length() <= 0 || mentions == null || mentions.isEmpty())
		{
			//Nothing to do
			return properMentions;
		}

		//Find first occurrence of first char in trimmed message
		int lpad = content.indexOf(trimmed.substring(0, 1));

		//Ensure list is defined
		properMentions = new ArrayList<>();

		//Make copy of mention data, adjusting offset on the copy, and add to list
		for (ApiMessageMention mention : mentions)
		{
			MessageMentionModel model = new MessageMentionModel();
			model.setRef(mention.getRef());
			model.setStart(mention.getStart() - lpad);
			model.setLength(mention.getLength());
			model.setUser(mention.getUser());
			model.setCallout(mention.getCallout());
			properMentions.add(model);
		}

		//Return the final array
		return properMentions;
	}

	private static void deleteRemovedMentions(
			SdkContext sdkContext,
			MessageModel messageModel)
	{
		Long messageId = messageModel.getLocalId();
		if (messageId == null)
		{
			//Nothing to do
			return;
		}

		//Retrieve all mentions from the local database
		String userId = sdkContext.getUserId();
		MessageMentionModel$$OrmAccessor mentionAccess = EldeNorOrm.messageMentionModelAccess();
		List<MessageMentionModel> dbMentions = mentionAccess.getByMessageId(
				userId,
				messageId,
				false);

		//Determine set of refs in the database that are no longer in the model
		Set<String> removedRefs = new HashSet<>();
		if (dbMentions != null)
		{
			for (MessageMentionModel mention : dbMentions)
			{
				if (mention.getRef() != null)
				{
					removedRefs.add(mention.getRef());
				}
			}
		}
		if (messageModel.getMentions() != null)
		{
			for (ApiMessageMention mention : messageModel.getMentions())
			{
				if (mention.getRef() != null)
				{
					removedRefs.remove(mention.getRef());
				}
			}
		}

		//Remove the refs that now no longer exist in the model
		for (String ref : removedRefs)
		{
			long id = mentionAccess.localIdFromRef(ref);
			mentionAccess.delete(userId, id);
		}
	}

	public static MessageModel loadDraftMessage(
			SdkContext sdkContext,
			Long draftMessageId)
	{
		//Performance test
		long t1 = System.currentTimeMillis();

		//Validate args
		if (sdkContext == null)
		{
			return null;
		}
		// -1 is the value saveDraft stores on a conversation once its draft has been finalised.
		if (draftMessageId == null || draftMessageId == -1)
		{
			return null;
		}

		//Retrieve the draft message if it exists in the DB
		MessageModel$$OrmAccessor access = EldeNorOrm.messageModelAccess();
		MessageModel message = access.get(sdkContext.getUserId(), draftMessageId, false, false);
		if (message == null)
		{
			return null;
		}

		//Load nested data for the message
		access.loadNested(sdkContext.getUserId(), message, false);

		long t2 = System.currentTimeMillis();
		return message;
	}

	public static List<MessageAttachmentModel> loadDraftAttachments(
			SdkContext sdkContext,
			Long draftMessageId)
	{
		//Validate args
		List<MessageAttachmentModel> attachments = new ArrayList<>();
		if (sdkContext == null || draftMessageId == null)
		{
			return attachments;
		}

		//Retrieve all attachments associated with the draft message id
		attachments = EldeNorOrm.messageAttachmentModelAccess()
				.getByMessageId(sdkContext.getUserId(), draftMessageId, false);
		return attachments;
	}

	public static int updateConversationMessageDraftId(
			SdkContext sdkContext,
			Long conversationId,
			long messageId)
	{
		//Validate args
		if (sdkContext == null
				|| conversationId == null
				|| conversationId == -1)
		{
			return 0;
		}

		//Set new message id on conversation
		ConversationModel$$OrmAccessor conversationAccess = EldeNorOrm.conversationModelAccess();
		ConversationModel conversation = conversationAccess.get(
				sdkContext.getUserId(),
				conversationId);
		conversation.setDraftMessageId(messageId);

		//Now write to the DB
		return conversationAccess.update(sdkContext.getUserId(), conversation, false);
	}

	private static List<ApiEntityLink<ApiUser>> resolveUsers(
			String userId,
			List<ConversationMemberModel> members)
	{
		//Resolve users to the list of database-ids that represent them
		Map<Long, List<ApiEntityLink<ApiUser>>> to = getConversationMemberAccess().userLinksByLocalId(
				userId,
				members);

		//Return the resolved list of links
		return getUserAccess().resolveLinks(userId, to);
	}

	private static List<ApiMessageRecipient> generateRecipients(
			SdkContext sdkContext,
			List<ApiEntityLink<ApiUser>> userLinks)
	{
		//Add each user's unique identifier to the list of recipients - do not allow messages to
		// self for now, and exclude from result set if the current user
		List<ApiMessageRecipient> recipients = new ArrayList<>();
		for (ApiEntityLink<ApiUser> link : userLinks)
		{
			//Retrieve the local id of the user associated with this link and do checks
			Long localId = getUserAccess().localId(sdkContext.getUserId(), link);
			if (localId == null)
			{
				//Do nothing -- we have an unresolved link...
				continue;
			}
			// The sender is left out of recipients, but generateCipherKeys still includes the
			// sender's own keys, so the sender can decrypt the sent message.
			if (localId.equals(sdkContext.getSelfUserId()))
			{
				//Do not allow messages to self, e.g., do nothing...
				continue;
			}

			//Recipient is good to go, generate a stub recipient
			ApiMessageRecipient recipient = new ApiMessageRecipient();
			recipient.setUser(link);
			recipients.add(recipient);
		}

		//Return the list of recipients, or null
		return recipients.isEmpty() ? null : recipients;
	}

	private static List<ApiKey> generateCipherKeys(
			String userId,
			List<ApiEntityLink<ApiUser>> userLinks)
	{
		//Generate ids of the subjects that will be retrieving cipher keys,
		//e.g., users and auditors for each user...
		Set<Long> users = new HashSet<>();
		Set<Long> auditors = new HashSet<>();
		for (ApiEntityLink<ApiUser> link : userLinks)
		{
			Long userLocalId = getUserAccess().localId(userId, link);
			if (userLocalId == null)
			{
				continue;
			}
			users.add(userLocalId);
		}

		//Retrieve auditors for the users in this message
		List<AuditorModel> auditorMods = EldeNorOrm.auditorModelAccess().getByAuditeeUserIds(
				userId,
				users,
				false);
		if (!CollectionUtils.isEmpty(auditorMods))
		{
			//For each auditor relationship, confirm the auditor is associated with an id
			// (if not, something is wrong)
			for (ApiAuditor auditor : auditorMods)
			{
				Long auditorLocalId = getUserAccess().localId(userId, auditor.getAuditor());
				if (auditorLocalId == null)
				{
					//Something is amiss
					throw new IllegalStateException(
							"Failed to look up auditor record in local database");
				}

				//Add auditor id to the auditor set
				auditors.add(auditorLocalId);
			}
		}

		//Generate a group of cipher keys from the users and their auditors...
		Map<Long, ApiKey> cipherKeys = new HashMap<>();

		// The map is keyed by key local id, so a key found both as a user's and as an auditor's
		// appears only once. The auditor pass runs second and overwrites the first entry.
		appendCipherKeys(userId, cipherKeys, users, true);
		appendCipherKeys(userId, cipherKeys, auditors, false);

		//Return null if there are no keys, or the cipher keys grouped by their local database ids
		return cipherKeys.isEmpty() ? null : new ArrayList<>(cipherKeys.values());
	}

	private static void appendCipherKeys(
			String userId,
			Map<Long, ApiKey> cipherKeys,
			Set<Long> subjects,
			boolean muteMuzzled)
	{
		//Validate args
		ArgUtils.notNull(cipherKeys, "cipherKeys");
		if (CollectionUtils.isEmpty(subjects))
		{
			//Nothing to do
			return;
		}

		//Retrieve the unrevoked keys for the subjects
		for (ApiKey key : getKeyAccess().getUnrevokedByOwnerIds(
				userId,
				subjects,
				muteMuzzled,
				!muteMuzzled,
				false))
		{
			if (key == null)
			{
				//Nothing to do
				continue;
			}

			//Retrieve the database-assigned local id for the key
			Long keyLocalId = getKeyAccess().localId(userId, key);
			if (keyLocalId == null)
			{
				Log.w(TAG, "Unable to find local id for key");
			}
			else
			{
				cipherKeys.put(keyLocalId, key);
			}
		}
	}

	private static List<ApiMessageCipher> generateCiphers(
			SecretKey payload,
			List<ApiKey> recipients)
	{
		//Validate arguments
		ArgUtils.notNull(payload, "symmetricKey");

		//Nothing to generate without keys
		if (recipients == null || recipients.isEmpty())
		{
			return null;
		}
		List<ApiMessageCipher> ciphers = new ArrayList<>();

		//For each recipient, generate the symmetric key ciphertext for the request
		for (ApiKey recipient : recipients)
		{
			//Verify key is defined
			if (recipient == null)
			{
				Log.w(TAG, "Null cipherKey encountered");
				continue;
			}

			//Generate cipher
			String algorithm = "1.2.840.113549.1.1.7";
			ApiMessageCipher cipher = generateCipher(payload, recipient, algorithm);
			if (cipher == null)
			{
				continue;
			}
			ciphers.add(cipher);
		}

		//Return null if there are no items, or the generated list of ciphers
		return ciphers.isEmpty() ? null : ciphers;
	}

	private static ApiMessageCipher generateCipher(
			SecretKey plainKey,
			ApiKey recipient,
			String algorithm)
	{
		//Extract public key from the binary blob that represents the recipient's key material
		PublicKey publicKey = KeyOperations.extractPubKey(recipient);
		if (publicKey == null)
		{
			Log.w(TAG, "Failed to extract recipient's public key");
			return null;
		}

		//Encrypt the symmetric key with the public key
		String content = CryptoSupport.encodeCipherContent(plainKey, publicKey, algorithm);

		//Link the cipher to the recipient's key
		Links.ApiKeyLink link = new Links.ApiKeyLink();
		link.setId(recipient.getId());

		//Generate cipher
		ApiMessageCipher cipher = new ApiMessageCipher();
		cipher.setKey(link);
		cipher.setContent(content);
		cipher.setAlgorithm(algorithm);

		return cipher;
	}

	public static SecretKey getSecretKeyFromMessage(MessageModel message)
	{
		//Validate message
		if (message == null || StringUtils.isBlank(message.getPlainCipher()))
		{
			return null;
		}

		//Make the secret key spec from the bytes
		byte[] keyBytes = Base64.decode(message.getPlainCipher(), Base64.NO_WRAP);
		// The decoded key bytes are used directly as an AES key.
		return new SecretKeySpec(keyBytes, "AES");
	}

	public static SecretKey getSymmetricKey(
			SdkContext sdkContext,
			MessageModel message,
			Map<Long, PrivateKey> privateKeys)
	{

		// A message that still holds its plain key, such as the sender's own draft, needs no
		// cipher decryption.
		if (!StringUtils.isBlank(message.getPlainCipher()))
		{
			byte[] keyBytes = Base64.decode(message.getPlainCipher(), Base64.NO_WRAP);
			return new SecretKeySpec(keyBytes, "AES");
		}

		String userId = sdkContext.getUserId();

		//If there is an unlocked key provided by the caller in a mapping, pass it. Call should
		// prevent attempting to unlock keys or this method will be slow if the key does not exist

		//Retrieve ciphers associated with this message
		List<MessageCipherModel> ciphersForUser = EldeNorOrm.messageCipherModelAccess()
				.getByMessage(userId, message, false);
		if (CollectionUtils.isEmpty(ciphersForUser))
		{
			return null;
		}

		//Try each from the supplied list, if any
		SecretKey key = getSecretKeyFromProvidedPrivateKeys(userId, ciphersForUser, privateKeys);
		if (key != null)
		{
			//Return loaded secret key
			return key;
		}

		//For the current user's ciphers, attempt to load the private keys from the credential store
		// and use the first ones you find that actually exist.
		SecretKey symmetricKey;
		// This is the fallback. The first cipher whose private key loads and decrypts wins, and a
		// failed decrypt moves on to the next cipher.
		for (ApiMessageCipher cipher : ciphersForUser)
		{
			//Load private key for cipher from credentialStore
			PrivateKey privateKey = KeyOperations.loadPrivateKeyForCipher(userId, cipher);
			if (privateKey == null)
			{
				continue;
			}

			//Decrypt the content of the cipher to the plain-text key
			symmetricKey = CryptoSupport.decodeCipherContent(cipher.getContent(), privateKey,
					cipher.getAlgorithm());

			//Return the decrypted key if the decryption was successful
			if (symmetricKey != null)
			{
				Log.d(TAG, "Loaded secret key from credentialStore");
				return symmetricKey;
			}
			Log.w(TAG, "Failed to get symmetric key - unable to decode key content");
		}

		Log.w(TAG, "Failed to get symmetric key - no ciphers with valid private keys found");
		return null;
	}

	private static SecretKey getSecretKeyFromProvidedPrivateKeys(
			String userId,
			List<MessageCipherModel> ciphersForUser,
			Map<Long, PrivateKey> privateKeys)
	{
		//Check args
		if (privateKeys == null || privateKeys.size() == 0)
		{
			return null;
		}

		//Try each loaded key on the cipher available
		for (ApiMessageCipher cipher : ciphersForUser)
		{
			//Validate the cipher content data
			if (StringUtils.isBlank(cipher.getContent()))
			{
				continue;
			}

			//Retrieve the id of the base decryption key for the cipher
			Long keyLocalId = EldeNorOrm.keyModelAccess().localId(userId, cipher.getKey());
			if (keyLocalId == null)
			{
				continue;
			}

			//Check if caller has supplied the corresponding loaded key material for the cipher
			PrivateKey privateKey = privateKeys.get(keyLocalId);
			if (privateKey != null)
			{
				SecretKey secretKey = CryptoSupport.decodeCipherContent(
						cipher.getContent(),
						privateKey,
						cipher.getAlgorithm());
				if (secretKey != null)
				{
					return secretKey;
				}
			}
		}

		//Return null if no successful keys were provided to this method
		return null;
	}

	//region Backend Preprocessing Methods
	private static void validate(
			SdkContext sdkContext,
			MessageModel message)
	{
		//Validate the context
		ArgUtils.notNull(sdkContext, "sdkContext");

		//Ensure message is valid before continuing (needs to actually have a message)
		if (StringUtils.isBlank(message.getPlainContent()) && message.getAttachmentCount() == 0)
		{
			throw new IllegalArgumentException("Refusing to generate message with no content or attachments");
		}

		//Ensure current user is a valid member of the conversation
		String userId = sdkContext.getUserId();
		// The message must already have a conversation with a ref set.
		long conversationId = EldeNorOrm.conversationModelAccess().localIdFromRef(
				message.getConversation().getRef());
		boolean activeMember = getConversationMemberAccess().isUserAnActiveMember(
				userId,
				conversationId,
				sdkContext.getSelfUserId());
		// Leaving the conversation blocks further sends even when the local conversation record
		// still exists.
		if (!activeMember)
		{
			throw new IllegalArgumentException("You can no longer send messages to this conversation");
		}
	}

	private static void validateAttachment(AttachmentSource attachmentSource)
	{
		if (attachmentSource == null)
		{
			throw new IllegalArgumentException("One or more attachments do not exist");
		}

		if (!attachmentSource.isValid())
		{
			throw new IllegalArgumentException("Invalid attachment\n\n"
					+ attachmentSource.getValidationError());
		}
	}
	//endregion

	//region Attachment Methods
	public static MessageAttachmentModel createAttachment(
			SdkContext sdkContext,
			MessageModel message,
			AttachmentSource attachmentSource)
	{
		//First, make sure the attachment is valid
		validateAttachment(attachmentSource);

		// The object is created as the model type but used through the API type until the access
		// layer builds the stored record.
		ApiMessageAttachment attachment = new MessageAttachmentModel();

		//Link the attachment to its message and set its content type
		String contentType = attachmentSource.getContentType();
		attachment.setMessage(getMessageAccess().getLink(message));
		attachment.setContentType(contentType);

		//Generate stub attachment model to respond to the user quickly and to provide
		// local/remote linking
		MessageAttachmentModel attachmentModel = getMessageAttachmentAccess().create(
				sdkContext.getUserId(),
				(MessageAttachmentModel) attachment,
				false,
				false);
		// A null record is returned to the caller after a warning; nothing is thrown.
		if (attachmentModel == null)
		{
			Log.w(TAG, "Failed to generate attachment record on new message creation");
		}

		return attachmentModel;
	}

	public static MessageAttachmentModel saveAttachmentContent(
			SdkContext sdkContext,
			MessageModel message,
			MessageAttachmentModel attachment,
			AttachmentSource attachmentSource)
	{
		//Verify source data
		if (attachment == null
				|| attachmentSource == null
				|| StringUtils.isBlank(attachment.getContentType()))
		{
			Log.w(TAG, "Unable to save unidentified attachment");
			return null;
		}

		try
		{
			//Get base content and secret key
			byte[] contentBytes = attachmentSource.getRawBytes();
			// The attachment is encrypted with the message's plain key, so the message must still
			// hold its plain cipher.
			SecretKey secretKey = getSecretKeyFromMessage(message);

			//Encrypt Content binary bytes
			byte[] iv = CryptoSupport.getRandomIv(CryptoSupport.SYMMETRIC_BLOCK_SIZE);
			String ivString = Base64.encodeToString(iv, Base64.NO_WRAP);
			byte[] encryptedBytes = CryptoSupport.encryptBytes(
					secretKey,
					contentBytes,
					iv);

			//Copy data into a processing instance and save to file system
			MessageAttachmentModel processingAttachment = new MessageAttachmentModel();
			// Only the ref is copied, so the save that follows replaces the stored record by
			// identity with the processed fields.
			processingAttachment.setRef(attachment.getRef());

			//Set encoded IV
			processingAttachment.setIv(ivString);

			//Create ByteArrayResource from encrypted Bytes
			processingAttachment.setContent(new ByteArrayResource(encryptedBytes));

			//Provide the thumbnail bytes for storage
			processingAttachment.setThumbnailBytes(attachmentSource.getThumbnailBytes());

			//Delegate save of data to files on filestore
			AttachmentOperations.SavedFileInfo savedFileInfo = AttachmentOperations.saveContent(
					sdkContext,
					processingAttachment);
			// When the file save fails, no database record is updated, so the attachment stays as
			// a stub.
			if (savedFileInfo == null)
			{
				Log.w(TAG, "Failed to save content to local file for attachment: "
						+ attachment.getRef());
				return null;
			}

			//Generate a filename if needed to display an icon
			String description = attachmentSource.getDescription();
			// The description is passed as the remote file name, so its extension is used only
			// when the content type maps to none.
			String fileName = generatePlaceholderFileName(
					savedFileInfo.getFileName(),
					description,
					attachment.getContentType());

			//Generate encrypted version of file name and associate IV
			if (!StringUtils.isBlank(description))
			{
				// The file name gets its own IV so the same key is never used with the same IV for
				// both content and name.
				byte[] anotherIv = CryptoSupport.getRandomIv(CryptoSupport.SYMMETRIC_BLOCK_SIZE);
				String anotherIvString = Base64.encodeToString(anotherIv, Base64.NO_WRAP);
				byte[] encryptedText = CryptoSupport.encryptBytes(
						secretKey, description.getBytes(), anotherIv);
				String encryptedDescription = Base64.encodeToString(encryptedText, Base64.NO_WRAP);
				processingAttachment.setFileNamePlain(description);
				processingAttachment.setFileNameIv(anotherIvString);
				processingAttachment.setFileNameContent(encryptedDescription);
			}

			//Copy new local filename, file length, and placeholder file name to record
			processingAttachment.setFileSize(savedFileInfo.getFileSize());
			processingAttachment.setLocalFileName(savedFileInfo.getFileName());
			processingAttachment.setFileName(fileName);

			//Lastly, save the updated instance of the attachment record to the local database
			attachment = getMessageAttachmentAccess().save(
					sdkContext.getUserId(),
					processingAttachment,
					true,
					false,
					false);
			// The record is returned as re-saved, not the stub passed in.
			return attachment;
		}
		catch (OutOfMemoryError error)
		{
			Log.e(TAG, "Ran out of memory while processing attachments", error);
			return null;
		}
	}

	private static String generatePlaceholderFileName(
			String localFileName,
			String remoteFileName,
			String contentType)
	{
		//First, try to use the file extension
		String ext = AttachmentSupport.getExtension(contentType);
		if (ext != null)
		{
			return ext;
		}

		//If that fails, try to use remote file name
		if (!StringUtils.isBlank(remoteFileName))
		{
			int i = remoteFileName.lastIndexOf(".");
			if (i != -1)
			{
				String e = remoteFileName.substring(i);
				// A suffix of 2 to 5 characters including the dot is kept. For example,
				// "report.pdf" gives ".pdf" (4 characters) and is accepted, while "x.backup1"
				// gives 8 characters and is rejected.
				if (e.length() >= 2 && e.length() <= 5)
				{
					return localFileName + e;
				}
			}

		}

		//Otherwise, resort to picking jpg for image types and atx for everything else
		return localFileName + (AttachmentSupport.isImage(contentType) ? ".jpg" : ".atx");
	}
	//endregion
}
