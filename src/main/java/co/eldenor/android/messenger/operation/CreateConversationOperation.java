/*
 * Creates a new conversation from a list of contact and group chips and seeds it with a draft
 * message. doInBackground resolves every chip to a stored contact or group. It gathers the user
 * ids of the groups' current members, leaving out the owner and anyone already among the chosen
 * contacts, creates contacts for those users, and creates the conversation from all the contacts
 * plus the groups. It then applies emoji handling to the draft and saves it into the new
 * conversation; a failure at that step is only logged, so the conversation still counts as
 * created. onPostExecute queues a ConversationCreateEvent and, if the draft was saved, starts a
 * SendMessageOperation for it, with mMessage carrying the saved draft between the two steps.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.contact.chip.ChipDetails;
import co.eldenor.android.messenger.contact.chip.ContactChipDetails;
import co.eldenor.android.messenger.emoji.EmojiFactory;
import co.eldenor.android.messenger.event.ConversationCreateEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.CreateOperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.dao.api.ContactAccess;
import co.eldenor.android.sdk.dao.api.GroupMemberAccess;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.GroupMemberModel;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.operation.ContactOperations;
import co.eldenor.android.sdk.operation.ConversationOperations;
import co.eldenor.android.sdk.operation.MessageOperations;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CreateConversationOperation extends BaseOperation<ConversationModel>
{
    /***********************************************************************************************
     * Private Variables
     **********************************************************************************************/

    private static final String TAG = CreateConversationOperation.class.getName();

    private final SdkContext mSdkContext;
    private final String mSubject;
    private final List<ChipDetails> mMembers;
    private final MessageModel mDraftMessage;

    /**
     * This is set only in doInBackground and read in onPostExecute. It stays null if creating the
     * conversation or saving the draft failed, and then nothing is sent.
     */
    private MessageModel mMessage;

    /***********************************************************************************************
     * Constructor / Execute Method
     **********************************************************************************************/

    private CreateConversationOperation(final SdkContext sdkContext, final String subject,
                                        final List<ChipDetails> allMembers,
                                        final MessageModel draftMessage,
                                        final CreateOperationCallback callback)
    {
        // The base operation receives the application context from MainApplication rather than one
        // supplied by the caller.
        super(MainApplication.getAppContext(), callback);
        mSdkContext = sdkContext;
        mSubject = subject;
        mMembers = allMembers;
        mDraftMessage = draftMessage;
    }

    public static CreateConversationOperation execute(final String subject,
                                                      final List<ChipDetails> allMembers,
                                                      final MessageModel draftMessage,
                                                      final CreateOperationCallback callback)
    {
        // The active user context is captured when execute is called, not when the background work
        // runs.
        CreateConversationOperation operation = new CreateConversationOperation(
                MainApplication.getActiveUserContext(), subject, allMembers, draftMessage,
                callback);
        operation.execute();
        return operation;
    }

    /***********************************************************************************************
     * Operation Methods
     **********************************************************************************************/

    @Override
    public ConversationModel doInBackground(String... params)
    {
        final List<GroupModel> groups = new ArrayList<GroupModel>();
        final List<ContactModel> contacts = new ArrayList<ContactModel>();

        try
        {
            // An unresolved or deleted chip makes ArgUtils.check throw. The outer catch then
            // records the failure before any contact or conversation has been created.
            parseMembers(mSdkContext, mMembers, groups, contacts);

            // For example, if the groups hold users A, B and the owner, and B is also a chosen
            // contact, the owner is dropped during extraction and B is removed here. That leaves
            // only A, who needs a new contact.
            final Set<String> groupUserIds = new HashSet<String>();
            groupUserIds.addAll(extractGroupUserIds(mSdkContext, groups));
            groupUserIds.removeAll(extractContactUserIds(mSdkContext, contacts));

            // Create the group members as contacts
            contacts.addAll(createMissingContacts(mSdkContext, groupUserIds));

            // The contact list now holds both the chosen contacts and the ones just created for
            // group members.
            final ConversationModel newConversation =
                    ConversationOperations.create(mSdkContext, mSubject, contacts, groups);
            final long conversationId = newConversation.getLocalId();

            // Then create the message from the draft
            try
            {
                // The emoji step is applied to the draft before it is saved, so the stored message
                // includes its changes.
                EmojiFactory.emojifyMessage(mDraftMessage);
                mMessage = MessageOperations.saveDraft(mSdkContext, conversationId, mDraftMessage,
                        true);
            }
            catch(Exception e)
            {
                Log.e(TAG, "Message creation failed for new conversation " + conversationId, e);
            }

            ((CreateOperationCallback) getCallback()).onPostCreate(conversationId);

            // The callback's onPostCreate has already been given the new conversation's local id
            // before this return.
            return newConversation;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to create conversation", e);
            setException(e);
        }

        return null;
    }

    @Override
    public void onPostExecute(final ConversationModel created)
    {
        // -1 stands for "no conversation" when creation failed and the result is null.
        final long createdId = (created != null) ? created.getLocalId() : -1L;
        // The event carries the recorded exception, which is null on success.
        setEventToPost(new ConversationCreateEvent(createdId, getException()));

        // Send the created message
        if(mMessage != null)
        {
            // The saved draft is sent with no callback; this runs only when saving the draft
            // succeeded.
            new SendMessageOperation(mContext, mSdkContext, mMessage, null).execute();
        }

        super.onPostExecute(created);
    }

    /**
     * Parse the members of the list, populating the group and contact lists.
     *
     * @param members The list of all of the members.
     * @param groups  The groups list, to which to add.
     * @param contacts  The contact list, to which to add.
     */
    private void parseMembers(final SdkContext sdkContext, final List<ChipDetails> members,
                              final List<GroupModel> groups, final List<ContactModel> contacts)
    {
        // Every chip that is not a ContactChipDetails is treated as a group and looked up in group
        // storage.
        for(final ChipDetails member : members)
        {
            // An id of 0 or less means the chip never resolved to a stored entity; the error
            // message names the member.
            ArgUtils.check(member.getId() > 0, "Member '" + member.getName() + "' not found");

            if(member instanceof ContactChipDetails)
            {
                final ContactModel contact = EldeNorOrm.contactModelAccess().get(
                        sdkContext.getUserId(), member.getId());
                // This catches a chip whose contact was deleted after it was picked.
                ArgUtils.check(contact != null, member.getName() + " no longer exists");
                contacts.add(contact);
            }
            else
            {
                final GroupModel group = EldeNorOrm.groupModelAccess().get(sdkContext.getUserId(),
                        member.getId());
                ArgUtils.check(group != null, member.getName() + " no longer exists");
                groups.add(group);
            }
        }
    }

    /**
     * Collects the user ids of members of every given group, skipping members flagged as removed
     * and the owner. The set removes duplicates for users who belong to several groups. A null
     * group list or a null member list adds nothing.
     */
    private Set<String> extractGroupUserIds(final SdkContext sdkContext,
                                            final List<GroupModel> groups)
    {
        final Set<String> groupUserIds = new HashSet<String>();

        if(groups != null)
        {
            final GroupMemberAccess groupMemberModelAccess =
                    EldeNorOrm.groupMemberModelAccess();
            for(final GroupModel group : groups)
            {
                final List<GroupMemberModel> members =
                        groupMemberModelAccess
                                .getByGroup(sdkContext.getUserId(), group, true);

                if(members != null)
                {
                    for(final GroupMemberModel member : members)
                    {
                        if(!Boolean.TRUE.equals(member.getRemoved()) &&
                                !sdkContext.getUserId().equals((member.getUser().getId())))
                        {
                            groupUserIds.add(member.getUser().getId());
                        }
                    }
                }
            }
        }

        return groupUserIds;
    }

    /**
     * Collects the user id behind each contact. When a contact has no user or a blank user id, the
     * contact is reloaded from storage by its local id and the reloaded contact's user id is used
     * instead.
     */
    private Set<String> extractContactUserIds(final SdkContext sdkContext,
                                              final List<ContactModel> contacts)
    {
        final Set<String> contactUserIds = new HashSet<String>();

        if(contacts != null)
        {
            final BaseEntityAccess contactAccess = EldeNorOrm.contactModelAccess();
            for(final ContactModel contact : contacts)
            {
                if(contact.getUser() == null || StringUtils.isBlank(contact.getUser().getId()))
                {
                    final ContactModel updated = (ContactModel) contactAccess.get(
                            sdkContext.getUserId(), contact.getLocalId());
                    contactUserIds.add(updated.getUser().getId());
                }
                else
                {
                    contactUserIds.add(contact.getUser().getId());
                }
            }
        }

        return contactUserIds;
    }

    /**
     * For each user id, builds a UserModel holding only that id and resolves its local id. It then
     * gets a contact for the owner, self and that user, and creates it through
     * ContactOperations.create. An empty or null set gives an empty list.
     */
    private List<ContactModel> createMissingContacts(final SdkContext sdkContext,
                                                     final Set<String> groupUserIds)
    {
        final List<ContactModel> createdContacts = new ArrayList<ContactModel>();

        if(CollectionUtils.isNotEmpty(groupUserIds))
        {
            final BaseApiEntityAccess<UserModel, ?> userAccess =
                    EldeNorOrm.userModelAccess();
            final ContactAccess contactModelAccess =
                    EldeNorOrm.contactModelAccess();

            for(final String userId : groupUserIds)
            {
                final UserModel user = new UserModel();
                user.setId(userId);

                final long userLocalId = userAccess.localId(sdkContext.getUserId(), user);

                final ContactModel contact =
                        contactModelAccess.getContact(sdkContext.getUserId(),
                                sdkContext.getSelfUserId(), userLocalId);
                final ContactModel createdContact = ContactOperations.create(sdkContext, contact);
                createdContacts.add(createdContact);
            }
        }

        return createdContacts;
    }
}
