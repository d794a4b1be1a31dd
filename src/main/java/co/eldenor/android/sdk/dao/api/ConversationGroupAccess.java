package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.model.api.ConversationGroupModel;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiConversation;
import co.eldenor.client.api.ApiConversationGroup;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.List;

/**
 * Maps "conversation_groups", the join rows between conversations and groups, each with a removed
 * flag.
 */
public abstract class ConversationGroupAccess extends BaseApiEntityAccess<ConversationGroupModel, ApiConversationGroup> {

  public ConversationGroupAccess(final Context context) {
    super(context, ConversationGroupModel.class, "conversation_groups");
  }

  @Override
  public ConversationGroupModel fromCursor(final String account, final ConversationGroupModel entity, final Cursor cursor, final boolean loadNested) {
    final ConversationGroupModel conversationGroup = super.fromCursor(account, entity, cursor, loadNested);

    final Long conversationId = getPositiveLong(cursor, "conversation_id");
    final Long groupId = getPositiveLong(cursor, "group_id");

    // These links are built without loadNested, unlike the contact link used for phones.
    conversationGroup.setConversation(EldeNorOrm.conversationModelAccess().getLink(account, conversationId));
    conversationGroup.setGroup(EldeNorOrm.groupModelAccess().getLink(account, groupId));
    conversationGroup.setRemoved(getBoolean(cursor, "removed"));

    return conversationGroup;
  }

  @Override
  public ContentValues toContentValues(final String account, final ConversationGroupModel conversationGroupModel, final ContentValues values) {
    final ContentValues conversationGroupContentValues = super.toContentValues(account, conversationGroupModel, values);

    final Long conversationId = EldeNorOrm.conversationModelAccess().localId(account, conversationGroupModel.getConversation());
    final Long groupId = EldeNorOrm.groupModelAccess().localId(account, conversationGroupModel.getGroup());

    if (conversationId != null) {
      conversationGroupContentValues.put("conversation_id", conversationId);
    }

    if (groupId != null) {
      conversationGroupContentValues.put("group_id", groupId);
    }

    if (conversationGroupModel.getRemoved() != null) {
      // The Boolean is stored as an integer by asInteger.
      conversationGroupContentValues.put("removed", asInteger(conversationGroupModel.getRemoved()));
    }

    return conversationGroupContentValues;
  }

  /**
   * Gets all ConversationGroup entities by requested conversationId
   *
   * @param account Desired Account
   * @param conversationLink desired Conversation Link
   * @return associated ConversationGroup entities
   */
  public List<ConversationGroupModel> getByConversation(final String account, final ApiEntityLink<ApiConversation> conversationLink) {
    // Default form: every relationship, removed or not, with nested entities loaded.
    return getByConversation(account, conversationLink, false, true);
  }

  /**
   * Gets all ConversationGroup entities by requested conversationId
   *
   * @param account Desired Account
   * @param conversationLink desired Conversation Link
   * @param removedOnly only those relationships that have been removed? (default: false)
   * @param loadNested should load nested entities?
   * @return associated ConversationGroup entities
   */
  public List<ConversationGroupModel> getByConversation(final String account, final ApiEntityLink<ApiConversation> conversationLink, final boolean removedOnly, final boolean loadNested) {
    final Long conversationId = EldeNorOrm.conversationModelAccess().localId(account, conversationLink);

    final List<ConversationGroupModel> conversationGroups;

    if (null != conversationId) {
      // removedOnly selects rows with removed = 1 (asInteger stores true as 1; -1 is an active
      // relationship).
      conversationGroups = getAll(account, null, EldeNorMessengerProvider.columnEq("conversation_id") + (removedOnly ? " AND removed = 1" : ""), EldeNorMessengerProvider.idAsArgs(conversationId), null, loadNested);
    } else {
      conversationGroups = null;
    }

    return conversationGroups;
  }

  @Override
  public boolean onPreSync(final String account, final ApiSyncChangeSet changeSet) throws TransactionUpdateException {
    boolean updated = false;
    if ((changeSet != null) && (changeSet.getConversationGroups() != null)) {
      for (final ApiConversationGroup conversationGroup : changeSet.getConversationGroups()) {
        // Change-set entries are always resolved on their group reference (true), never on their
        // conversation reference.
        updated |= updateBeforeSync(account, conversationGroup, true);
      }
    }
    return updated;
  }

  /**
   * This will search the database for a {@link ConversationGroupModel} record that matches the given record.
   * It will then attempt to resolve a blank reference on the given record from the stored one.
   *
   * @param account Desired Account
   * @param serverConversationGroup {@link ApiConversationGroup} to be resolved
   * @param groupId true to resolve the group reference, false to resolve the conversation reference
   * @return True if there was something that needed to be updated; else false
   * @throws TransactionUpdateException if the blank reference cannot be resolved
   */
  public boolean updateBeforeSync(final String account, final ApiConversationGroup serverConversationGroup, final boolean groupId) throws TransactionUpdateException {
    // Rows that already have a server id are sent unchanged.
    if (!StringUtils.isBlank(serverConversationGroup.getId())) {
      return false;
    }

    // The stored copy is found through the entry's local id; it is used as the source of the
    // server-side ids.
    final ApiConversationGroup existingConversationGroup = get(account, localId(account, serverConversationGroup));

    return (!groupId) ? requireConversationId(serverConversationGroup, existingConversationGroup) : requireGroupId(serverConversationGroup, existingConversationGroup);
  }

  private boolean requireConversationId(final ApiConversationGroup serverConversationGroup, final ApiConversationGroup existingConversationGroup)
      throws TransactionUpdateException {
    // Only a reference that is present but has a blank id is replaced. A null reference is left
    // alone and reports no change.
    if ((serverConversationGroup.getConversation() != null) && (StringUtils.isBlank(serverConversationGroup.getConversation().getId()))) {
      if ((existingConversationGroup.getConversation() == null) || (StringUtils.isBlank(existingConversationGroup.getConversation().getId()))) {
        // The sync cannot go on without the parent's server id, so the failure is thrown instead
        // of sending a blank reference.
        throw new TransactionUpdateException("Cannot resolve parent conversation's server-side id");
      } else {
        serverConversationGroup.setConversation(existingConversationGroup.getConversation());
        return true;
      }
    }
    return false;
  }

  private boolean requireGroupId(final ApiConversationGroup serverConversationGroup, final ApiConversationGroup existingConversationGroup)
      throws TransactionUpdateException {
    if ((serverConversationGroup.getGroup() != null) && (StringUtils.isBlank(serverConversationGroup.getGroup().getId()))) {
      if ((existingConversationGroup.getGroup() == null) || (StringUtils.isBlank(existingConversationGroup.getGroup().getId()))) {
        throw new TransactionUpdateException("Cannot resolve server-side id for conversationGroup's group entity");
      } else {
        serverConversationGroup.setGroup(existingConversationGroup.getGroup());
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isDestroyOnUpdateSupported() {
    return true;
  }
}
