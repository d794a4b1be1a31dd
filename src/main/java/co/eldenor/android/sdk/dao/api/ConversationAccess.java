package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.dao.SelectorByIds;
import co.eldenor.android.sdk.dao.extractor.Extractor;
import co.eldenor.android.sdk.dao.extractor.ResultExtractor;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.model.api.ConversationGroupModel;
import co.eldenor.android.sdk.model.api.ConversationGroupModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConversationMemberModel;
import co.eldenor.android.sdk.model.api.ConversationMemberModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.ContentValuesUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiConversation;
import co.eldenor.client.api.ApiConversationGroup;
import co.eldenor.client.api.ApiConversationMember;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Maps the "conversations" table, including its owner, counters and nested members and groups.
 */
public abstract class ConversationAccess extends BaseApiEntityAccess<ConversationModel, ApiConversation> {
	public ConversationAccess(final Context context) {
    super(context, ConversationModel.class, "conversations");
	}

	@Override
	public ConversationModel fromCursor(final String accountName, final ConversationModel entity, final Cursor cursor, final boolean loadNested) {
		final ConversationModel conversation = super.fromCursor(accountName, entity, cursor, loadNested);

		// The owner can be stored either as a contact or as a user, so both ids are read and each
		// one may be null.
		final Long ownerContactId = getPositiveLong(cursor, "owner_contact_id");
		final Long ownerUserId = getPositiveLong(cursor, "owner_user_id");

    // The combined owner is derived from whichever of the two ids is present; the separate links
    // below keep each side as well.
    conversation.setOwner(EldeNorOrm.contactModelAccess().getMappedContact(accountName, ownerContactId, ownerUserId));
    conversation.setOwnerContact(EldeNorOrm.contactModelAccess().getLink(accountName, ownerContactId, loadNested));
    conversation.setOwnerUser(EldeNorOrm.userModelAccess().getLink(accountName, ownerUserId, loadNested));
		conversation.setSubject(getString(cursor, "subject"));
		conversation.setMemberNames(getString(cursor, "member_names"));
		conversation.setMemberCount(getLong(cursor, "member_count"));
		conversation.setUnreadCount(getLong(cursor, "unread_count"));
		conversation.setAvatarUserId(getPositiveLong(cursor, "avatar_user_id"));
		conversation.setLastMessageId(getPositiveLong(cursor, "last_message_id"));
		conversation.setLastMessageAt(getTimestamp(cursor, "last_message_at"));
		conversation.setLatestValidUntil(getTimestamp(cursor, "latest_valid_until"));
		conversation.setStarred(getInt(cursor, "starred"));
		conversation.setLabelCount(getInt(cursor, "label_count"));
    // draft_message_id is read with getLong and not getPositiveLong, so a stored zero stays zero
    // instead of becoming null.
    conversation.setDraftMessageId(getLong(cursor, "draft_message_id"));
		conversation.setCalloutCount(getInt(cursor, "callout_count"));
		conversation.setCallStatus(getInt(cursor, "call_status"));
    conversation.setLastCallId(getPositiveLong(cursor, "last_call_id"));
    conversation.setLastCallAt(getTimestamp(cursor, "last_call_at"));

		return conversation;
	}

	@Override
	public ContentValues toContentValues(final String accountName, final ConversationModel conversationModel, final ContentValues values) {
		ContentValues conversationContentValues = super.toContentValues(accountName, conversationModel, values);

		// Owner contact and owner user are written as a pair into owner_contact_id and
		// owner_user_id by the contact accessor, which returns the values to keep filling.
		conversationContentValues = EldeNorOrm.contactModelAccess().toContentValues(accountName, conversationModel.getOwnerContact(), conversationModel.getOwnerUser(), conversationContentValues, "owner_contact_id", "owner_user_id");

		if (conversationModel.getSubject() != null) {
			conversationContentValues.put("subject", conversationModel.getSubject());
		}

		if (conversationModel.getMemberNames() != null) {
			conversationContentValues.put("member_names", conversationModel.getMemberNames());
		}

		if (conversationModel.getMemberCount() != null) {
			conversationContentValues.put("member_count", conversationModel.getMemberCount());
		}

		if (conversationModel.getUnreadCount() != null) {
			conversationContentValues.put("unread_count", conversationModel.getUnreadCount());
		}

		if (conversationModel.getAvatarUserId() != null) {
			conversationContentValues.put("avatar_user_id", conversationModel.getAvatarUserId());
		}

		if (conversationModel.getLastMessageId() != null) {
			conversationContentValues.put("last_message_id", conversationModel.getLastMessageId());
		}

		// Timestamps are stored as text produced by BaseEntityAccess.asText, matching what
		// getTimestamp reads back.
		if (conversationModel.getLastMessageAt() != null) {
			conversationContentValues.put("last_message_at", BaseEntityAccess.asText(conversationModel.getLastMessageAt()));
		}

		if (conversationModel.getLatestValidUntil() != null) {
			conversationContentValues.put("latest_valid_until", BaseEntityAccess.asText(conversationModel.getLatestValidUntil()));
		}

		if (conversationModel.getStarred() != null) {
			conversationContentValues.put("starred", conversationModel.getStarred());
		}

		if (conversationModel.getLabelCount() != null) {
			conversationContentValues.put("label_count", conversationModel.getLabelCount());
		}

		if (conversationModel.getDraftMessageId() != null) {
			conversationContentValues.put("draft_message_id", conversationModel.getDraftMessageId());
		}

		if (conversationModel.getCalloutCount() != null) {
			conversationContentValues.put("callout_count", conversationModel.getCalloutCount());
		}

		if (conversationModel.getCallStatus() != null) {
			conversationContentValues.put("call_status", conversationModel.getCallStatus());
		}

    if (conversationModel.getLastCallId() != null) {
      conversationContentValues.put("last_call_id", conversationModel.getLastCallId());
    }

    if (conversationModel.getLastCallAt() != null) {
      conversationContentValues.put("last_call_at", BaseEntityAccess.asText(conversationModel.getLastCallAt()));
    }

		return conversationContentValues;
	}

