/*
 * Creates conversations and edits their subject, membership and per-member flags in the local
 * database, then pushes each change to the server through saveAndSync. create builds a full
 * conversation model: one member for each given contact, plus a self member who is the moderator.
 * It inserts and syncs that model under a shared creation lock. The public flag setters all go
 * through updateMember. updateMember loads the member and uses prepareMemberUpdate to keep only
 * the fields to send. It writes that partial record locally and syncs it with a link to its
 * conversation. markAllMessagesRead hands the marking of unread messages to MessageOperations and
 * syncs the recipient records it returns.
 */
package co.eldenor.android.sdk.operation;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.locks.EntityCreationMutex;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ConversationMemberModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.client.api.ApiConversation;
import co.eldenor.client.api.ApiConversationGroup;
import co.eldenor.client.api.ApiConversationMember;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiGroup;
import co.eldenor.client.api.ApiMappedContact;
import co.eldenor.client.api.ApiMessageRecipient;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversationOperations extends BaseOperations
{
    private static final String TAG = ConversationOperations.class.getName();

    public static ConversationModel create(SdkContext sdk, String subject, List<ContactModel> memberContacts, List<GroupModel> groups)
    {
        // The model is built before the lock is taken, so only the local insert and the sync run
        // under the lock.
        ConversationModel newConversation = generateConversation(sdk, subject, memberContacts, groups);

        // Creation and sync hold the monitor of the object EntityCreationMutex.getInstance()
        // returns. Any other code synchronizing on that same object waits until this block ends.
        synchronized (EntityCreationMutex.getInstance())
        {
            BaseApiEntityAccess<ConversationModel, ApiConversation> conversationAccess = getConversationAccess();

            ConversationModel createdConversation = conversationAccess.create(sdk.getUserId(), newConversation, true, true);
            ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
            // The created model, not the one passed to create, is what gets synced, so values
            // assigned during create travel with it.
            changeSet.addOrReplaceConversation(conversationAccess.toParent(createdConversation));
            saveAndSync(sdk, changeSet);

            return createdConversation;
        }
    }

    public static boolean updateSubject(SdkContext sdk, long conversationId, String subject)
    {
        ArgUtils.notNull(subject, "subject");

        BaseApiEntityAccess<ConversationModel, ApiConversation> conversationAccess = getConversationAccess();
        ApiEntityLink<ApiConversation> conversationLink = conversationAccess.getLink(sdk.getUserId(), conversationId);
        // A null subject is rejected before the lookup. An unknown conversation id fails here.
        ArgUtils.check(conversationLink != null, "No conversation found with id " + conversationId);

        // The edit holds only id, ref and the trimmed subject, and this method passes it straight
        // to saveAndSync with no separate local update.
        ApiConversation edit = new ApiConversation();
        edit.setId(conversationLink.getId());
        edit.setRef(conversationLink.getRef());
        edit.setSubject(subject.trim());

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setConversations(Collections.singletonList(edit));
        saveAndSync(sdk, changeSet);
        return true;
    }

    public static boolean updateMuted(SdkContext sdk, long conversationId, boolean muted)
    {
        return updateMember(sdk, conversationId, muted, null, null, null);
    }

    public static boolean updateHidden(SdkContext sdk, long conversationId, boolean hidden)
    {
        return updateMember(sdk, conversationId, null, hidden, null, null);
    }

    public static boolean updateRemoved(SdkContext sdk, long conversationId, boolean removed)
    {
        // A removed member also loses moderator rights
        Boolean moderator = null;
        // For removed false, moderator stays null, so updateMember leaves the moderator flag
        // unchanged.
        if (Boolean.TRUE.equals(removed))
        {
            moderator = false;
        }

        return updateMember(sdk, conversationId, null, null, removed, moderator);
    }

    public static boolean updateModerator(SdkContext sdk, long conversationId, boolean moderator)
    {
        return updateMember(sdk, conversationId, null, null, null, moderator);
    }

    public static ConversationMemberModel addMember(SdkContext sdk, long conversationId, long contactId)
    {
        BaseApiEntityAccess<ConversationModel, ApiConversation> conversationAccess = getConversationAccess();
        ApiEntityLink<ApiConversation> conversationLink = conversationAccess.getLink(sdk.getUserId(), conversationId);
        ArgUtils.check(conversationLink != null, "No conversation found with id " + conversationId);
        ContactModel contactModel = getContactAccess().get(sdk.getUserId(), contactId);
        ArgUtils.check(contactModel != null, "No contact found with id " + contactId);

        // Ensure that we can add
        List<ConversationMemberModel> members = getConversationMemberAccess().getByConversation(sdk.getUserId(), conversationLink);
        // Walks the existing members once. The self member must be a moderator or the add is
        // refused. A member whose contact matches contactId is returned as it is, with no sync.
        for (ConversationMemberModel m : members)
        {
            // Despite its name, this holds the local id of the member's contact. It is compared
            // with the self contact id and with contactId.
            Long userId = getContactAccess().localId(sdk.getUserId(), m.getContact());
            if (userId == null)
            {
                throw new IllegalStateException("Conversation member with null contact record encountered");
            }

            if (userId.equals(sdk.getSelfContactId()))
            {
                ArgUtils.check(Boolean.TRUE.equals(m.getModerator()), "Unable to add conversation members as a non-moderator");
                continue;
            }

            // The Long is unboxed, so this compares values; for example, contactId 42 equals a
            // Long holding 42.
            if (contactId == userId)
            {
                Log.w(TAG, "Contact already exists as a member of the specified conversation");
                return m;
            }
        }

        // The session user becomes the contact's owner only if the contact has none.
        UserModel ownerUser = getUserAccess().get(sdk.getUserId(), sdk.getUserId());
        ConversationMemberModel memberModel = generateConversationMember(contactModel, ownerUser);

        ConversationMemberModel createdMemberModel = getConversationMemberAccess().create(sdk.getUserId(), memberModel, false, true);
        if (createdMemberModel == null)
        {
            throw new RuntimeException("Failed to create new conversation member record");
        }

        // The conversation link is attached to the created model after the local create, so it is
        // part of the synced record.
        ApiEntityLink<ApiConversation> memberLink = new ApiEntityLink<>();
        memberLink.setId(conversationLink.getId());
        memberLink.setRef(conversationLink.getRef());
        createdMemberModel.setConversation(memberLink);

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setConversationMembers(getConversationMemberAccess().toParent(Collections.singletonList(createdMemberModel)));
        saveAndSync(sdk, changeSet);

        return createdMemberModel;
    }

    private static boolean updateMember(SdkContext sdk, long memberId, Boolean muted, Boolean hidden, Boolean removed, Boolean moderator)
    {
        BaseApiEntityAccess<ConversationMemberModel, ApiConversationMember> memberAccess = getConversationMemberAccess();
        // The id passed in is looked up as a conversation member id. The member and its
        // conversation ref must both be present.
        ConversationMemberModel memberModel = memberAccess.get(sdk.getUserId(), memberId);
        ArgUtils.notNull(memberModel, "member");
        ArgUtils.notNull(memberModel.getConversation(), "member.conversation");
        ArgUtils.notNull(memberModel.getConversation().getRef(), "member.conversation");

        // A null result means no field needs sending, so nothing is written or synced and false is
        // returned.
        ConversationMemberModel apiConversationMember = prepareMemberUpdate(sdk, memberModel, muted, hidden, removed, moderator);
        if (apiConversationMember == null)
        {
            return false;
        }

        if (memberAccess.update(sdk.getUserId(), apiConversationMember, false) < 1)
        {
            Log.w(TAG, "No rows changed while updating conversation member record");
            return false;
        }

        // The partial member has no conversation of its own, so it gets one copied from the stored
        // member's id and ref.
        ApiEntityLink<ApiConversation> conversationLink = new ApiEntityLink<>();
        conversationLink.setId(memberModel.getConversation().getId());
        conversationLink.setRef(memberModel.getConversation().getRef());
        apiConversationMember.setConversation(conversationLink);

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setConversationMembers(memberAccess.toParent(Collections.singletonList(apiConversationMember)));
        saveAndSync(sdk, changeSet);

        return true;
    }

    private static ConversationMemberModel prepareMemberUpdate(SdkContext sdk, ConversationMemberModel memberModel, Boolean muted, Boolean hidden, Boolean removed, Boolean moderator)
    {
        boolean elementSet = false;
        ConversationMemberModel prospectiveMember = new ConversationMemberModel();
        prospectiveMember.setId(memberModel.getId());
        prospectiveMember.setRef(memberModel.getRef());

        // self is true only when the member's user id equals the session user id. A member with no
        // user is never self.
        boolean self = memberModel.getUser() != null && sdk.getUserId().equals(memberModel.getUser().getId());
        // Muted and hidden are sent only when they differ from the stored value. For example,
        // muted true on an already muted member adds nothing.
        if (muted != null && !muted.equals(memberModel.getMuted()))
        {
            elementSet = true;
            prospectiveMember.setMuted(muted);
        }

        if (hidden != null && !hidden.equals(memberModel.getHidden()))
        {
            elementSet = true;
            prospectiveMember.setHidden(hidden);
        }

        // Removed and moderator are always sent when given, even if they are unchanged.
        if (removed != null)
        {
            elementSet = true;

            // Only allow auto-hiding removed when we're updating self
            if (self && removed)
            {
                Log.d(TAG, "Auto-hiding self conversation member on leave");
                // This overrides any hidden value set just above.
                prospectiveMember.setHidden(true);
            }

            prospectiveMember.setRemoved(removed);

        }

        if (moderator != null)
        {
            elementSet = true;
            prospectiveMember.setModerator(moderator);
        }

        if (!elementSet)
        {
            Log.d(TAG, "No conversation member fields updated");
            return null;
        }

        return prospectiveMember;
    }

    public static int markAllMessagesRead(SdkContext sdk, long conversationId)
    {
        ConversationModel model = getConversationAccess().get(sdk.getUserId(), conversationId, false, false);
        ArgUtils.check(model != null, "Conversation not found");
        // The stored unread count is checked before any messages load. A count of zero or below
        // returns 0 with no sync.
        if (model.getUnreadCount() <= 0)
        {
            return 0;
        }

        List<MessageModel> messsages = getConversationAccess().getUnreadMessages(sdk.getUserId(), conversationId, false);
        if (CollectionUtils.isEmpty(messsages))
        {
            return 0;
        }

        // The recipient records returned here are what gets synced, and their count is the return
        // value.
        List<ApiMessageRecipient> recipients = MessageOperations.markAsReadInDb(sdk, messsages);
        if (CollectionUtils.isEmpty(recipients))
        {
            return 0;
        }

        ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
        changeSet.setMessageRecipients(recipients);
        saveAndSync(sdk, changeSet);

        Log.d(TAG, "Marked " + recipients.size() + " messages as read");
        return recipients.size();
    }

    private static ConversationModel generateConversation(SdkContext sdk, String subject, List<ContactModel> memberContacts, List<GroupModel> groups)
    {
        ArgUtils.notNull(memberContacts, "memberContacts");
        // At least one contact is required. The self member is added separately below.
        ArgUtils.check(!memberContacts.isEmpty(), "memberContacts cannot be empty");

        UserModel selfUserModel = getUserAccess().get(sdk.getUserId(), sdk.getUserId());

        // The session user id serves both as the owner key and as the server id to map. The
        // resulting local user id and the self contact's local id together select the owner's
        // mapped contact.
        Long userId = getUserAccess().serverToLocal(sdk.getUserId(), sdk.getUserId());
        ContactModel selfContactModel = getContactAccess().getSelfContactByUserOid(sdk.getUserId(), sdk.getUserId());
        // If no self contact is stored, this line throws.
        Long contactId = getContactAccess().serverToLocal(sdk.getUserId(), selfContactModel.getId());
        ApiMappedContact ownerMappedContact = getContactAccess().getMappedContact(sdk.getUserId(), contactId, userId);

        List<ApiConversationGroup> conversationGroups = null;
        // Groups are optional. A null or empty list leaves the conversation's groups null rather
        // than an empty list.
        if (CollectionUtils.isNotEmpty(groups))
        {
            conversationGroups = new ArrayList<>();
            for (ApiGroup group : groups)
            {
                ApiConversationGroup groupLink = new ApiConversationGroup();
                groupLink.setGroup(group);

                conversationGroups.add(groupLink);
            }
        }

        List<ApiConversationMember> conversationMembers = new ArrayList<>();
        for (ContactModel contact : memberContacts)
        {
            ApiConversationMember memberModel = generateConversationMember(contact, selfUserModel);
            conversationMembers.add(memberModel);
        }

        // The self member is appended last and is the only member created as a moderator.
        ApiConversationMember selfMember = new ApiConversationMember();
        selfMember.setContact(selfContactModel);
        selfMember.setUser(selfContactModel.getUser());
        selfMember.setModerator(true);
        selfMember.setRemoved(false);
        selfMember.setMuted(false);
        selfMember.setHidden(false); // Self always shows themselves in the conversation

        conversationMembers.add(selfMember);

        ConversationModel conversationModel = new ConversationModel();
        conversationModel.setSubject(subject);
        conversationModel.setOwner(ownerMappedContact);
        conversationModel.setOwnerContact(selfContactModel);
        conversationModel.setOwnerUser(selfUserModel);
        conversationModel.setMembers(conversationMembers);
        conversationModel.setGroups(conversationGroups);

        return conversationModel;
    }

    private static ConversationMemberModel generateConversationMember(ContactModel memberContact, UserModel ownerUser)
    {
        ArgUtils.notNull(memberContact, "memberContact");

        ConversationMemberModel memberModel = new ConversationMemberModel();
        // This sets the owner on the caller's contact object itself, and only when none is set.
        if (memberContact.getOwner() == null)
        {
            // Set the owner only if it isn't already set
            memberContact.setOwner(ownerUser);
        }

        memberModel.setContact(memberContact);
        // The member's user comes from the contact. All four flags start false, so a new member is
        // visible, unmuted, not removed and not a moderator.
        memberModel.setUser(memberContact.getUser());

        memberModel.setRemoved(false);
        memberModel.setMuted(false);
        memberModel.setHidden(false);
        memberModel.setModerator(false);

        return memberModel;
    }
}
