/*
 * Exchanges sync requests with the server and writes the returned change sets into the local ORM
 * store. Every request goes through doSync, which serializes calls on a shared mutex and retries
 * once after refreshing the connection when unauthorized. It turns timeouts and deprecated-client
 * errors into their own exceptions. Received change sets are saved by save(userId, changeSet),
 * which first moves messages and the records they depend on into a separate priority change set,
 * then saves that set before the remainder. Each per-category save converts API objects with
 * fromParent and persists them. The user and message saves return WorkQueue entries for follow-up
 * jobs such as avatar transfer, decryption, file transfer and read notification.
 */
package co.eldenor.android.sdk.operation;

import android.content.Intent;
import android.util.Log;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.api.ConversationAccess;
import co.eldenor.android.sdk.dao.api.MessageAccess;
import co.eldenor.android.sdk.event.NewUnreadMessages;
import co.eldenor.android.sdk.exception.SyncTimeoutException;
import co.eldenor.android.sdk.helper.ActiveCallHelper;
import co.eldenor.android.sdk.helper.ConferenceHelper;
import co.eldenor.android.sdk.locks.ClientSyncedAtMutex;
import co.eldenor.android.sdk.model.api.AuditorModel;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ConversationGroupModel;
import co.eldenor.android.sdk.model.api.ConversationMemberModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.android.sdk.model.api.GroupMemberModel;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.model.api.InviteModel;
import co.eldenor.android.sdk.model.api.ManagementActionModel;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageCipherModel;
import co.eldenor.android.sdk.model.api.MessageMentionModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.MessageRecipientModel;
import co.eldenor.android.sdk.model.api.OrgEnrollmentModel;
import co.eldenor.android.sdk.model.api.OrganizationModel;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.prefs.SdkClientPrefHelper;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.sync_handler.ConferenceCallSyncHandler;
import co.eldenor.android.sdk.sync_handler.ConferenceCallerSyncHandler;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.CryptoWorker;
import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.android.sdk.worker.WorkQueue;
import co.eldenor.android.sdk.worker.WorkerFactory;
import co.eldenor.client.api.ApiAuditor;
import co.eldenor.client.api.ApiAvatar;
import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiConversation;
import co.eldenor.client.api.ApiConversationGroup;
import co.eldenor.client.api.ApiConversationMember;
import co.eldenor.client.api.ApiDevice;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiGroup;
import co.eldenor.client.api.ApiGroupMember;
import co.eldenor.client.api.ApiKey;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiMessageAttachment;
import co.eldenor.client.api.ApiMessageCipher;
import co.eldenor.client.api.ApiMessageMention;
import co.eldenor.client.api.ApiMessageRecipient;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiSyncRequest;
import co.eldenor.client.api.ApiSyncResponse;
import co.eldenor.client.api.ApiTag;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.exception.DeprecatedClientVersionException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.social.NotAuthorizedException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Holds only static helpers; getSyncOperations, used by doSync to obtain the client sync API for a
 * connection, comes from BaseOperations.
 */
public class SyncOperations extends BaseOperations {

	/**
	 * Log tag shared by every log line this class writes.
	 */
	private static final String TAG = SyncOperations.class.getSimpleName();

	/**
	 * Builds a full sync covering everything since the self user's account was created. The since
	 * parameter is that creation time in ISO format, embedding is set to none and the caller's
	 * includes string is passed through unchanged. The self user must already be stored locally,
	 * because its model is read and cast to ApiUser to get the creation time.
	 */
	public static ApiSyncResponse getFullSyncResponse(SdkContext context, String includes) {
		UserModel user = EldeNorOrm.userModelAccess().get(context.getUserId(), context.getSelfUserId());
		String since = StringUtils.formatDateIso(((ApiUser)user).getCreatedAt());
		Map<String, String> params = new HashMap<>();
		params.put("embedding", "none");
		params.put("since", since);
		params.put("includes", includes);
		// An empty request carries no change sets, so this call only pulls data.
		return doSync(context, new ApiSyncRequest(), params);
	}

	/**
	 * Pushes one change set to the server through the sync endpoint and returns the first entry of
	 * the response results. A missing or empty result list is treated as failure and raised as a
	 * RuntimeException.
	 */
	public static ApiSyncChangeSet postViaSync(SdkContext context, ApiSyncChangeSet changeSet) {
		ApiSyncRequest request = new ApiSyncRequest();
		request.setChangeSets(Collections.singletonList(changeSet));
		// No query parameters are sent for a push.
		ApiSyncResponse response = doSync(context, request, null);
		if (CollectionUtils.isEmpty(response.getResults())) {
			throw new RuntimeException("Failed to sync changes");
		}
		return response.getResults().get(0);
	}

	/**
	 * Performs one sync round trip and returns only a non-null response.
	 * DeprecatedClientVersionException and SyncTimeoutException reach the caller. Every other
	 * failure ends in the generic RuntimeException at the bottom, including a null response or a
	 * second NotAuthorizedException after the refresh.
	 */
	private static ApiSyncResponse doSync(SdkContext context, ApiSyncRequest request, Map<String, String> params) {
		// The offline check runs before the stats tag is changed, so this early failure needs no
		// cleanup.
		if (!NetworkUtils.isOnline(EldeNorOrm.context())) {
			throw new RuntimeException("Network is unavailable");
		}

		// Tags this thread's network traffic for the duration of the call. The previous tag
		// returned here is restored in the finally block on every exit path.
		final int priorTag = NetworkUtils.getAndSetThreadStatsTag(10002);
		try {
			// Holding ClientSyncedAtMutex.INSTANCE serializes this request with every other block
			// that synchronizes on the same instance, so two doSync calls never overlap in this
			// process.
			synchronized (ClientSyncedAtMutex.INSTANCE) {
				try {
					co.eldenor.client.api.SyncOperations ops = getSyncOperations(context.getConnection());
					ApiSyncResponse response;
					try {
						response = ops.sync(context.getDeviceId(), null, request, params);
					} catch (NotAuthorizedException e) {
						Log.v(TAG, "Not authorized exception encountered, refreshing and trying sync again...");
						context.getConnection().refresh();
						response = ops.sync(context.getDeviceId(), null, request, params);
					}
					// A null response skips this return and ends at the final RuntimeException.
					if (response != null) {
						return response;
					}
				} catch (Exception e) {
					Log.w(TAG, "Failed to perform sync", e);

					// Deprecated-client errors are rethrown as a new instance carrying the
					// original message, so the outer catch can pass them on.
					if (e instanceof DeprecatedClientVersionException) {
						throw new DeprecatedClientVersionException(e.getMessage());
					} else if (e instanceof ResourceAccessException) {
						// Only a socket timeout at the root of a ResourceAccessException becomes
						// SyncTimeoutException. Other access errors, like all other exceptions
						// here, are logged and swallowed.
						Throwable cause = ((ResourceAccessException) e).getRootCause();
						if (cause instanceof SocketTimeoutException) {
							throw new SyncTimeoutException(cause);
						}
					}
				}
			}
		} catch (Exception e) {
			// This outer catch rethrows only the two typed exceptions produced above. Anything
			// else is logged and replaced by the RuntimeException after the block.
			Log.e(TAG, "Exception caught during sync", e);
			if (e instanceof DeprecatedClientVersionException) {
				throw (DeprecatedClientVersionException) e;
			} else if (e instanceof SyncTimeoutException) {
				throw (SyncTimeoutException) e;
			}
		} finally {
			NetworkUtils.getAndSetThreadStatsTag(priorTag);
		}

		throw new RuntimeException("Failed to perform sync, response was null.");
	}

