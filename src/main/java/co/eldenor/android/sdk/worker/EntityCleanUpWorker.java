package co.eldenor.android.sdk.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import co.eldenor.android.orm.BaseEntityAccessor;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.locks.EntityCreationMutex;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.MessageModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.local.TransactionModel;
import co.eldenor.android.sdk.operation.SyncOperations;
import co.eldenor.android.sdk.prefs.EntityCleanupPrefs;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.ExpireMessageHelper;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiConversation;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiSyncResponse;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Worker to clean up failed entities and attempt to eliminate expired entities
 */
public class EntityCleanUpWorker extends BaseWorker {
    private static String TAG = EntityCleanUpWorker.class.getSimpleName();

    private Context mContext;
    private SdkContext mSdkContext;
    private Intent mWork;

    private EntityCleanupPrefs mEntityCleanupPrefs;

    public EntityCleanUpWorker(Context ctx, SdkContext sdkContext, Intent data){
        mContext = ctx;
        mSdkContext = sdkContext;
        mWork = data;
    }

    @Override
    public void doWork() {
        // With no SdkContext there is no user to clean up for, so the worker does nothing.
        // mEntityCleanupPrefs is only assigned here, so handlers must not run before this point.
        if(mSdkContext != null) {
            mEntityCleanupPrefs = EntityCleanupPrefs.getInstance();

            try {
                // All handler exceptions stop here. A failing handler never sets its "done" flag,
                // and nothing is rethrown to the caller.
                String action = mWork.getAction();
                if(!StringUtils.isBlank(action)) {
                    Log.v(TAG, "EntityCleanupService running with action: " + mWork.getAction());
                    handleIntentAction(mSdkContext, action);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception caught during entity cleanup", e);
            }
        }
    }

    /**
     * Tells the Cleanup Service that any post-upgrade cleanups need not be run
     */
    public static void flagPostUpgradeCleanupsAsDone(String userId) {
        EntityCleanupPrefs entityCleanupPrefs = EntityCleanupPrefs.getInstance();
        entityCleanupPrefs.setMissingGroupsUpdated(userId, true);
        entityCleanupPrefs.setMissingModeratorFlagsUpdated(userId, true);
        entityCleanupPrefs.setMissingUserFieldsUpdated(userId, true);
        entityCleanupPrefs.setMissingClientNamesUpdated(userId, true);
        entityCleanupPrefs.setMissingConversationOwnersUpdated(userId, true);
        entityCleanupPrefs.setMissingAvatarsUpdated(userId, true);
        entityCleanupPrefs.setMissingTagsUpdated(userId, true);
        entityCleanupPrefs.setMissingMessageMentionsUpdated(userId, true);
        entityCleanupPrefs.setDateUpdated(userId, true);
        entityCleanupPrefs.setCheckedHasDuplicateConversationMembers(userId, true);
        entityCleanupPrefs.setNoContentMessagesDeleted(userId, true);
    }

    // region - PRIVATE HELPERS
    //-------------------------------------------------------------------------

    /**
     * Handles the appropriate clean up action based on the given string
     */
    private void handleIntentAction(SdkContext sdkContext, String action) {
        // Dispatch matches on the action's suffix, so any prefix before the name is ignored. The
        // order matters when one name ends with another. The first matching branch wins and
        // unknown actions are only logged.
        if(action.endsWith("CLEANUP_FAILED")) {
            handleFailedEntities(sdkContext);
        } else if(action.endsWith("CLEANUP_USER_FIELDS")) {
            handleMissingUserFields(sdkContext);
        } else if(action.endsWith("CLEANUP_CLIENT_NAMES")) {
            handleMissingClientNames(sdkContext);
        } else if(action.endsWith("CLEANUP_MODERATORS")) {
            handleMissingModeratorFlags(sdkContext);
        } else if(action.endsWith("CLEANUP_GROUPS")) {
            handleMissingGroups(sdkContext);
        } else if(action.endsWith("CLEANUP_CONVERSATION_OWNERS")) {
            handleMissingConversationOwners(sdkContext);
        } else if(action.endsWith("CLEANUP_AVATARS")) {
            handleMissingAvatars(sdkContext);
        } else if(action.endsWith("CLEANUP_TEMP_FILES")) {
            handleTempFiles(sdkContext);
        } else if(action.endsWith("CLEANUP_EXPIRATION")) {
            handleMessageExpiration(sdkContext);
        } else if(action.endsWith("CLEANUP_TAGS")) {
            handleMissingTags(sdkContext);
        } else if(action.endsWith("CLEANUP_MESSAGE_MENTIONS")) {
            handleMissingMessageMentions(sdkContext);
        } else if(action.endsWith("UPDATE_TIMESTAMPS")) {
            updateDates(sdkContext);
        } else if(action.endsWith("CHECK_HAS_DUPLICATE_CONVERSION_MEMBERS")) {
            checkHasDuplicateConversationMembers(sdkContext);
        } else if(action.endsWith("CLEANUP_CALL_RECORDS")) {
            handleMissingCallRecords(sdkContext);
        } else if(action.endsWith("CLEANUP_DONE_TRANSACTIONS")) {
            EldeNorOrm.transactionModelAccess().deleteAllDoneTransactions(mContext, sdkContext.getUserId());
        } else if (action.endsWith("CLEANUP_NO_CONTENT_MESSAGES")) {
            handleActionCleanUpNoContentMessages(sdkContext);
        } else if (action.endsWith("CLEANUP_ON_START")) {
            handleCleanUpOnStart();
        } else {
            Log.w(TAG, "EntityCleanupService encountered unknown action: " + action);
        }
    }

    /**
     * Ensures all groups exist in the database.
     */
    private void handleMissingGroups(SdkContext sdkContext) {
        // Each re-sync below is gated on its own per-user flag, so it runs at most once per user.
        // The flag is set only after the loop finishes. If the sync throws, doWork catches the
        // exception, the flag stays false, and the next run of this action retries.
        if(mEntityCleanupPrefs.getMissingGroupsUpdated(sdkContext.getUserId())) {
            return;
        }

        ApiSyncResponse response = SyncOperations.getFullSyncResponse(sdkContext, "groups,group_members");
        if(CollectionUtils.isNotEmpty(response.getChangeSets())) {
            for(ApiSyncChangeSet changeSet : response.getChangeSets()) {
                if(changeSet != null && changeSet.getGroups() != null) {
                    SyncOperations.saveGroupData(sdkContext.getUserId(), changeSet, false);
                }
            }
        }
        mEntityCleanupPrefs.setMissingGroupsUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Re-syncs conversations so that conversation owners are brought down in case they were
     * missed.
     */
    private void handleMissingConversationOwners(SdkContext sdkContext) {
        if (mEntityCleanupPrefs.getMissingConversationOwnersUpdated(sdkContext.getUserId())) {
            return;
        }

        ApiSyncResponse response = SyncOperations.getFullSyncResponse(sdkContext, "conversations");
        if(CollectionUtils.isNotEmpty(response.getChangeSets())) {
            for(ApiSyncChangeSet changeSet : response.getChangeSets()) {
                if(changeSet != null && changeSet.getConversations() != null) {
                    SyncOperations.saveConversationData(sdkContext.getUserId(), changeSet, false);
                }
            }
        }
        mEntityCleanupPrefs.setMissingConversationOwnersUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Re-syncs avatars and users in case avatars were missed.
     */
    private void handleMissingAvatars(SdkContext sdkContext) {
        if (mEntityCleanupPrefs.getMissingAvatarsUpdated(sdkContext.getUserId())) {
            return;
        }

        ApiSyncResponse response = SyncOperations.getFullSyncResponse(sdkContext, "avatars,users");
        if(CollectionUtils.isNotEmpty(response.getChangeSets())) {
            for(ApiSyncChangeSet changeSet : response.getChangeSets()) {
                if(changeSet != null && changeSet.getAvatars() != null) {
                    SyncOperations.saveUserData(sdkContext.getUserId(), changeSet, false);
                }
            }
        }
        mEntityCleanupPrefs.setMissingAvatarsUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Re-syncs conversation members so that the is moderator attribute of ConversationMemberModel
     * is populated.
     *
     * @param sdkContext Context for the user we are doing this for.
     */
    private void handleMissingModeratorFlags(SdkContext sdkContext) {
        if (mEntityCleanupPrefs.getMissingModeratorFlagsUpdated(sdkContext.getUserId())) {
            return;
        }

        ApiSyncResponse response = SyncOperations.getFullSyncResponse(sdkContext, "conversation_members");
        if(CollectionUtils.isNotEmpty(response.getChangeSets())) {
            BaseApiEntityAccess dao = EldeNorOrm.conversationMemberModelAccess();

            for(ApiSyncChangeSet changeSet : response.getChangeSets()) {
                if(changeSet != null && changeSet.getConversationMembers() != null) {
                    dao.save(sdkContext.getUserId(), dao.fromParent(changeSet.getConversationMembers()));
                }
            }
        }
        mEntityCleanupPrefs.setMissingModeratorFlagsUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Re-syncs users so that user fields stored in separate columns in the database get
     * populated with data.
     */
    private void handleMissingUserFields(SdkContext sdkContext) {
        if (mEntityCleanupPrefs.getMissingUserFieldsUpdated(sdkContext.getUserId())) {
            return;
        }
        ApiSyncResponse apiSyncResponse = SyncOperations.getFullSyncResponse(sdkContext, "users");

        if(CollectionUtils.isNotEmpty(apiSyncResponse.getChangeSets())) {
            for(ApiSyncChangeSet changeSet : apiSyncResponse.getChangeSets()) {
                if(changeSet != null && changeSet.getUsers() != null) {
                    List<UserModel> users = EldeNorOrm.userModelAccess().fromParent(changeSet.getUsers());
                    EldeNorOrm.userModelAccess().save(sdkContext.getUserId(), users);
                }
            }
        }
        mEntityCleanupPrefs.setMissingUserFieldsUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Re-syncs clients so that client names are populated.
     *
     * @param sdkContext Context for the user we are doing this for.
     */
    private void handleMissingClientNames(SdkContext sdkContext) {
        if (mEntityCleanupPrefs.getMissingClientNamesUpdated(sdkContext.getUserId())) {
            return;
        }

        ApiSyncResponse response = SyncOperations.getFullSyncResponse(sdkContext, "clients");
        if(CollectionUtils.isNotEmpty(response.getChangeSets())) {
            for(ApiSyncChangeSet changeSet : response.getChangeSets()) {
                if(changeSet != null && changeSet.getClients() != null) {
                    List<ClientModel> clients = EldeNorOrm.clientModelAccess().fromParent(changeSet.getClients());
                    EldeNorOrm.clientModelAccess().save(sdkContext.getUserId(), clients);
                }
            }
        }
        Log.d(TAG, "Finished updating missing client names");
        mEntityCleanupPrefs.setMissingClientNamesUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Handles all failed entities.
     *
     * 1) Any failed Messages with null created_at are handled as send failures (only once)
     * 2) Any Messages with send_failed = -1, oid = null and sent_at not null and no pending
     *    transaction are handled as send failures.
     * 3) Any Conversations with oid = null and no pending transaction are removed
     * 4) Any Avatars with oid = null are removed
     */
    private void handleFailedEntities(SdkContext sdkContext) {
        // The null-created_at message pass runs only until it has completed once for this user.
        boolean shouldUpdateNullCreatedAt = !mEntityCleanupPrefs.getFailedMessagesUpdated(sdkContext.getUserId());
        List<MessageModel> nullCreatedAtMessages = null;
        List<MessageModel> unsentMessages;
        List<ConversationModel> unsentConversations;
        List<TransactionModel> unsentTransactions;
        List<AvatarModel> unsentAvatars;
        // All queries run under the entity-creation lock, so the entity lists and the
        // pending-transaction list come from one consistent view. Without it, an entity created
        // between two queries could show up with no transaction yet and be treated as failed. The
        // failure handling itself runs after the lock is released.
        synchronized (EntityCreationMutex.getInstance()) {
            if(shouldUpdateNullCreatedAt) {
                nullCreatedAtMessages = queryFailedMessagesWithNullCreatedAt(sdkContext.getUserId());
            }
            unsentMessages = queryUnsentMessages(sdkContext.getUserId());
            unsentConversations = queryUnsentConversations(sdkContext.getUserId());
            unsentTransactions = queryUnsentTransactions(sdkContext.getUserId());
            unsentAvatars = queryUnsentAvatars(sdkContext.getUserId());
        }

        if(nullCreatedAtMessages != null) {
            for(MessageModel message : nullCreatedAtMessages) {
                handleFailedMessage(sdkContext, message);
            }
            // This is set only after every message in the list has been handled. An exception
            // partway through leaves the flag false, so the pass repeats on the next run.
            mEntityCleanupPrefs.setFailedMessagesUpdated(sdkContext.getUserId(), true);
        }

        handleUnsentMessages(sdkContext, unsentMessages, unsentTransactions);
        handleUnsentConversations(sdkContext, unsentConversations, unsentTransactions);
        handleUnsentAvatars(sdkContext, unsentAvatars);
    }

    /**
     * Handles a list of unsent Messages. Any Message that does not have a corresponding transaction
     * should be marked as failed.
     */
    private void handleUnsentMessages(SdkContext sdkContext, List<MessageModel> unsentMessages,
                                      List<TransactionModel> unsentTransactions) {
        // Messages still covered by a pending transaction are in flight, not failed, so they are
        // skipped.
        for(MessageModel message : unsentMessages) {
            if(message != null && !transactionExists(message, unsentTransactions)) {
                handleFailedMessage(sdkContext, message);
            }
        }
    }

    /**
     * Handles a list of unsent Conversations. Any Conversation that does not have a corresponding
     * transaction should be removed
     */
    private void handleUnsentConversations(SdkContext sdkContext, List<ConversationModel> unsentConversations,
                                           List<TransactionModel> unsentTransactions) {
        for(ConversationModel conversation : unsentConversations) {
            if(conversation != null && !transactionExists(conversation, unsentTransactions)) {
                handleFailedEntity(EldeNorOrm.conversationModelAccess(), sdkContext.getUserId(), conversation);
            }
        }
    }

    /**
     * Handles a list of unsent Avatars. Any Avatar that does not have an oid
     * should be removed
     */
    private void handleUnsentAvatars(SdkContext sdkContext, List<AvatarModel> unsentAvatars) {
        // Avatars are removed without any transaction check, unlike messages and conversations.
        for(AvatarModel avatar : unsentAvatars) {
            if(avatar != null) {
                handleFailedEntity(EldeNorOrm.avatarModelAccess(), sdkContext.getUserId(), avatar);
            }
        }
    }

    /**
     * Returns all Messages that need to be marked as failed
     *
     * @param userId The user id to query with
     * @return List
     */
    private List<MessageModel> queryUnsentMessages(String userId) {
        // This selects messages that have a sent_at but never got a server oid, with send_failed =
        // -1. Those that also have no pending transaction are later marked as send failures.
        return queryUnsentEntities(EldeNorOrm.messageModelAccess(), userId,
                "oid IS NULL AND send_failed = -1 AND sent_at IS NOT NULL");
    }

    /**
     * Returns all Messages that have failed but do not have a created_at date and oid
     *
     * @param userId The user id to query with
     * @return List
     */
    private List<MessageModel> queryFailedMessagesWithNullCreatedAt(String userId) {
        return queryUnsentEntities(EldeNorOrm.messageModelAccess(), userId,
                "oid IS NULL AND send_failed = 1 AND created_at IS NULL");
    }

    /**
     * Returns all Conversations that are missing an oid
     *
     * @param userId The user id to query with
     * @return List
     */
    private List<ConversationModel> queryUnsentConversations(String userId) {
        // A null where clause falls back to "oid IS NULL" in queryUnsentEntities.
        return queryUnsentEntities(EldeNorOrm.conversationModelAccess(), userId, null);
    }

    /**
     * Returns all Avatars that are missing an oid
     *
     * @param userId The user id to query with
     * @return List
     */
    private List<AvatarModel> queryUnsentAvatars(String userId) {
        return queryUnsentEntities(EldeNorOrm.avatarModelAccess(), userId, null);
    }

    /**
     * Returns all TransactionModels that have not been processed yet
     *
     * @param userId The user id to query with
     * @return List
     */
    private List<TransactionModel> queryUnsentTransactions(String userId) {
        // This returns only transactions with done = -1; completed transactions are excluded.
        return EldeNorOrm.transactionModelAccess()
                .getAll(userId, null, "done = -1", null, null, true);
    }

    /**
     * Returns all entities for the given DAO that are missing an oid
     *
     * @param dao  The DAO to query with
     * @param userId The user id to query with
     * @param where The where conditions, optional
     * @return List
     */
    private <T extends ApiEntity & LocallyStored, P extends ApiEntity>
                        List<T> queryUnsentEntities(BaseApiEntityAccess<T, P> dao, String userId, String where) {
        // A null where clause means "every row with no server oid". A caller-supplied clause
        // replaces this default rather than adding to it, so it must include its own oid
        // condition.
        if(where == null) {
            where = "oid IS NULL";
        }
        return dao.getAll(userId, null, where, null, null, true);
    }

    /**
     * Given a list of TransactionModels and a ApiEntity, returns true if the ApiEntity
     * has a corresponding TransactionModel that still needs to be processed
     */
    private <T extends ApiEntity> boolean transactionExists(T entity, List<TransactionModel> transactions) {
        // An entity with no ref cannot be matched to a transaction, so it counts as having none.
        // The same applies when the transaction list is null or empty, and the entity is then
        // cleaned up.
        if(entity.getRef() == null || CollectionUtils.isEmpty(transactions)) {
            return false;
        }

        for(TransactionModel transaction : transactions) {
            if(transactionExists(entity, transaction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Given a TransactionModel and a ApiEntity, returns true if the ApiEntity
     * has a corresponding TransactionModel that still needs to be processed
     */
    private <T extends ApiEntity> boolean transactionExists(T entity, TransactionModel transaction) {
        if(transaction == null ||transaction.getChanges() == null) {
            return false;
        }

        // Only messages and conversations are looked up in a transaction's changes. Any other
        // entity type yields null here and never matches.
        List<? extends ApiEntity> transactionEntities = null;
        if(entity instanceof ApiMessage) {
            transactionEntities = transaction.getChanges().getMessages();

        } else if(entity instanceof ApiConversation) {
            transactionEntities = transaction.getChanges().getConversations();
        }

        if(transactionEntities != null) {
            for(ApiEntity transactionEntity : transactionEntities) {
                // Matching is by ref, not by oid, because unsent entities have no oid yet.
                if(transactionEntity != null && transactionEntity.getRef().equals(entity.getRef())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles a failed Message by marking it as failed.
     *
     * @param sdkContext Context for user we are cleaning up
     * @param message The failed Message
     */
    private void handleFailedMessage(SdkContext sdkContext, MessageModel message) {
        Log.d(TAG, "Cleaning up failed message " + message.getRef());
        EldeNorOrm.messageModelAccess().handleSendFailed(sdkContext.getUserId(), message, false);
    }

    /**
     * Handles a failed ApiEntity that is not a Message. In this case, we will just delete the entity since
     * it has no oid and no records in the db can be associated with it.
     *
     * @param access The dao access for this ApiEntity type
     * @param userId The userId we are cleaning up for
     * @param entity The failed entity
     */
    private <T extends ApiEntity & LocallyStored, P extends ApiEntity>
                void handleFailedEntity(BaseApiEntityAccess<T, P> access, String userId, T entity) {
        Log.d(TAG, "Cleaning up failed " + access.getName() + " " + entity.getRef());
        // A delete count below 1 means the row was already gone or the delete failed. This is only
        // logged and processing continues.
        if(access.delete(userId, entity) < 1) {
            Log.w(TAG, "Failed to update unsent entity for cleanup");
        }
    }

    /**
     * Removes temp files from the external pictures directory.
     */
    private void handleTempFiles(SdkContext sdkContext) {
        // Every file in the app's external pictures directory is treated as temporary and deleted.
        // Results of delete() are ignored, and subdirectories that still have contents will not be
        // removed.
        File picturesDirectory = EldeNorOrm.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (picturesDirectory != null && picturesDirectory.exists() && picturesDirectory.isDirectory()) {
            File[] files = picturesDirectory.listFiles();
            // listFiles() returns null if the directory cannot be read, which is handled the same
            // as an empty directory.
            if (files != null && files.length > 0) {
                Log.d(TAG, "Deleting " + files.length + " temp files...");
                for (File tempFile : files) {
                    tempFile.delete();
                }
                Log.d(TAG, "Temp file cleanup complete");
            }
        }

    }

    /**
     * Removes all messages that are now past their expiration
     */
    private void handleMessageExpiration(SdkContext sdkContext) {
        List<MessageModel> messages = queryExpiringMessages(sdkContext.getUserId());
        if(CollectionUtils.isNotEmpty(messages)) {
            // The current time is passed in, so that helper decides which of these messages are
            // actually past their expiry.
            ExpireMessageHelper.removeExpiredMessages(sdkContext, messages, new Date());
        }
    }

    /**
     * Ensures all tags exist in the database.
     */
    private void handleMissingTags(SdkContext sdkContext) {
        if(mEntityCleanupPrefs.getMissingTagsUpdated(sdkContext.getUserId())) {
            return;
        }

        ApiSyncResponse response = SyncOperations.getFullSyncResponse(sdkContext, "tags");
        if(CollectionUtils.isNotEmpty(response.getChangeSets())) {
            for(ApiSyncChangeSet changeSet : response.getChangeSets()) {
                if(changeSet != null && changeSet.getTags() != null) {
                    SyncOperations.saveTagData(sdkContext.getUserId(), changeSet, false);
                }
            }
        }
        mEntityCleanupPrefs.setMissingTagsUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Ensures all MessageMentions exist in the database.
     */
    private void handleMissingMessageMentions(SdkContext sdkContext) {
        if(mEntityCleanupPrefs.getMissingMessageMentionsUpdated(sdkContext.getUserId())) {
            return;
        }

        ApiSyncResponse response = SyncOperations.getFullSyncResponse(sdkContext, "message_mentions");
        if(CollectionUtils.isNotEmpty(response.getChangeSets())) {
            for(ApiSyncChangeSet changeSet : response.getChangeSets()) {
                if(changeSet != null && changeSet.getMessageMentions() != null) {
                    SyncOperations.saveMessageMentionsData(sdkContext.getUserId(), changeSet, false);
                }
            }
        }
        mEntityCleanupPrefs.setMissingMessageMentionsUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Fixes the stored timestamps of all tables so that all timestamps are saved in the same
     * format.
     */
    private void updateDates(SdkContext sdkContext) {
        String userId = sdkContext.getUserId();
        if(mEntityCleanupPrefs.getDatesUpdated(userId)) {
            return;
        }

        // The "base" user id holds tables that are not tied to a user, such as transactions and
        // devices. The per-user set follows in the next call.
        fixTimestamps("base",
                EldeNorOrm.transactionModelAccess(),
                EldeNorOrm.environmentModelAccess(),
                EldeNorOrm.managementActionModelAccess(),
                EldeNorOrm.policyStatementModelAccess(),
                EldeNorOrm.deviceModelAccess(),
                EldeNorOrm.registrationModelAccess());

        fixTimestamps(userId,
                EldeNorOrm.transactionModelAccess(),
                EldeNorOrm.clientModelAccess(),
                EldeNorOrm.deviceModelAccess(),
                EldeNorOrm.keyModelAccess(),
                EldeNorOrm.userModelAccess(),
                EldeNorOrm.auditorModelAccess(),
                EldeNorOrm.avatarModelAccess(),
                EldeNorOrm.messageAttachmentModelAccess(),
                EldeNorOrm.messageCipherModelAccess(),
                EldeNorOrm.messageMentionModelAccess(),
                EldeNorOrm.messageModelAccess(),
                EldeNorOrm.messageRecipientModelAccess(),
                EldeNorOrm.conversationGroupModelAccess(),
                EldeNorOrm.conversationMemberModelAccess(),
                EldeNorOrm.conversationModelAccess(),
                EldeNorOrm.tagGroupModelAccess(),
                EldeNorOrm.tagModelAccess(),
                EldeNorOrm.contactEmailModelAccess(),
                EldeNorOrm.contactModelAccess(),
                EldeNorOrm.contactPhoneModelAccess(),
                EldeNorOrm.groupMemberModelAccess(),
                EldeNorOrm.groupModelAccess(),
                EldeNorOrm.inviteModelAccess(),
                EldeNorOrm.organizationModelAccess(),
                EldeNorOrm.orgEnrollmentModelAccess());

        mEntityCleanupPrefs.setDateUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Safely fix timestamps; if an error occurs print it out and keep walking through the chunk of
     * tables.
     *
     * @param userId User whose timestamps we are fixing.
     * @param accessors The classes to fix.
     */
    private void fixTimestamps(String userId, BaseEntityAccessor...accessors) {
        // Each table is fixed independently, so one failing table does not stop the others.
        // Failures are only logged, and the dates flag is still set afterwards.
        for (BaseEntityAccessor access : accessors) {
            try {
                access.fixTimestamps(userId);
            } catch(Exception e) {
                Log.e(TAG, "Failed to fix timestamps for table: " + access.getName(), e);
            }
        }
    }

    /**
     * Checks whether there are multiple ConversationMember records for the same conversation and
     * user, and re-syncs the conversation members if so.
     */
    private void checkHasDuplicateConversationMembers(SdkContext sdkContext) {
        if (mEntityCleanupPrefs.getCheckedHasDuplicateConversationMembers(sdkContext.getUserId())) {
            return;
        }

        // The server re-sync runs only when duplicates exist. The check flag is set either way, so
        // this check happens once per user.
        if (EldeNorOrm.conversationMemberModelAccess().hasDuplicates(sdkContext.getUserId())) {
            ApiSyncResponse response = SyncOperations.getFullSyncResponse(sdkContext, "conversation_members");
            if(CollectionUtils.isNotEmpty(response.getChangeSets())) {
                for(ApiSyncChangeSet changeSet : response.getChangeSets()) {
                    if(changeSet != null && changeSet.getConversationMembers() != null) {
                        SyncOperations.saveConversationData(sdkContext.getUserId(), changeSet, false);
                    }
                }
            }
        }
        mEntityCleanupPrefs.setCheckedHasDuplicateConversationMembers(sdkContext.getUserId(), true);
    }

    /**
     * Re-syncs call records in case we missed them.
     */
    private void handleMissingCallRecords(SdkContext sdkContext) {
        if (mEntityCleanupPrefs.getMissingCallRecordUpdated(sdkContext.getUserId())) {
            return;
        }

        ApiSyncResponse response = SyncOperations.getFullSyncResponse(sdkContext, "conference_users,conference_calls,conference_callers,clients");
        if(CollectionUtils.isNotEmpty(response.getChangeSets())) {
            for(ApiSyncChangeSet changeSet : response.getChangeSets()) {
                // Every non-null change set is saved in full, not only the call-record parts.
                if(changeSet != null) {
                    SyncOperations.save(sdkContext.getUserId(), changeSet, false);
                }
            }
        }
        mEntityCleanupPrefs.setMissingCallRecordsUpdated(sdkContext.getUserId(), true);
    }

    /**
     * Returns all messages that must be expired
     */
    private List<MessageModel> queryExpiringMessages(String userId) {
        // "valid_until > ''" selects rows whose valid_until is non-empty. Together with expired =
        // -1, this limits the pass to messages that have an expiry and have not been expired yet.
        String where = "valid_until > '' AND expired = -1";
        return EldeNorOrm.messageModelAccess().getAll(userId, null, where, null,
                null, true);
    }

    /**
     * Deletes all messages that have no content
     */
    private void handleActionCleanUpNoContentMessages(SdkContext sdkContext) {
        boolean cleanUp = mEntityCleanupPrefs.getNoContentMessagesDeleted(sdkContext.getUserId());
        if (cleanUp) {
            return;
        }

        MessageModel$$OrmAccessor access = EldeNorOrm.messageModelAccess();
        List<MessageModel> messages =  access.getAllNoContentMessages(sdkContext.getUserId());
        // Deletes run one message at a time. The flag is set only after all of them finish, so a
        // failure partway through means the whole pass reruns.
        for (MessageModel message : messages) {
            access.delete(sdkContext.getUserId(), message);
        }

        Log.d(TAG, "Cleared " + messages.size() + " messages");

        mEntityCleanupPrefs.setNoContentMessagesDeleted(sdkContext.getUserId(), true);
    }

    /**
     * Cleanup to run when the client starts.
     */
    private void handleCleanUpOnStart() {
        // If we ever have anything that needs to be cleared if a user starts the client we can put
        // it here.
    }
    //endregion

}