	@Override
	public ConversationModel loadNested(final String accountName, final ConversationModel conversation, final boolean force) {
		final ConversationMemberModel$$OrmAccessor conversationMemberModelAccess = EldeNorOrm.conversationMemberModelAccess();
		// Members and groups are loaded with removedOnly false, so rows marked removed are
		// included; force is passed as the loadNested flag of the children.
		conversation.setMembers(conversationMemberModelAccess.toParent(conversationMemberModelAccess.getByConversation(accountName, conversation, false, force)));

		final ConversationGroupModel$$OrmAccessor conversationGroupModelAccess = EldeNorOrm.conversationGroupModelAccess();
		conversation.setGroups(conversationGroupModelAccess.toParent(conversationGroupModelAccess.getByConversation(accountName, conversation, false, force)));
		return conversation;
	}

	@Override
	public int saveNested(final String accountName, final ConversationModel conversationModel) {
		// The conversation link is looked up only when there is something to attach, which avoids
		// a lookup for conversations without members or groups.
		if (CollectionUtils.isNotEmpty(conversationModel.getMembers()) || CollectionUtils.isNotEmpty(conversationModel.getGroups())) {
			// Children are linked by the stored local id, so the conversation itself must already
			// be saved before this runs.
			final ApiEntityLink<ApiConversation> link = getLink(accountName, localId(accountName, conversationModel));
			saveNestedMembers(accountName, conversationModel, link);
			saveNestedGroups(accountName, conversationModel, link);
		}
		// Always reports 0, whatever number of children was saved.
		return 0;
	}

	private void saveNestedMembers(final String accountName, final ConversationModel conversationModel, final ApiEntityLink<ApiConversation> conversationLink) {
		if (conversationModel.getMembers() != null) {
			final ConversationMemberModel$$OrmAccessor memberAccess = EldeNorOrm.conversationMemberModelAccess();
			final List<ApiConversationMember> savedMembers = new ArrayList<ApiConversationMember>();
			for (final ApiConversationMember member : conversationModel.getMembers()) {
				// Each child is given the parent link before saving, so it is stored against this
				// conversation even if it arrived with another link or none.
				member.setConversation(conversationLink);
				final ConversationMemberModel savedMember = memberAccess.save(accountName, memberAccess.fromParent(member));
				// Children whose save returns null are dropped, so after saving the model holds
				// only what was stored.
				if (savedMember != null) {
					savedMembers.add(savedMember);
        }
			}
			// The list is replaced by the saved models; a non-null empty list stays empty.
			conversationModel.setMembers(savedMembers);
		}
	}

	private void saveNestedGroups(final String accountName, final ConversationModel conversationModel, final ApiEntityLink<ApiConversation> conversationLink) {
		if (conversationModel.getGroups() != null) {
			final ConversationGroupModel$$OrmAccessor groupAccess = EldeNorOrm.conversationGroupModelAccess();
			final List<ApiConversationGroup> savedGroups = new ArrayList<ApiConversationGroup>();
			for (final ApiConversationGroup group : conversationModel.getGroups()) {
				group.setConversation(conversationLink);
				final ConversationGroupModel savedGroup = groupAccess.save(accountName, groupAccess.fromParent(group));
				if (savedGroup != null) {
					savedGroups.add(savedGroup);
        }
			}
			conversationModel.setGroups(savedGroups);
		}
	}

	/**
	 * Gets the sum of all unread message counts.
	 *
	 * @param account requested Account
	 * @return the sum
	 */
	public long getTotalUnreadCount(final String account) {
		return getSum(account, "unread_count", "unread_count > 0", null);
	}

	/**
	 * Gets the sum of all group unread message counts.
	 */
	public long getGroupUnreadCount(final String account) {
		// Group and one-on-one conversations are told apart by member_count: more than 2 counts as
		// a group, exactly 2 as one-on-one. Rows with fewer than 2 members fall into neither sum.
		return getSum(account, "unread_count", "unread_count > 0 AND member_count > 2", null);
	}