	/**
	 * Null-safe id of a link, used wherever a reference may be absent.
	 */
	private static String getId(ApiEntityLink<?> link) {
		return link == null ? null : link.getId();
	}

	/**
	 * Adds a linked id only when both the link and its id are non-null, so none of the id sets
	 * built below ever hold null.
	 */
	private static void add(Set<String> set, ApiEntityLink<?> link) {
		if (getId(link) != null) {
			set.add(link.getId());
		}
	}

	/**
	 * Moves the messages in changeSet, and the records needed to show them, into priorityChanges,
	 * removing them from changeSet in place; the source lists must therefore be mutable. Id sets
	 * filled by earlier blocks decide what later blocks move, so block order matters.
	 * Conversations use ids taken from messages, groups use ids from conversation groups, keys use
	 * cipher key ids, and devices use ids gathered from keys. When changeSet has no messages,
	 * nothing moves, not even the profile.
	 */
	private static void movePriorityChanges(String selfUserId, ApiSyncChangeSet changeSet, ApiSyncChangeSet priorityChanges) {
		@SuppressWarnings("unused")
		ApiSyncChangeSet remainingChanges = new ApiSyncChangeSet();
		if (changeSet.getMessages() == null) {
			// no messages
			return;
		}

		Set<String> conversationIds = new HashSet<>();
		Set<String> messageIds = new HashSet<>();
		Set<String> cipherKeyIds = new HashSet<>();
		Set<String> deviceIds = new HashSet<>();
		Set<String> groupIds = new HashSet<>();
		Set<String> userIds = new HashSet<>();
		// The self user always counts as relevant, so its auditors, owned keys, contact entries
		// and user record move even when no message references it.
		if (selfUserId != null) {
			userIds.add(selfUserId);
		}
		// The profile goes with the priority set and is cleared from changeSet, so the remaining
		// set no longer carries it.
		if (changeSet.getProfile() != null) {
			priorityChanges.setProfile(changeSet.getProfile());
			changeSet.setProfile(null);
		}
		for (ApiMessage apiMessage : changeSet.getMessages()) {
			if (apiMessage != null) {
				add(messageIds, apiMessage);
				add(userIds, apiMessage.getFromUser());
				add(conversationIds, apiMessage.getConversation());
			}
		}

		// The whole list is handed over, null entries included, before changeSet's reference is
		// cleared.
		priorityChanges.setMessages(changeSet.getMessages());
		changeSet.setMessages(null);

		// Each dependent block below installs a new list in priorityChanges whenever the source
		// list is non-null. The priority set therefore gets an empty list rather than null when
		// nothing matches.
		if (changeSet.getMessageRecipients() != null) {
			List<ApiMessageRecipient> prioritizedMessageRecipients = new ArrayList<>();
			priorityChanges.setMessageRecipients(prioritizedMessageRecipients);
			for (Iterator<ApiMessageRecipient> iterator = changeSet.getMessageRecipients().iterator(); iterator.hasNext(); ) {
				ApiMessageRecipient recipient = iterator.next();
				String messageId = getId(recipient.getMessage());
				if (messageId != null && messageIds.contains(messageId)) {
					prioritizedMessageRecipients.add(recipient);
					// Recipients add their users so that those users' auditors, keys, contacts and
					// records move in later blocks.
					add(userIds, recipient.getUser());
					iterator.remove();
				}
			}
		}
		if (changeSet.getMessageCiphers() != null) {
			List<ApiMessageCipher> prioritizedMessageCipher = new ArrayList<>();
			priorityChanges.setMessageCiphers(prioritizedMessageCipher);
			for (Iterator<ApiMessageCipher> iterator = changeSet.getMessageCiphers().iterator(); iterator.hasNext(); ) {
				ApiMessageCipher cipher = iterator.next();
				String messageId = getId(cipher.getMessage());
				if (messageId != null && messageIds.contains(messageId)) {
					prioritizedMessageCipher.add(cipher);
					// Key ids referenced by moved ciphers let the key block move those keys even
					// when their owner is not otherwise relevant.
					add(cipherKeyIds, cipher.getKey());
					iterator.remove();
				}
			}
		}
		if (changeSet.getMessageAttachments() != null) {
			List<ApiMessageAttachment> prioritizedMessageAttachments = new ArrayList<>();
			priorityChanges.setMessageAttachments(prioritizedMessageAttachments);
			for (Iterator<ApiMessageAttachment> iterator = changeSet.getMessageAttachments().iterator(); iterator.hasNext(); ) {
				ApiMessageAttachment attachment = iterator.next();
				String messageId = getId(attachment.getMessage());
				if (messageId != null && messageIds.contains(messageId)) {
					prioritizedMessageAttachments.add(attachment);
					iterator.remove();
				}
			}
		}
		
		// need all the conversations on the message
		if (changeSet.getConversations() != null) {
			List<ApiConversation> prioritized = new ArrayList<>();
			priorityChanges.setConversations(prioritized);
			for (Iterator<ApiConversation> iterator = changeSet.getConversations().iterator(); iterator.hasNext(); ) {
				ApiConversation conversation = iterator.next();
				String id = getId(conversation);
				if (id != null && conversationIds.contains(id)) {
					prioritized.add(conversation);
					// Conversation owners become relevant users.
					add(userIds, conversation.getOwnerUser());
					iterator.remove();
				}
			}
		}
		if (changeSet.getConversationMembers() != null) {
			List<ApiConversationMember> prioritized = new ArrayList<>();
			priorityChanges.setConversationMembers(prioritized);
			for (Iterator<ApiConversationMember> iterator = changeSet.getConversationMembers().iterator(); iterator.hasNext(); ) {
				ApiConversationMember m = iterator.next();
				String conversationId = getId(m.getConversation());
				if (conversationId != null && conversationIds.contains(conversationId)) {
					prioritized.add(m);
					// Conversation members become relevant users as well.
					add(userIds, m.getUser());
					iterator.remove();
				}
			}
		}
		if (changeSet.getConversationGroups() != null) {
			List<ApiConversationGroup> prioritized = new ArrayList<>();
			priorityChanges.setConversationGroups(prioritized);
			for (Iterator<ApiConversationGroup> iterator = changeSet.getConversationGroups().iterator(); iterator.hasNext(); ) {
				ApiConversationGroup g = iterator.next();
				String conversationId = getId(g.getConversation());
				if (conversationId != null && conversationIds.contains(conversationId)) {
					prioritized.add(g);
					// Group ids gathered here drive the groups and group members blocks below.
					add(groupIds, g.getGroup());
					iterator.remove();
				}
			}
		}
		if (changeSet.getGroups() != null) {
			List<ApiGroup> prioritized = new ArrayList<>();
			priorityChanges.setGroups(prioritized);
			for (Iterator<ApiGroup> iterator = changeSet.getGroups().iterator(); iterator.hasNext(); ) {
				ApiGroup g = iterator.next();
				String id = getId(g);
				if (id != null && groupIds.contains(id)) {
					prioritized.add(g);
					// Group creators join the relevant users.
					add(userIds, g.getCreatedBy());
					iterator.remove();
				}
			}
		}
		if (changeSet.getGroupMembers() != null) {
			List<ApiGroupMember> prioritized = new ArrayList<>();
			priorityChanges.setGroupMembers(prioritized);
			for (Iterator<ApiGroupMember> iterator = changeSet.getGroupMembers().iterator(); iterator.hasNext(); ) {
				ApiGroupMember m = iterator.next();
				String groupId = getId(m.getGroup());
				if (groupId != null && groupIds.contains(groupId)) {
					prioritized.add(m);
					add(userIds, m.getUser());
					iterator.remove();
				}
			}
		}

		// we may change userIds as we go until we find no more users
		if (changeSet.getAuditors() != null) {
			List<ApiAuditor> prioritized = new ArrayList<>();
			priorityChanges.setAuditors(prioritized);
			int count;
			// Each pass moves auditors whose auditee is already relevant and adds their auditor,
			// repeating until a pass moves nothing. For the list [auditee B with auditor C,
			// auditee A with auditor B] and only A known: pass one skips the first entry and moves
			// the second, adding B. Pass two moves the first entry, adding C, and pass three moves
			// nothing and stops. Each pass that continues the loop removes at least one entry, so
			// the loop always ends.
			do {
				count = 0;
				for (Iterator<ApiAuditor> iterator = changeSet.getAuditors().iterator(); iterator.hasNext(); ) {
					ApiAuditor auditor = iterator.next();
					String auditeeId = getId(auditor.getAuditee());
					if (auditeeId != null && userIds.contains(auditeeId)) {
						prioritized.add(auditor);
						add(userIds, auditor.getAuditor());
						iterator.remove();
						count++;
					}
				}
				// repeat in case we have more nested auditors
			} while (count > 0);
		}

		if (changeSet.getKeys() != null) {
			List<ApiKey> prioritized = new ArrayList<>();
			priorityChanges.setKeys(prioritized);
			for (Iterator<ApiKey> iterator = changeSet.getKeys().iterator(); iterator.hasNext(); ) {
				ApiKey key = iterator.next();
				String keyId = getId(key);
				String ownerId = getId(key.getOwner());
				// A key moves if a moved cipher references it or its owner is already relevant.
				// Its owner and device are then recorded, and the device ids feed the devices
				// block at the end.
				if ((keyId != null && cipherKeyIds.contains(keyId)) || (ownerId != null && userIds.contains(ownerId))) {
					prioritized.add(key);
					add(userIds, key.getOwner());
					add(deviceIds, key.getDevice());
					iterator.remove();
				}
			}
		}

		// Contacts and users are filtered after the auditor and key blocks, so users added by
		// those blocks are included.
		if (changeSet.getContacts() != null) {
			List<ApiContact> prioritized = new ArrayList<>();
			priorityChanges.setContacts(prioritized);
			for (Iterator<ApiContact> iterator = changeSet.getContacts().iterator(); iterator.hasNext(); ) {
				ApiContact contact = iterator.next();
				String id = getId(contact.getUser());
				if (id != null && userIds.contains(id)) {
					prioritized.add(contact);
					iterator.remove();
				}
			}
		}

		if (changeSet.getUsers() != null) {
			List<ApiUser> prioritized = new ArrayList<>();
			priorityChanges.setUsers(prioritized);
			for (Iterator<ApiUser> iterator = changeSet.getUsers().iterator(); iterator.hasNext(); ) {
				ApiUser user = iterator.next();
				String id = getId(user);
				if (id != null && userIds.contains(id)) {
					prioritized.add(user);
					iterator.remove();
				}
			}
		}

		if (changeSet.getTags() != null) {
			List<ApiTag> prioritized = new ArrayList<>();
			priorityChanges.setTags(prioritized);
			for (Iterator<ApiTag> iterator = changeSet.getTags().iterator(); iterator.hasNext(); ) {
				ApiTag tag = iterator.next();
				String owner = getId(tag.getOwner());
				String user = getId(tag.getUser());
				String group = getId(tag.getGroup());
				String message = getId(tag.getMessage());
				String conversation = getId(tag.getConversation());
				// A tag moves only when its owner is relevant and at least one of its targets
				// (user, group, conversation or message) is in the matching id set. A tag without
				// an owner always stays.
				if (owner != null
					&& userIds.contains(owner)
					&& ((user != null && userIds.contains(user))
						|| (group != null && groupIds.contains(group))
						|| (conversation != null && conversationIds.contains(conversation))
						|| (message != null && messageIds.contains(message))
					)) {
					prioritized.add(tag);
					iterator.remove();
				}
			}
		}

		if (changeSet.getMessageMentions() != null) {
			List<ApiMessageMention> prioritized = new ArrayList<>();
			priorityChanges.setMessageMentions(prioritized);
			for (Iterator<ApiMessageMention> iterator = changeSet.getMessageMentions().iterator(); iterator.hasNext(); ) {
				ApiMessageMention mention = iterator.next();
				String user = getId(mention.getUser());
				String message = getId(mention.getMessage());
				// A mention moves with its message; the mentioned user must be set but need not be
				// among the relevant users.
				if (user != null && message != null
					&& messageIds.contains(message)) {
					prioritized.add(mention);
					iterator.remove();
				}
			}
		}

		// Devices come last because their ids are collected only by the key block.
		if (changeSet.getDevices() != null) {
			List<ApiDevice> prioritized = new ArrayList<>();
			priorityChanges.setDevices(prioritized);
			for (Iterator<ApiDevice> iterator = changeSet.getDevices().iterator(); iterator.hasNext(); ) {
				ApiDevice device = iterator.next();
				String id = getId(device);
				if (id != null && deviceIds.contains(id)) {
					prioritized.add(device);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Concatenates many change sets into one, category by category, in input order. A profile is
	 * appended as an ordinary user and the merged set's profile is never set here, so
	 * saveUserData's profile path does not run for merged data.
	 */
	public static ApiSyncChangeSet mergeChangeSets(List<ApiSyncChangeSet> changeSets) {
		ApiSyncChangeSet merged = new ApiSyncChangeSet();
		for (ApiSyncChangeSet changeSet : changeSets) {
			if (changeSet.getProfile() != null) {
				List<ApiUser> users = new ArrayList<>();
				users.add(changeSet.getProfile());
				merged.appendUsers(users);
			}
			merged.appendUsers(changeSet.getUsers());
			merged.appendAvatars(changeSet.getAvatars());
			merged.appendAuditors(changeSet.getAuditors());
			merged.appendContacts(changeSet.getContacts());
			merged.appendOrganizations(changeSet.getOrganizations());
			merged.appendOrgEnrollments(changeSet.getOrgEnrollments());
			merged.appendInvites(changeSet.getInvites());
			merged.appendPolicyStatements(changeSet.getPolicyStatements());
			merged.appendManagementActions(changeSet.getManagementActions());
			merged.appendDevices(changeSet.getDevices());
			merged.appendClients(changeSet.getClients());
			merged.appendKeys(changeSet.getKeys());
			merged.appendGroups(changeSet.getGroups());
			merged.appendGroupMembers(changeSet.getGroupMembers());
			merged.appendConversations(changeSet.getConversations());
			merged.appendConversationGroups(changeSet.getConversationGroups());
			merged.appendConversationMembers(changeSet.getConversationMembers());
			merged.appendMessages(changeSet.getMessages());
			merged.appendMessageRecipients(changeSet.getMessageRecipients());
			merged.appendMessageCiphers(changeSet.getMessageCiphers());
			merged.appendMessageAttachments(changeSet.getMessageAttachments());
			merged.appendTags(changeSet.getTags());
			merged.appendMessageMentions(changeSet.getMessageMentions());
			merged.appendConferenceUsers(changeSet.getConferenceUsers());
			merged.appendConferenceCalls(changeSet.getConferenceCalls());
			merged.appendConferenceCallers(changeSet.getConferenceCallers());
		}
		return merged;
	}

	/**
	 * Splits the change set and saves the priority part first, then the rest, both with markAsNew
	 * false, so messages and what they need are stored before the bulk. changeSet itself is
	 * modified by the split and afterwards holds only the non-priority records. The returned queue
	 * combines the follow-up queues of both saves.
	 */
	public static WorkQueue save(String userId, ApiSyncChangeSet changeSet) {
		ApiSyncChangeSet priorityChanges = new ApiSyncChangeSet();
		movePriorityChanges(userId, changeSet, priorityChanges);
		WorkQueue queue = new WorkQueue();
		queue.add(save(userId, priorityChanges, false));
		queue.add(save(userId, changeSet, false));
		return queue;
	}

	/**
	 * Persists one change set in a fixed order: users, organizations, invites, management data,
	 * devices and clients, keys, groups, conversations, messages, mentions, tags, then conference
	 * users, calls and callers. Only the user and message saves yield follow-up work, which is
	 * collected into the returned queue. markAsNew is passed to every save and, in the conference
	 * saves, also decides whether sync handlers or conference work run.
	 */
	public static WorkQueue save(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		WorkQueue queue = new WorkQueue();

		queue.add(saveUserData(userId, changeSet, markAsNew));
		saveOrganizationData(userId, changeSet, markAsNew);
		saveInviteData(userId, changeSet, markAsNew);
		saveManagementData(userId, changeSet, markAsNew);
		saveDeviceData(userId, changeSet, markAsNew);
		saveKeyData(userId, changeSet, markAsNew);
		saveGroupData(userId, changeSet, markAsNew);
		saveConversationData(userId, changeSet, markAsNew);
		queue.add(saveMessageData(userId, changeSet, markAsNew));
		saveMessageMentionsData(userId, changeSet, markAsNew);
		saveTagData(userId, changeSet, markAsNew);
		saveConferenceUsersData(userId, changeSet, markAsNew);
		saveConferenceCallsData(userId, changeSet, markAsNew);
		saveConferenceCallersData(userId, changeSet, markAsNew);

		// Runs after all saves, so the conversation members and conference callers just written
		// can be looked up by their ids.
		updateTracking(userId, changeSet);

		// Only the conference-related part of the change set has its references refreshed and is
		// reported to ConferenceHelper; a null result from the helper skips both steps.
		ApiSyncChangeSet conferenceRelatedChangeSet = ActiveCallHelper.getConferenceRelatedChangeSet(changeSet);

		if (conferenceRelatedChangeSet != null) {
			updateRefs(userId, conferenceRelatedChangeSet);
			ConferenceHelper.getInstance().onConferenceRelatedApiChanged(conferenceRelatedChangeSet);
		}

		return queue;
	}

	/**
	 * Hands ActiveCallHelper the local ids of new conversation members and conference callers; a
	 * null id set skips that kind.
	 */
	private static void updateTracking(String userId, ApiSyncChangeSet changeSet) {
		if (changeSet != null) {
			Set<String> memberIds = ActiveCallHelper.newMemberIds(changeSet.getConversationMembers());

			if (memberIds != null) {
				ActiveCallHelper.addConversationMemberIds(EldeNorOrm.conversationMemberModelAccess().localIds(userId, memberIds, true));
			}

			Set<String> callerIds = ActiveCallHelper.newCallerIds(changeSet.getConferenceCallers());

			if (callerIds != null) {
				ActiveCallHelper.addConferenceCallerIds(EldeNorOrm.conferenceCallerModelAccess().localIds(userId, callerIds, true));
			}
		}
	}

	/**
	 * Refreshes stored references for ten record kinds of the given change set, each through its
	 * own accessor.
	 */
	private static void updateRefs(String userId, ApiSyncChangeSet changeSet) {
		EldeNorOrm.userModelAccess().updateRefs(userId, changeSet.getUsers());
		EldeNorOrm.contactModelAccess().updateRefs(userId, changeSet.getContacts());
		EldeNorOrm.avatarModelAccess().updateRefs(userId, changeSet.getAvatars());
		EldeNorOrm.conferenceUserModelAccess().updateRefs(userId, changeSet.getConferenceUsers());
		EldeNorOrm.conferenceCallModelAccess().updateRefs(userId, changeSet.getConferenceCalls());
		EldeNorOrm.conferenceCallerModelAccess().updateRefs(userId, changeSet.getConferenceCallers());
		EldeNorOrm.conversationModelAccess().updateRefs(userId, changeSet.getConversations());
		EldeNorOrm.conversationMemberModelAccess().updateRefs(userId, changeSet.getConversationMembers());
		EldeNorOrm.clientModelAccess().updateRefs(userId, changeSet.getClients());
		EldeNorOrm.deviceModelAccess().updateRefs(userId, changeSet.getDevices());
	}

	/**
	 * Overload for entities rather than links; Java chooses between the two getId methods by the
	 * argument's static type.
	 */
	private static String getId(ApiEntity entity) {
		return entity == null ? null : entity.getId();
	}

	/**
	 * Saves the profile, users, avatars, auditors and contacts. Returns a queue with the avatar
	 * transfer job when any avatar was saved, otherwise null. User ids referenced by the profile,
	 * avatars, auditors and contacts are gathered first in a LinkedHashSet, which keeps first-seen
	 * order and drops duplicates, so each can get an id-only user record.
	 */
	public static WorkQueue saveUserData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		Set<String> userIds = new LinkedHashSet<>();
		if (changeSet.getProfile() != null) {
			UserModel user = EldeNorOrm.userModelAccess().fromParent(changeSet.getProfile());
			add(userIds, user);
			// The profile is saved on its own, with flag values different from the bulk user save
			// below.
			EldeNorOrm.userModelAccess().save(userId, user, markAsNew, false, true);
			Log.i(TAG, "User profile updated");
		}

		if (changeSet.getAvatars() != null) {
			for (ApiAvatar apiAvatar : changeSet.getAvatars()) {
				if (apiAvatar != null) {
					add(userIds, apiAvatar.getUser());
				}
			}
		}
		if (changeSet.getAuditors() != null) {
			for (ApiAuditor apiAuditor : changeSet.getAuditors()) {
				if (apiAuditor != null) {
					add(userIds, apiAuditor.getAuditee());
					add(userIds, apiAuditor.getAuditor());
				}
			}
		}
		if (changeSet.getContacts() != null) {
			for (ApiContact apiContact : changeSet.getContacts()) {
				if (apiContact != null) {
					add(userIds, apiContact.getUser());
					add(userIds, apiContact.getOwner());
				}
			}
		}

		List<UserModel> users = null;

		// Stubs are created only when the change set carries a users list; referenced ids in a
		// change set without one get no stub. The list then holds every full user model followed
		// by an id-only model for each collected id, including ids of the full models. Example:
		// users [U1] and a contact for U2 owned by U1 collect {U2, U1}, giving saved models [U1,
		// stub U2, stub U1].
		if (changeSet.getUsers() != null) {
			users = EldeNorOrm.userModelAccess().fromParent(changeSet.getUsers());
			for (UserModel models : users) {
				add(userIds, models);
			}

			// add an id-only model for every referenced user
			for (String id : userIds) {
				UserModel user = new UserModel();
				user.setId(id);
				users.add(user);
			}

			int count = EldeNorOrm.userModelAccess().save(userId, users, markAsNew);
			Log.i(TAG, count + " user(s) updated");
		}

		int updatedAvatars = 0;
		if (changeSet.getAvatars() != null) {
			List<AvatarModel> avatars = EldeNorOrm.avatarModelAccess().fromParent(changeSet.getAvatars());
			updatedAvatars = EldeNorOrm.avatarModelAccess().save(userId, avatars, markAsNew);
			Log.i(TAG, updatedAvatars + " avatar(s) updated");
		}
		if (changeSet.getAuditors() != null) {
			List<AuditorModel> auditors = EldeNorOrm.auditorModelAccess().fromParent(changeSet.getAuditors());
			// Auditor models are deduplicated by the accessor before saving, and the count is
			// logged only when positive.
			auditors = EldeNorOrm.auditorModelAccess().dedupe(auditors);
			int count = EldeNorOrm.auditorModelAccess().save(userId, auditors, markAsNew);
			if (count > 0) {
				Log.i(TAG, count + " auditor(s) updated");
			}
		}
		if (changeSet.getContacts() != null) {
			List<ContactModel> contacts = EldeNorOrm.contactModelAccess().fromParent(changeSet.getContacts());

			int count = EldeNorOrm.contactModelAccess().save(userId, contacts, markAsNew);
			Log.i(TAG, count + " contact(s) updated");
		}

		// Any saved avatar schedules the avatar transfer job; otherwise the method returns null
		// and adds no follow-up.
		if (updatedAvatars > 0) {
			WorkQueue q = new WorkQueue();
			q.enqueueJob(JobSchedulerConstants.ID_AVATAR_TRANSFER_SERVICE);
			return q;
		}

		return null;
	}

	/**
	 * Saves organizations and org enrollments independently; either list may be absent.
	 */
	public static void saveOrganizationData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getOrganizations() != null) {
			List<OrganizationModel> orgs = EldeNorOrm.organizationModelAccess().fromParent(changeSet.getOrganizations());
			int count = EldeNorOrm.organizationModelAccess().save(userId, orgs, markAsNew);
			Log.i(TAG, count + " organization(s) updated");
		}
		if (changeSet.getOrgEnrollments() != null) {
			List<OrgEnrollmentModel> orgEnrollments = EldeNorOrm.orgEnrollmentModelAccess().fromParent(changeSet.getOrgEnrollments());
			int count = EldeNorOrm.orgEnrollmentModelAccess().save(userId, orgEnrollments, markAsNew);
			Log.i(TAG, count + " orgEnrollment(s) updated");
		}
	}

	/**
	 * Saves invites when the change set carries any.
	 */
	public static void saveInviteData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getInvites() != null) {
			List<InviteModel> invites = EldeNorOrm.inviteModelAccess().fromParent(changeSet.getInvites());
			int count = EldeNorOrm.inviteModelAccess().save(userId, invites, markAsNew);
			Log.i(TAG, count + " invite(s) updated");
		}
	}

	/**
	 * Saves policy statements and management actions independently.
	 */
	public static void saveManagementData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getPolicyStatements() != null) {
			List<PolicyStatementModel> policyStatements = EldeNorOrm.policyStatementModelAccess().fromParent(changeSet.getPolicyStatements());
			int count = EldeNorOrm.policyStatementModelAccess().save(userId, policyStatements, markAsNew);
			Log.i(TAG, count + " policy statement(s) updated");
		}
		if (changeSet.getManagementActions() != null) {
			List<ManagementActionModel> managementActions = EldeNorOrm.managementActionModelAccess().fromParent(changeSet.getManagementActions());
			int count = EldeNorOrm.managementActionModelAccess().save(userId, managementActions, markAsNew);
			Log.i(TAG, count + " management action(s) updated");
		}
	}

	/**
	 * Saves devices and clients; a missing list skips its part.
	 */
	public static void saveDeviceData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getDevices() != null) {
			List<DeviceModel> devices = EldeNorOrm.deviceModelAccess().fromParent(changeSet.getDevices());
			int count = EldeNorOrm.deviceModelAccess().save(userId, devices, markAsNew);
			Log.i(TAG, count + " device(s) updated");
		}
		if (changeSet.getClients() != null) {
			List<ClientModel> clients = EldeNorOrm.clientModelAccess().fromParent(changeSet.getClients());
			int count = EldeNorOrm.clientModelAccess().save(userId, clients, markAsNew);

			// Client conferencing preferences are refreshed from the same converted client models
			// right after they are saved.
			SdkClientPrefHelper.updateClientConferencingPrefs(userId, clients);
			Log.i(TAG, count + " client(s) updated");
		}
	}

	/**
	 * Keys are deduplicated by the accessor after conversion; both sizes are logged so the effect
	 * of the dedupe shows in the log.
	 */
	public static void saveKeyData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getKeys() != null) {
			List keys = EldeNorOrm.keyModelAccess().fromParent(changeSet.getKeys());
			Log.i(TAG, "Starting " + keys.size() + " key updates");

			keys = EldeNorOrm.keyModelAccess().dedupe(keys);
			Log.v(TAG, "Deduping resulted in " + keys.size() + " key updates");
			int count = EldeNorOrm.keyModelAccess().save(userId, keys, markAsNew);
			Log.i(TAG, count + " key(s) updated");
		}
	}

	public static void saveGroupData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getGroups() != null) {
			List<GroupModel> groups = EldeNorOrm.groupModelAccess().fromParent(changeSet.getGroups());
			int count = EldeNorOrm.groupModelAccess().save(userId, groups, markAsNew);
			Log.i(TAG, count + " group(s) updated");
		}
		if (changeSet.getGroupMembers() != null) {
			List<GroupMemberModel> members = EldeNorOrm.groupMemberModelAccess().fromParent(changeSet.getGroupMembers());
			int count = EldeNorOrm.groupMemberModelAccess().save(userId, members, markAsNew);
			Log.i(TAG, count + " group member(s) updated");
		}
	}

	public static void saveConversationData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getConversations() != null) {
			List<ConversationModel> conversations = EldeNorOrm.conversationModelAccess().fromParent(changeSet.getConversations());
			int count = EldeNorOrm.conversationModelAccess().save(userId, conversations, markAsNew);
			Log.i(TAG, count + " conversation(s) updated");
		}
		if (changeSet.getConversationGroups() != null) {
			List<ConversationGroupModel> conversationGroups = EldeNorOrm.conversationGroupModelAccess().fromParent(changeSet.getConversationGroups());
			int count = EldeNorOrm.conversationGroupModelAccess().save(userId, conversationGroups, markAsNew);
			Log.i(TAG, count + " conversation group(s) updated");
		}
		if (changeSet.getConversationMembers() != null) {
			List<ConversationMemberModel> conversationMembers = EldeNorOrm.conversationMemberModelAccess().fromParent(changeSet.getConversationMembers());
			int count = EldeNorOrm.conversationMemberModelAccess().save(userId, conversationMembers, markAsNew);
			Log.i(TAG, count + " conversation member(s) updated");
		}
	}

	/**
	 * Saves messages, recipients, ciphers, attachments and mentions, then builds follow-up work.
	 * It queues the crypto job when ciphers were saved, the file transfer job when attachments
	 * were saved, and a read notification when a saved recipient is marked read. Returns null when
	 * none of these three counts is positive; unread marking and last-message decryption run only
	 * on the non-null path.
	 */
	public static WorkQueue saveMessageData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		int messageCipherCount = 0;
		int messageAttachmentCount = 0;
		int readCount = 0;
		List<String> messageRecipientIds = new ArrayList<>();
		List<String> messageIds = new ArrayList<>();
		// Ids of messages mentioning this user, computed before the messages are saved so the
		// callout flag can be set on the models within the same save.
		Set<String> calloutMessageIds = getCalloutMessageIds(userId, changeSet.getMessageMentions());
		if (changeSet.getMessages() != null) {
			MessageAccess access = EldeNorOrm.messageModelAccess();
			List<MessageModel> messages = access.fromParent(changeSet.getMessages());
			for (MessageModel model : messages) {
				messageIds.add(model.getId());
				if (calloutMessageIds != null && calloutMessageIds.contains(model.getId())) {
					model.setCallout(Boolean.TRUE);
					// Removing the id leaves only mentioned messages that are absent from this
					// change set, which addCalloutCountToMessages flags later. Example: mentions
					// on M1 and M2 with messages [M1] flag M1 here and M2 afterwards.
					calloutMessageIds.remove(model.getId());
				}
			}
			int count = access.save(userId, messages, markAsNew);
			Log.d(TAG, count + " message(s) updated");
		}
		if (changeSet.getMessageRecipients() != null) {
			List<MessageRecipientModel> messageRecipients = EldeNorOrm.messageRecipientModelAccess().fromParent(changeSet.getMessageRecipients());
			int count = EldeNorOrm.messageRecipientModelAccess().save(userId, messageRecipients, markAsNew);
			for (MessageRecipientModel model : messageRecipients) {
				// Read recipients are counted after the save. Example: two recipients, one with
				// read TRUE, give readCount 1 and a queued read notification.
				if (model != null && model.getRead() == Boolean.TRUE) {
					readCount++;
				}
				messageRecipientIds.add(model.getId());
			}
			Log.d(TAG, count + " message recipient(s) updated");
		}
		if (changeSet.getMessageCiphers() != null) {
			List<MessageCipherModel> messageCiphers = EldeNorOrm.messageCipherModelAccess().fromParent(changeSet.getMessageCiphers());
			messageCipherCount = EldeNorOrm.messageCipherModelAccess().save(userId, messageCiphers, markAsNew);
			Log.i(TAG, messageCipherCount + " message cipher(s) updated");
		}
		if (changeSet.getMessageAttachments() != null) {
			List<MessageAttachmentModel> sdkMessageAttachments = EldeNorOrm.messageAttachmentModelAccess().fromParent(changeSet.getMessageAttachments());
			messageAttachmentCount = EldeNorOrm.messageAttachmentModelAccess().save(userId, sdkMessageAttachments, markAsNew);
			Log.i(TAG, messageAttachmentCount + " message attachment(s) updated");
		}
		if (changeSet.getMessageMentions() != null) {
			List<MessageMentionModel> messageMentions = EldeNorOrm.messageMentionModelAccess().fromParent(changeSet.getMessageMentions());
			int count = EldeNorOrm.messageMentionModelAccess().save(userId, messageMentions, markAsNew);
			Log.i(TAG, count + " message mention(s) updated");
			// Runs only when the change set has a mentions list, which is also the only case in
			// which calloutMessageIds can be non-null.
			addCalloutCountToMessages(userId, calloutMessageIds);
		}
		if (messageCipherCount > 0 || messageAttachmentCount > 0 || readCount > 0) {
			WorkQueue q = new WorkQueue();
			if (messageCipherCount > 0) {
				q.enqueueJob(JobSchedulerConstants.ID_CRYPTO_SERVICE);
			}
			if (messageAttachmentCount > 0) {
				q.enqueueJob(JobSchedulerConstants.ID_FILE_TRANSFER_SERVICE);
			}
			if (readCount > 0) {
				Intent notifyDone = WorkerFactory.createWork(userId, "NOTIFY_MESSAGE_READ");
				notifyDone.putExtra("earliest_message_id", -1L);
				// The read notification is queued as a work item for the notify job id, carrying
				// the intent built above, rather than as a bare job id.
				q.enqueueWork(WorkerFactory.createWorkItem(EldeNorOrm.context(), JobSchedulerConstants.ID_NOTIFY_SERVICE, notifyDone));
			}

			if (!messageRecipientIds.isEmpty()) {
				markMessagesAsUnread(userId, messageRecipientIds);
			}

			if (!messageIds.isEmpty()) {
				// Only ids of messages in this change set are checked for encrypted last messages.
				startConversationLastMessagesIdsDecryption(userId, messageIds);
			}
			return q;
		}
		return null;
	}

	/**
	 * Resolves recipient ids to unread message ids, loads those messages, marks them unread by
	 * local id and reports them when any row changed. Does nothing when the user has no SdkContext
	 * or no message is unread.
	 */
	private static void markMessagesAsUnread(String userId, List<String> messageRecipientIds) {
		if (SdkContext.getInstance(userId) == null) {
			return;
		}

		List<Long> unreadMessageIds = EldeNorOrm.messageRecipientModelAccess().getUnreadMessageIds(userId, messageRecipientIds);

		if (unreadMessageIds.isEmpty()) {
			return;
		}

		MessageAccess messageAccess = EldeNorOrm.messageModelAccess();
		List<MessageModel> messages = messageAccess.getMessagesForUnreadUpdate(userId, unreadMessageIds);
		List<Long> localIds = new ArrayList<>();

		for (MessageModel message : messages) {
			localIds.add(message.getLocalId());
		}

		int updatedCount = messageAccess.markAllMessagesAsUnread(userId, localIds);

		Log.d(TAG, "Marked " + updatedCount + " messages as unread");
		if (updatedCount > 0) {
			postUpdateUnreadResult(userId, messages);
		}
	}

	/**
	 * Groups message local ids by conversation local id and posts a NewUnreadMessages event when
	 * the map has entries. Only messages that isNewMessage accepts against the client's initial
	 * sync marker are listed. When the active user's context belongs to this user, the notify
	 * worker is also created and its doWork is called directly.
	 */
	private static void postUpdateUnreadResult(String userId, List<MessageModel> messages) {
		BaseApiEntityAccess conversationModelAccess = EldeNorOrm.conversationModelAccess();
		BaseApiEntityAccess messageModelAccess = EldeNorOrm.messageModelAccess();
		Map<Long, List<Long>> conversationMessagesMap = new HashMap<>();
		// The marker lookup is skipped for an empty list.
		String syncTag = messages.isEmpty() ? null : getInitialSyncMarker(userId);

		for (MessageModel messageModel : messages) {
			List<Long> messageIds = CollectionUtils.getOrCreateArrayList(conversationMessagesMap,
					conversationModelAccess.localId(userId, messageModel.getConversation()));
			if (isNewMessage(messageModel, syncTag)) {
				messageIds.add(messageModelAccess.localId(userId, messageModel));
			}
		}

		if (conversationMessagesMap.size() > 0) {
			NewUnreadMessages event = new NewUnreadMessages(userId, conversationMessagesMap);
			SdkContext.getEventBus().post(event);
			SdkContext sdkContext = WorkerFactory.getInstance().getActiveUserContext();

			if (sdkContext != null && sdkContext.getUserId().equals(event.getSdkUserId())) {
				Intent notifyMessages = NotifyWorker.generateIntentNotifyNewMessagesIntent(userId, event.getEarliestMessageId());
				WorkerFactory.getInstance().createNotifyWorker(notifyMessages).doWork();
			}
		}
	}

	/**
	 * Asks the conversation accessor for encrypted last-message ids among the given messages and,
	 * when any exist, queues them for priority decryption; the HashSet drops duplicate ids.
	 */
	private static void startConversationLastMessagesIdsDecryption(String userId, List<String> messageIds) {
		SdkContext sdkContext = SdkContext.getInstance(userId);
		ConversationAccess conversationAccess = EldeNorOrm.conversationModelAccess();
		Set<Long> messagesToDecrypt = new HashSet<>(conversationAccess.getEncryptedLastMessageIdsFromConversation(userId, messageIds));

		if (messagesToDecrypt.size() > 0) {
			CryptoWorker.addPriorityMessagesToDecrypt(messagesToDecrypt);
			CryptoWorker.startPriorityDecryption(EldeNorOrm.context(), sdkContext);
		}
	}

	/**
	 * Returns null when the user has no SdkContext or its client record is missing, which makes
	 * isNewMessage treat every message as new.
	 */
	private static String getInitialSyncMarker(String userId) {
		SdkContext sdkContext = SdkContext.getInstance(userId);

		if (sdkContext == null) {
			return null;
		}

		ClientModel clientModel = EldeNorOrm.clientModelAccess().get(userId, sdkContext.getClientId());

		return clientModel != null ? clientModel.getInitialSyncMarker() : null;
	}

	/**
	 * Ids are compared as strings, so the order is lexicographic: with marker m5, id m7 is new and
	 * m3 is not.
	 */
	private static boolean isNewMessage(MessageModel messageModel, String syncMarker) {
		if (syncMarker == null) {
			return true; // without a sync marker every message counts as new
		}

		if (messageModel.getId() == null) {
			return true; // a message without an id counts as new
		}

		return messageModel.getId().compareTo(syncMarker) > 0; // ids after the sync marker are new
	}
	
	/**
	 * Collects ids of messages whose mentions have no destroy value and name this user. Returns
	 * null rather than an empty set when mentions is null or nothing matches, and the set is
	 * allocated only on the first match; callers check for null.
	 */
	private static Set<String> getCalloutMessageIds(String userId, List<ApiMessageMention> mentions) {
		Set<String> calloutMessageIds = null;
		if (mentions == null) {
			return calloutMessageIds;
		} else {
			for (ApiMessageMention m : mentions) {
				if (m.getDestroy() == null) {
					String mentionedUserId = getId(m.getUser());
					if (userId.equals(mentionedUserId)) {
						String messageId = getId(m.getMessage());
						if (messageId != null) {
							if (calloutMessageIds == null) {
								calloutMessageIds = new HashSet<>(1);
							}
							calloutMessageIds.add(messageId);
						}
					}
				}
			}
		}
		return calloutMessageIds;
	}
	
	/**
	 * Saves an id-only message model with the callout flag for each remaining id, one save call
	 * per message, then logs how many were flagged.
	 */
	private static void addCalloutCountToMessages(String userId, Set<String> calloutMessageIds) {
		if (calloutMessageIds != null && !calloutMessageIds.isEmpty()) {
			BaseApiEntityAccess messageModelAccess = EldeNorOrm.messageModelAccess();
			for(String messageId : calloutMessageIds) {
				MessageModel model = new MessageModel();
				model.setId(messageId);
				model.setCallout(Boolean.TRUE);
				messageModelAccess.save(userId, model, true, false, false);
			}
			Log.i(TAG, calloutMessageIds.size() + " message(s) updated");
		}
	}

	public static void saveMessageMentionsData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {

	}

	/**
	 * Saves tags when the change set carries any.
	 */
	public static void saveTagData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getTags() != null) {
			List<TagModel> tags = EldeNorOrm.tagModelAccess().fromParent(changeSet.getTags());
			int count = EldeNorOrm.tagModelAccess().save(userId, tags, markAsNew);
			Log.i(TAG, count + " tag(s) updated");
		}
	}

	/**
	 * Starts conference work with START_USER_SYNC only when markAsNew is true; the two-argument
	 * save never does this because it passes false.
	 */
	public static void saveConferenceUsersData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getConferenceUsers() != null) {
			List<ConferenceUserModel> conferenceUsers = EldeNorOrm.conferenceUserModelAccess().fromParent(changeSet.getConferenceUsers());
			int count = EldeNorOrm.conferenceUserModelAccess().save(userId, conferenceUsers, markAsNew);
			Log.i(TAG, count + " conferenceUser(s) updated");

			if (markAsNew) {
				SdkServiceLauncher.startConferenceCallWork(EldeNorOrm.context(), userId, "START_USER_SYNC");
			}
		}
	}

	/**
	 * Each saved call goes through ConferenceCallSyncHandler only when markAsNew is false, which
	 * holds for saves made through save(userId, changeSet).
	 */
	public static void saveConferenceCallsData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getConferenceCalls() != null) {
			BaseApiEntityAccess access = EldeNorOrm.conferenceCallModelAccess();
			List<ConferenceCallModel> models = access.fromParent(changeSet.getConferenceCalls());
			int count = access.save(userId, models, markAsNew);
			Log.i(TAG, count + " conferenceCall(s) updated");

			if (!markAsNew) {
				for (ConferenceCallModel call : models) {
					ConferenceCallSyncHandler.handleCallSync(userId, call);
				}
			}
		}
	}

	/**
	 * Caller sync runs once for the whole list, and only when at least one caller was saved and
	 * markAsNew is false. The calls from the same change set are passed along and may be null.
	 */
	public static void saveConferenceCallersData(String userId, ApiSyncChangeSet changeSet, boolean markAsNew) {
		if (changeSet.getConferenceCallers() != null) {
			BaseApiEntityAccess access = EldeNorOrm.conferenceCallerModelAccess();
			List models = access.fromParent(changeSet.getConferenceCallers());
			int count = access.save(userId, models, markAsNew);
			Log.i(TAG, count + " conferenceCaller(s) updated");

			if (count > 0 && !markAsNew) {
				ConferenceCallerSyncHandler.handleCallerSync(userId, models, changeSet.getConferenceCalls());
			}
		}
	}

}
