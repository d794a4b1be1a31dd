/*
 * Maps rows of the "conversation_members" table to and from ConversationMemberModel, turning the
 * stored local contact, user and conversation ids into entity links through the accessors that
 * EldeNorOrm returns. fromCursor reads a row into a model and toContentValues does the reverse,
 * skipping null fields. The query helpers filter by conversation and user, and use "removed = -1"
 * to select active members. Before a sync, onPreSync walks the change set's members. For each
 * member that has no server id yet, it copies a resolved contact or conversation link from the
 * stored row, and it throws TransactionUpdateException when the stored row has none.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.model.api.ConversationMemberModel;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiConversation;
import co.eldenor.client.api.ApiConversationMember;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiMappedContact;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.Links;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ConversationMemberAccess extends BaseApiEntityAccess<ConversationMemberModel, ApiConversationMember> {

    /**
     * Binds this accessor to ConversationMemberModel and the "conversation_members" table, which
     * the column names below refer to.
     */
    public ConversationMemberAccess(Context context) {
        super(context, ConversationMemberModel.class, "conversation_members");
    }

    /**
     * Groups the members' user links by their local user id, and keeps the keys in first-seen
     * order. Members whose user or user ref is null are skipped. Null or empty input returns an
     * empty map. Example: members a and b whose user resolves to local id 7, and c resolving to 9,
     * give {7: [a, b], 9: [c]}. A user that resolves to a null local id is stored under a null
     * key, which LinkedHashMap allows.
     */
    public Map<Long, List<ApiEntityLink<ApiUser>>> userLinksByLocalId(String userId, List<ConversationMemberModel> conversationMembers) {
        if (CollectionUtils.isEmpty(conversationMembers)) {
            return Collections.emptyMap();
        }

        Map<Long, List<ApiEntityLink<ApiUser>>> userLinksByLocalId = new LinkedHashMap<Long, List<ApiEntityLink<ApiUser>>>();
        BaseApiEntityAccess userModelAccess = EldeNorOrm.userModelAccess();

        for (ConversationMemberModel conversationMember : conversationMembers) {
            ApiEntity user = conversationMember.getUser();

            if ((user != null) && (user.getRef() != null)) {
                // The trailing underscore keeps the resolved local id apart from the userId
                // parameter, which scopes every lookup.
                Long userId_ = userModelAccess.localId(userId, user, false);
                List<ApiEntityLink<ApiUser>> userList = userLinksByLocalId.get(userId_);

                if (userList == null) {
                    userList = new ArrayList<ApiEntityLink<ApiUser>>(1);
                    userLinksByLocalId.put(userId_, userList);
                }

                userList.add((ApiEntityLink<ApiUser>) user);
            }
        }

        return userLinksByLocalId;
    }

    @Override
    public ConversationMemberModel fromCursor(String userId, ConversationMemberModel modelInstance, Cursor cursor, boolean isNested) {
        modelInstance = super.fromCursor(userId, modelInstance, cursor, isNested);

        Long contactId = getPositiveLong(cursor, "contact_id");
        Long anonymousUserId = getPositiveLong(cursor, "user_id");

        // The mapped-contact lookup runs when either id column is null, or whenever a nested load
        // is asked for. It receives both ids as they are, even if null. Only a non-nested row with
        // both ids present resolves the contact and user as two separate links.
        if ((contactId == null) || (anonymousUserId == null) || isNested) {
            ApiMappedContact mappedContact = EldeNorOrm.contactModelAccess().getMappedContact(userId, contactId, anonymousUserId);

            // If no mapped contact is found, the contact and user keep whatever values the base
            // fromCursor left on the model.
            if (mappedContact != null) {
                // A fresh contact link gets the mapped contact's identity data, so the model holds
                // a link and not the full mapped contact.
                Links.ApiContactLink contact = new Links.ApiContactLink();
                contact.copyIdentityData(mappedContact);
                modelInstance.setContact(contact);
                modelInstance.setUser(mappedContact.getUser());
            }
        } else {
            modelInstance.setContact(EldeNorOrm.contactModelAccess().getLink(userId, contactId, isNested));
            modelInstance.setUser(EldeNorOrm.userModelAccess().getLink(userId, anonymousUserId, isNested));
        }

        modelInstance.setRemoved(getBoolean(cursor, "removed"));
        modelInstance.setMuted(getBoolean(cursor, "muted"));
        modelInstance.setHidden(getBoolean(cursor, "hidden"));
        modelInstance.setModerator(getBoolean(cursor, "moderator"));

        Long conversationId = getPositiveLong(cursor, "conversation_id");
        modelInstance.setConversation(EldeNorOrm.conversationModelAccess().getLink(userId, conversationId, isNested));

        return modelInstance;
    }

    @Override
    public ContentValues toContentValues(String userId, ConversationMemberModel modelInstance, ContentValues cv) {
        cv = super.toContentValues(userId, modelInstance, cv);

        cv = EldeNorOrm.contactModelAccess().toContentValues(userId, modelInstance.getContact(), modelInstance.getUser(), cv,
                "contact_id", "user_id", true);

        // The conversation id is written only when the conversation link resolves to a local id.
        // If it doesn't, the column is left out of the values.
        Long conversationId = EldeNorOrm.conversationModelAccess().localId(userId, modelInstance.getConversation());

        if (conversationId != null) {
            cv.put("conversation_id", conversationId);
        }

        // Null flags are not put into the values. A model with only some flags set therefore
        // produces values for those columns alone.
        if (modelInstance.getMuted() != null) {
            cv.put("muted", asInteger(modelInstance.getMuted()));
        }

        if (modelInstance.getHidden() != null) {
            cv.put("hidden", asInteger(modelInstance.getHidden()));
        }

        if (modelInstance.getRemoved() != null) {
            cv.put("removed", asInteger(modelInstance.getRemoved()));
        }

        if (modelInstance.getModerator() != null) {
            cv.put("moderator", asInteger(modelInstance.getModerator()));
        }

        return cv;
    }

    /**
     * Returns every member of the conversation, including removed ones, loaded nested.
     */
    public List<ConversationMemberModel> getByConversation(String userId, ApiEntityLink<ApiConversation> conversationLink) {
        return getByConversation(userId, conversationLink, false, true);
    }

    public List<ConversationMemberModel> getByConversation(String userId, ApiEntityLink<ApiConversation> conversationLink, boolean activeMembersOnly, boolean isNested) {
        Long conversationId = EldeNorOrm.conversationModelAccess().localId(userId, conversationLink);
        List<ConversationMemberModel> members = null;

        if (conversationId != null) {
            // Without the active filter, the clause has one placeholder, bound to the
            // conversation's local id. The result is null, not an empty list, when the
            // conversation link has no local id.
            String whereClause = EldeNorMessengerProvider.columnEq("conversation_id") + (activeMembersOnly ? " AND removed = -1" : "");
            members = getAll(userId, null, whereClause, EldeNorMessengerProvider.idAsArgs(conversationId), null, isNested);
        }

        return members;
    }

    /**
     * Both ids are local row ids. The selection args are appended in the same order as the
     * placeholders, conversation then user. Any matching row with removed = -1 makes the result
     * true.
     */
    public boolean isUserAnActiveMember(String userId, long conversationId, long conversationMemberUserId) {
        String whereClause =
            EldeNorMessengerProvider.columnEq("conversation_id") + " AND " +
            EldeNorMessengerProvider.columnEq("user_id") + " AND " +
            "removed = -1";

        String[] selectionArgs =
            DatabaseUtils.appendSelectionArgs(
                EldeNorMessengerProvider.idAsArgs(conversationId),
                EldeNorMessengerProvider.idAsArgs(conversationMemberUserId)
            );

        return getCount(userId, whereClause, selectionArgs) > 0;
    }

    /**
     * Same match as isUserAnActiveMember with "moderator = 1" added, so a removed member who still
     * has the moderator flag counts as false.
     */
    public boolean isUserModerator(String userId, long conversationId, long conversationMemberUserId) {
        String whereClause =
            EldeNorMessengerProvider.columnEq("conversation_id") + " AND " +
            EldeNorMessengerProvider.columnEq("user_id") + " AND " +
            "removed = -1 AND " +
            "moderator = 1";

        String[] selectionArgs =
            DatabaseUtils.appendSelectionArgs(
                EldeNorMessengerProvider.idAsArgs(conversationId),
                EldeNorMessengerProvider.idAsArgs(conversationMemberUserId)
            );

        return getCount(userId, whereClause, selectionArgs) > 0;
    }

    @Override
    public boolean onPreSync(String userId, ApiSyncChangeSet changeSet) throws TransactionUpdateException {
        boolean aggregatedUpdate = false;

        if ((changeSet != null) && (changeSet.getConversationMembers() != null)) {
            for (ApiConversationMember conversationMember : changeSet.getConversationMembers()) {
                aggregatedUpdate |= updateBeforeSync(userId, conversationMember, true);
            }
        }

        return aggregatedUpdate;
    }

    /**
     * Members that already have a server id are left alone. For the others, the stored row is
     * loaded by local id. ensureContactId picks which link is fixed: true fixes the contact, false
     * fixes the conversation. Each call fixes only one of the two.
     */
    public boolean updateBeforeSync(String userId, ApiConversationMember conversationMember, boolean ensureContactId) throws TransactionUpdateException {

        if (!StringUtils.isBlank(conversationMember.getId())) {
            return false; // nothing to resolve
        }

        ApiConversationMember conversationMemberCheck = get(userId, localId(userId, conversationMember));
        return (!ensureContactId) ? requireConversationId(conversationMember, conversationMemberCheck) : requireContactId(conversationMember, conversationMemberCheck);
    }

    /**
     * Acts only when the member has a conversation link whose server id is blank. If the stored
     * row supplies a link with a server id, that link is copied in and the method returns true. If
     * it does not, the member cannot be synced and the exception is thrown.
     */
    private boolean requireConversationId(ApiConversationMember conversationMember, ApiConversationMember conversationMemberCheck) throws TransactionUpdateException {
        if ((conversationMember.getConversation() != null) && (StringUtils.isBlank(conversationMember.getConversation().getId()))) {
            if ((conversationMemberCheck.getConversation() == null) || StringUtils.isBlank(conversationMemberCheck.getConversation().getId())) {
                throw new TransactionUpdateException("Cannot resolve parent conversation's server-side id");
            } else {
                conversationMember.setConversation(conversationMemberCheck.getConversation());
                return true;
            }
        }

        return false;
    }

    /**
     * Mirrors requireConversationId for the contact link, using the stored row's contact when it
     * has a server id.
     */
    private boolean requireContactId(ApiConversationMember conversationMember, ApiConversationMember conversationMemberCheck) throws TransactionUpdateException {
        if ((conversationMember.getContact() != null) && (StringUtils.isBlank(conversationMember.getContact().getId()))) {
            if ((conversationMemberCheck.getContact() == null) || StringUtils.isBlank(conversationMemberCheck.getContact().getId())) {
                throw new TransactionUpdateException("Cannot resolve member contact's server-side id");
            } else {
                conversationMember.setContact(conversationMemberCheck.getContact());
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the duplicate check scoped to the context's current user id.
     */
    public boolean containsDuplicateConversationMembers(SdkContext context) {
        return hasDuplicates(context.getUserId());
    }

    @Override
    public boolean isDestroyOnUpdateSupported() {
        return true;
    }
}