	/**
	 * Gets the sum of all one-on-one unread message counts.
	 */
	public long getOneOnOneUnreadCount(final String account) {
		return getSum(account, "unread_count", "unread_count > 0 AND member_count = 2", null);
	}

	/**
	 * Gets the sum of all group callout counts.
	 */
	public long getGroupCalloutCount(final String account) {
		// Callouts are only counted in conversations that still have unread messages, so read
		// conversations add nothing even when callout_count is above zero.
		return getSum(account, "callout_count", "unread_count > 0 AND callout_count > 0 AND member_count > 2", null);
	}

	/**
	 * Gets the sum of all one-on-one callout counts.
	 */
	public long getOneOnOneCalloutCount(final String account) {
		return getSum(account, "callout_count", "unread_count > 0 AND callout_count > 0 AND member_count = 2", null);
	}

	/**
	 * Gets the count of all conversations that have a member name (or part of a name) that matches the filter string.
	 */
	public long getCountMatchingByParticipantName(final String account, final String filterString) {
		// The filter is bound as an argument but wrapped in %, so % or _ typed by the user act as
		// LIKE wildcards. For example "ann" matches "Joanna".
		return getCount(account, "member_names LIKE ?", new String[]{"%" + filterString + "%"});
	}

  /**
   * Retrieves all unread messages within a given conversation
   * @param accountName Desired Account Name
   * @param conversationId Desired Conversation local ID
   * @param loadNested should load nested objects in mapping process?
   */
  public List<MessageModel> getUnreadMessages(final String accountName, final long conversationId, final boolean loadNested) {
    // Only these columns are loaded, so the returned messages have no other fields filled.
    final String[] cols = { "_id", "created_at", "oid", "conversation_id", "unread" };
    // Newest first, because the order is by _id descending.
    final String where = EldeNorMessengerProvider.columnEq("conversation_id") + " AND unread = 1";

    return EldeNorOrm.messageModelAccess().getAll(accountName, cols, where, EldeNorMessengerProvider.idAsArgs(conversationId), "_id DESC", loadNested);
  }

	@Override
	public void onPreCreate(final String account, final ConversationModel entity, final ContentValues values, boolean async) {
		// A blank subject is stored as null on both create and update, so readers only need to
		// test for null.
		ContentValuesUtils.nullIfBlankString(values, "subject");
	}

	@Override
	public void onPreUpdate(final String account, final ContentValues values, final Uri uri) {
		ContentValuesUtils.nullIfBlankString(values, "subject");
	}

	@Override
	public boolean onPreSync(final String account, final ApiSyncChangeSet changeSet) throws TransactionUpdateException {
		boolean updated = false;
		// A change set with no conversations changes nothing and returns false.
		if ((changeSet != null) && (changeSet.getConversations() != null)) {
			for (final ApiConversation conversation : changeSet.getConversations()) {
				updated |= updateBeforeSync(account, conversation);
			}
		}
		return updated;
	}

  /**
   * For a conversation without a server-side id, lets each of its members resolve blank references before sync.
   *
   * @param account Desired Account
   * @param conversation This Conversation
   * @return true if any member was updated
   * @throws TransactionUpdateException if a member reference cannot be resolved
   */
  public boolean updateBeforeSync(final String account, final ApiConversation conversation) throws TransactionUpdateException {
    boolean updated = false;
    // Only conversations that have not yet received a server id have members whose references may
    // need to be resolved.
    if (StringUtils.isBlank(conversation.getId())) {
      if (conversation.getMembers() != null) {
        for (final ApiConversationMember member : conversation.getMembers()) {
          updated |= EldeNorOrm.conversationMemberModelAccess().updateBeforeSync(account, member, true);
        }
      }
    }
    return updated;
  }

  /**
   * Gets the last message ids of the conversations with the given oids whose last message is encrypted.
   *
   * @param accountName Desired Account
   * @param uuids Conversation oids
   * @return local ids of the encrypted last messages
   */
  public Collection<Long> getEncryptedLastMessageIdsFromConversation(final String accountName, final List<String> uuids) {
    final String[] projection = new String[] { "_id", "last_message_id" };
    // Picks conversations by oid, then keeps only those whose last_message_id refers to a message
    // with encrypted = 1. The prefix opens a subquery that the suffix closes around the id
    // selection.
    final SelectorByIds selector = new SelectorByIds("oid", uuids, null, null) {
      @Override
      public String getPrefix() {
        return "last_message_id IN (SELECT _id FROM messages WHERE encrypted = 1 AND ";
      }

      @Override
      public String getSuffix() {
        return ")";
      }
    };
    final ResultExtractor<Long> extractor = new Extractor.LongColumnExtractor(projection, "last_message_id");

    collect(accountName, selector, null, extractor);

    // The values are the last_message_id column of the matched rows.
    return extractor.getResults().values();
  }

}
