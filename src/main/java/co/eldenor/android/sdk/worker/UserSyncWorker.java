/*
 * Runs one sync cycle for a user and keeps the local transaction queue in step with the server.
 * doWork admits one running instance per process and calls performUserSync, which posts
 * SyncStarted and SyncFinished around performNextSync. performNextSync first fails any queued
 * conference deletions, then picks the next pending transaction, retrying failed ones up to a
 * resource-defined maximum. Entity accessors may rewrite its change set before performSyncSince
 * sends it, and the returned syncedAt is saved on the client record. Failures are routed by
 * exception type to handlers that finalize the transaction as failed and rethrow. The static
 * running instance, cancel flag and delete-id list are shared across instances.
 */
package co.eldenor.android.sdk.worker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import co.eldenor.android.orm.BaseEntityAccessor;
import co.eldenor.android.sdk.R;
import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.event.CallCreationFailedEvent;
import co.eldenor.android.sdk.event.ClientUpgradeRequired;
import co.eldenor.android.sdk.event.RefreshTokenExpired;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.event.SyncFinished;
import co.eldenor.android.sdk.event.SyncStarted;
import co.eldenor.android.sdk.event.UserLogout;
import co.eldenor.android.sdk.exception.SyncFailedException;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.locks.ClientSyncedAtMutex;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel$$OrmAccessor;
import co.eldenor.android.sdk.model.local.TransactionModel;
import co.eldenor.android.sdk.operation.BaseSyncWorker;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.service.SyncArguments;
import co.eldenor.android.sdk.service.UserSyncService;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiConferenceCall;
import co.eldenor.client.api.ApiConferenceCaller;
import co.eldenor.client.api.ApiConferenceUser;
import co.eldenor.client.api.ApiResponseMessage;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiSyncResponse;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.exception.DeprecatedClientVersionException;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.social.InvalidAuthorizationException;

/**
 * Supplies the transaction lifecycle around the base class's performSyncSince, and reports back
 * through the onPostCompleted and onGetCompleted overrides.
 */
public class UserSyncWorker extends BaseSyncWorker {

    private static String TAG = "UserSyncWorker";
    private static final String INVALID_REFRESH_TOKEN_BODY_TEXT = "invalid refresh token";
    private static final String ACCESS_DENIED_EXCEPTION_KEY = "AccessDeniedException";

    /**
     * Comma-separated values copied into every SyncArguments by generateBaseSyncArgs; the includes
     * list names the entity kinds requested in each sync response.
     */
    private static final String DEFAULT_FILTERS = "message_recipients_for_current_user,"
            + "message_ciphers_for_current_device";

    private static final String DEFAULT_INCLUDES = "auditors,avatars,clients,contacts,conversations,"
            + "conversation_groups,conversation_members,"
            + "devices,groups,group_members,invites,keys,messages,message_attachments,"
            + "message_ciphers,message_recipients,message_mentions,organizations,org_enrollments,"
            + "users,tags,conference_users,conference_calls,conference_callers";

    private Context mContext;
    private SdkContext mSdkContext;
    private boolean mScheduleSync;
    /**
     * Static, so a logout seen by any instance stops every running or later sync until
     * setCancelSync(false) clears it. It is read in doWork and on each pass of the
     * getNextTransaction loop.
     */
    private static boolean sCancelSync;
    /**
     * Synchronized because ids are added from callers' threads while performNextSync drains the
     * list on the sync thread.
     */
    private static List<Long> sTransactionsToDeleteIds = Collections.synchronizedList(
            new ArrayList<Long>());
    private static List<Long> sPriorityTransactions = Collections.synchronizedList(
            new ArrayList<Long>());

    /**
     * Queued ids are only acted on at the start of the next performNextSync, which fails each
     * transaction through the conference failure handler and then drops the id.
     */
    public static void addDeleteTransactionId(Long id) {
        sTransactionsToDeleteIds.add(id);
        Log.d(TAG, "Added transaction to delete, id " + id);
    }

    public static void removeDeleteTransactionId(Long id) {
        sTransactionsToDeleteIds.remove(id);
    }

    public static void addPriorityTransactionId(Long id) {
        Log.d(TAG, "Added transaction to priority, id " + id);
    }

    /**
     * Delivered only while this instance is registered, that is from construction until doWork
     * returns.
     */
    @Subscribe
    public void onUserLogout(UserLogout event) {
        Log.d(TAG, "Log user out");
        // Stop any running or upcoming sync from continuing
        sCancelSync = true;
    }

    /**
     * Holds the instance currently inside doWork; null means no sync is running.
     */
    private static UserSyncWorker sRunning; // singleton pattern to prevent 2 sync runs per app

    /**
     * Synchronized so the check and the assignment happen as one step: of two concurrent callers,
     * only the first gets its own instance back and the other gets null.
     */
    private static synchronized UserSyncWorker setCurrent(UserSyncWorker worker) {
        if (sRunning == null) {
            sRunning = worker;
            return worker;
        }

        return null;
    }

    private static synchronized void resetCurrent() {
        sRunning = null;
    }

    /**
     * Registers on the event bus so that onUserLogout can cancel this run; doWork unregisters on
     * every path, so each instance is meant to run doWork once.
     */
    public UserSyncWorker(Context context, SdkContext sdkContext) {
        super(context);
        mContext = context;
        mSdkContext = sdkContext;
        SdkEventBus.getInstance().register(this);
    }

    @Override
    public SdkContext getSdkContext() {
        return mSdkContext;
    }

    /**
     * Runs a single user sync on the calling thread.
     */
    public static void performUserSyncOnly(Context context, SdkContext sdkContext) {
        UserSyncWorker userSyncWorker = new UserSyncWorker(context, sdkContext);
        // Goes through the same singleton guard, so it returns without syncing when another sync
        // already holds the running slot.
        userSyncWorker.doWork();
    }

    /**
     * Sets whether running and upcoming syncs should be cancelled.
     */
    public static void setCancelSync(boolean cancel) {
        // Apart from this setter, nothing in this class sets the flag back to false, so after a
        // logout syncs stay cancelled until a caller resets it.
        sCancelSync = cancel;
    }

    @Override
    public void doWork() {
        // we are using a singleton pattern so if for some reason an instance is already running
        // this will keep another from running simultaneously
        if (setCurrent(this) == null) {
            SdkEventBus.getInstance().unregister(this);
            return;
        }

        try {
            // A null SdkContext or a pending cancel skips the network work entirely, but the
            // singleton slot is still taken and released.
            if (mSdkContext != null && !sCancelSync) {
                performUserSync(mSdkContext);
            }

            // Once the sync is complete, schedule another one if indicated
            if (!sCancelSync && this.isScheduleSync()) {
                // mScheduleSync is set either by onGetCompleted when the server asks for a short
                // delay or by performNextSync when more transactions remain queued.
                if (mSdkContext != null) {
                    // Create an intent to start another sync for the user
                    Intent intent = SdkServiceLauncher.generateSdkServiceIntent(
                            mSdkContext.getUserId(), "SYNC");

                    // Create and add a WorkItem to the Work Queue
                    WorkItem workItem = new WorkItem(JobSchedulerConstants.ID_USER_SYNC_SERVICE,
                            new ComponentName(mContext, UserSyncService.class), intent);
                    // The follow-up is queued as a WorkItem for UserSyncService with the user-sync
                    // job id; setNeedsScheduling tells the base class that the queue now has work
                    // to schedule.
                    getQueue().enqueueWork(workItem);
                    setNeedsScheduling(true);
                }
            }
        } finally {
            // Released in finally so that an exception escaping performUserSync cannot leave the
            // slot taken and block every later sync.
            resetCurrent();
        }

        SdkEventBus.getInstance().unregister(this);
    }

    @Override
    public void onPostCompleted(SyncArguments syncArguments, boolean syncSuccess) {
        // A POST without a transaction has nothing to finalize; otherwise the transaction is
        // deleted on success or marked failed on failure.
        if (syncArguments.getTransaction() != null) {
            finalizeTransaction(syncArguments.getUserId(), syncArguments.getTransaction(),
                    syncSuccess);
        }
    }

    @Override
    public void onGetCompleted(
            SyncArguments syncArguments, ApiSyncResponse syncResponse, boolean syncSuccess) {
        // If the sync response indicates a small delay before the next sync should be sent
        // schedule a reschedule of sync at the conclusion of the currently running sync
        Long delay = syncResponse.getFetchDelay();
        // For example, a fetch delay of 5 schedules a follow-up sync once this run ends, while 10,
        // a larger value or null leaves mScheduleSync unchanged.
        if (delay != null && delay < 10L) {
            mScheduleSync = true;
        }
    }

    private boolean isScheduleSync() {
        return mScheduleSync;
    }

    private void performUserSync(SdkContext sdkContext) {
        // When the client was flagged deprecated earlier, the stored message is posted again and
        // the sync ends at once, still sending SyncFinished so listeners waiting on it are
        // released.
        if (SdkContext.isClientDeprecated()) {
            postClientUpgradeRequiredEvent(sdkContext.getUserId(),
                    SdkContext.getClientDeprecatedMessage());
            SdkContext.getEventBus().post(new SyncFinished(sdkContext.getUserId()));
            return;
        }

        // Offline is not an error: the sync is skipped and SyncFinished is posted, with no
        // transaction touched.
        if (!NetworkUtils.isOnline(mContext)) {
            SdkContext.getEventBus().post(new SyncFinished(sdkContext.getUserId()));
            return;
        }

        // Swaps in a thread stats tag for this sync's network traffic and keeps the old one so
        // finally can restore it even when the sync throws.
        int previousThreadStats = NetworkUtils.getAndSetThreadStatsTag(10001);
        try {
            SdkContext.getEventBus().post(new SyncStarted(sdkContext.getUserId()));
            // The lock is held over the whole read, send and save of the client's syncedAt, so
            // other code synchronizing on the same mutex cannot change it in between.
            synchronized (ClientSyncedAtMutex.INSTANCE) {
                performNextSync(sdkContext);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught during sync", e);
        } finally {
            NetworkUtils.getAndSetThreadStatsTag(previousThreadStats);
        }

        SdkContext.getEventBus().post(new SyncFinished(sdkContext.getUserId()));
    }

    /**
     * On success the transaction row is deleted; on failure it is kept with processing cleared and
     * failed set, and becomes done once its retryCount reaches the maximum. Either way, the
     * accessors then see the outcome through onSyncPostResponse. A zero row count from the delete
     * or update is treated as fatal.
     */
    private void finalizeTransaction(String userId, TransactionModel transaction,
            boolean success) {
        ArgUtils.notNull(transaction, "transaction");
        if (success) {
            if (EldeNorOrm.transactionModelAccess().delete(userId, transaction) < 1) {
                throw new RuntimeException("Failed to delete successfully processed "
                        + "transaction record");
            }
        } else {
            transaction.setProcessing(false);
            transaction.setFailed(true);

            // With a maximum of 3, a transaction already retried to count 3 is given up here on
            // its next failure, while one at count 2 stays eligible for getNextTransaction to
            // retry.
            if (transaction.getRetryCount() >= mContext.getResources().getInteger(
                    R.integer.eldenor_sync_max_retries)) {
                Log.w(TAG, "Max number of transaction retry failures reached, "
                        + "giving up on this one");
                transaction.setDone(true);
            }

            if (EldeNorOrm.transactionModelAccess().update(userId, transaction) < 1) {
                throw new RuntimeException("Failed to finalize processed transaction record");
            }
        }

        // Accessors are told to keep the change set only while the transaction can still be
        // retried; once done, nothing will resend it.
        boolean preserveChangeSetForRetry = !Boolean.TRUE.equals(transaction.getDone());
        if (transaction.getChanges() != null) {
            onSyncPostResponse(userId, transaction.getChanges(), success,
                    preserveChangeSetForRetry);
        }
    }

    /**
     * Three steps in a fixed order: fail queued conference deletions, prepare and send the next
     * transaction (or none, which still fetches changes), then decide whether another sync is
     * needed.
     */
    private void performNextSync(SdkContext sdkContext) {
        SyncArguments syncArguments = generateBaseSyncArgs(sdkContext);

        // Mark transactions queued for deletion as failed first
        if (!sTransactionsToDeleteIds.isEmpty()) {
            BaseEntityAccess transactionModelAccess = EldeNorOrm.transactionModelAccess();
            // Iterates over a copy, so ids can be removed, and new ones added by other threads,
            // without disturbing the loop.
            for (Long localId : new ArrayList<>(sTransactionsToDeleteIds)) {
                TransactionModel transaction = (TransactionModel) transactionModelAccess.get(
                        sdkContext.getUserId(), localId);
                // The transaction is attached to syncArguments so that finalizeFailedTransaction
                // inside the conference handler acts on it; change sets matching no conference
                // rule are left untouched.
                if (transaction != null && transaction.getChanges() != null) {
                    syncArguments.setTransaction(transaction);
                    handleConferenceSyncFailedException(sdkContext, syncArguments,
                            transaction.getChanges());
                    Log.d(TAG, "Marking transaction as failed, id " + transaction.getLocalId());
                }

                // Removed even when the record was missing or had no changes, so each queued id is
                // handled at most once.
                removeDeleteTransactionId(localId);
            }
        }

        // Get the next transaction that needs to be sent to the server
        TransactionModel transactionModel = getNextTransaction(sdkContext);

        if (transactionModel != null) {
            // Accessors may empty a change set, for instance when nothing is left to send; such a
            // transaction is finalized as successful and the sync proceeds as a plain fetch.
            if (updateTransactionChanges(sdkContext.getUserId(), transactionModel)) {
                if (transactionModel.getChanges() == null) {
                    finalizeTransaction(sdkContext.getUserId(), transactionModel, true);
                    transactionModel = null;
                }
            } else {
                // A failed pre-sync update finalizes the transaction as failed, which counts
                // toward its retries, and the sync still runs without it.
                Log.w(TAG, "Transaction update failed prior to sync, continuing with empty "
                        + "changeSet");
                finalizeTransaction(sdkContext.getUserId(), transactionModel, false);
                transactionModel = null;
            }
        }

        syncArguments.setTransaction(transactionModel);
        boolean success = performUserSync(sdkContext, syncArguments);
        // A follow-up sync is considered after every successful sync while the device is still
        // online: a transaction saved while this sync ran had its own sync request skipped.
        if (success && NetworkUtils.isOnline(mContext)) {
            // Schedule another sync if more transactions are pending and none is scheduled yet
            if (!mScheduleSync) {
                // Left alone when onGetCompleted already asked for a follow-up; otherwise a
                // follow-up is requested only while another pending transaction exists.
                mScheduleSync = isThereNextTransaction(sdkContext);
            }
        }
    }

    /**
     * Returns true only when the server returned a syncedAt and any attached transaction did not
     * end up failed. Exceptions from the failure handlers are not caught here and propagate to the
     * outer performUserSync.
     */
    private boolean performUserSync(SdkContext sdkContext, SyncArguments syncArguments) {
        ClientModel clientModel = EldeNorOrm.clientModelAccess().get(syncArguments.getUserId(),
                sdkContext.getClientId());
        ArgUtils.notNull(clientModel, "Client record");
        // The since value is the client's last syncedAt, or the user's creation time for a client
        // that has never synced.
        syncArguments.setSince(generateSinceParameter(syncArguments.getUserId(),
                clientModel.getSyncedAt()));
        Date fetchedSyncedAt;
        try {
            try {
                fetchedSyncedAt = performSyncSince(syncArguments);
            } catch (InvalidAuthorizationException e) {
                Log.e(TAG, "Attempting connection refresh");
                sdkContext.getConnection().refresh();
                fetchedSyncedAt = performSyncSince(syncArguments);
            }
        } catch (Exception e) {
            handleSyncException(sdkContext, syncArguments, e);
            fetchedSyncedAt = null;
        }

        // Failure is read from the transaction's flag, which onPostCompleted or a handler sets
        // through finalizeTransaction.
        boolean syncSuccess = syncArguments.getTransaction() == null
                || !Boolean.TRUE.equals(syncArguments.getTransaction().getFailed());
        if (fetchedSyncedAt != null) {
            ClientModel updatedModel = new ClientModel();
            updatedModel.copyIdentityData(clientModel);
            updatedModel.setSyncedAt(fetchedSyncedAt);
            // The initial sync marker is set only once, on the first sync that returns a syncedAt:
            // the last local message id, or the client id when no message exists.
            if (clientModel.getInitialSyncMarker() == null) {
                String initialMarker = getInitialSyncMarker(sdkContext);
                updatedModel.setInitialSyncMarker(initialMarker != null ? initialMarker
                        : clientModel.getId());
            }
            EldeNorOrm.clientModelAccess().save(syncArguments.getUserId(), updatedModel);
        } else {
            // Without a syncedAt the client record is not saved, so the next sync reuses the same
            // since value.
            syncSuccess = false; // edge case, syncedAt wasn't returned so we don't know when next
            // to expect sync
            Log.w(TAG, "No syncedAt field returned from server, unable to update client's last "
                    + "sync time");
        }

        return syncSuccess;
    }

    /**
     * Supplies the id that getInitialSyncMarker falls back from when no message exists yet.
     */
    private String getInitialSyncMarker(SdkContext sdkContext) {
        return EldeNorOrm.messageModelAccess().getLastId(sdkContext.getUserId());
    }

    /**
     * Every branch ends in a thrown RuntimeException, so the caller's assignment after this call
     * is only reached if a handler returns normally.
     */
    private void handleSyncException(SdkContext sdkContext, SyncArguments syncArguments,
            Exception e) {
        if (e instanceof SyncFailedException) {
            handleSyncFailedException(sdkContext, syncArguments, (SyncFailedException) e);
        } else if (e instanceof DeprecatedClientVersionException) {
            handleDeprecatedClientException(syncArguments, (DeprecatedClientVersionException) e);
        } else if (e instanceof InvalidAuthorizationException) {
            handleEldeNorError(syncArguments, e);
        } else {
            handleUnknownSyncException(syncArguments, e);
        }
    }

    /**
     * Only a failure whose response carries a message goes through the conference handling; a bare
     * failure just counts one retry and rethrows.
     */
    private void handleSyncFailedException(SdkContext sdkContext, SyncArguments syncArguments,
            SyncFailedException sfe) {
        if (sfe.getResponse() != null && sfe.getResponse().getMessage() != null) {
            ApiResponseMessage message = sfe.getResponse().getMessage();

            // Access denied won't succeed on retry, so max out the retry count
            if (ACCESS_DENIED_EXCEPTION_KEY.equals(message.getKey())) {
                finalizeFailedTransaction(syncArguments, true);
            } else {
                finalizeFailedTransaction(syncArguments, false);
            }

            handleConferenceSyncFailedException(sdkContext, syncArguments,
                    syncArguments.getTransaction().getChanges());
            Log.d(TAG, sfe.getMessage());
            throw new RuntimeException(message.getText());
        } else {
            finalizeFailedTransaction(syncArguments, false);
            throw new RuntimeException(sfe.getMessage());
        }
    }

    /**
     * Gives up on failed conference transactions without retrying, marks their records as
     * failed and, for creation events, posts a call creation failure.
     */
    private void handleConferenceSyncFailedException(SdkContext sdkContext,
            SyncArguments syncArguments, ApiSyncChangeSet changeSet) {

        // Branches are tested in order and at most one runs. The caller check comes before the
        // update check, so a conference_call_updated change set that carries callers is judged
        // only by whether its first caller left without joining.
        if ("conference_user_created".equals(changeSet.getEventType())) {
            finalizeFailedTransaction(syncArguments, true);
            markConferenceRecordAsFailed(sdkContext, changeSet);
            // Only the three creation branches post CallCreationFailedEvent, each with the id of
            // the first conference call in the change set.
            SdkEventBus.getInstance().post(new CallCreationFailedEvent(
                    changeSet.getConferenceCalls().get(0).getId(), "Conference User sync failed"));

        } else if ("conference_call_created".equals(
                changeSet.getEventType())) {
            finalizeFailedTransaction(syncArguments, true);
            markConferenceRecordAsFailed(sdkContext, changeSet);
            SdkEventBus.getInstance().post(new CallCreationFailedEvent(
                    changeSet.getConferenceCalls().get(0).getId(), "Conference Call sync failed"));

        } else if ("conference_caller_created".equals(
                changeSet.getEventType()) || "conference_caller_accept_call".equals(
                        changeSet.getEventType()) || "conference_caller_reject_call".equals(
                        changeSet.getEventType())) {
            finalizeFailedTransaction(syncArguments, true);
            markConferenceRecordAsFailed(sdkContext, changeSet);
            SdkEventBus.getInstance().post(new CallCreationFailedEvent(
                    changeSet.getConferenceCalls().get(0).getId(), "Conference Caller sync failed"));

        } else if ("conference_caller_incoming_call".equals(
                changeSet.getEventType())) {
            finalizeFailedTransaction(syncArguments, true);
            markConferenceRecordAsFailed(sdkContext, changeSet);

        } else if ("conference_caller_join_call".equals(
                changeSet.getEventType())) {
            finalizeFailedTransaction(syncArguments, true);
            markConferenceRecordAsFailed(sdkContext, changeSet);

        } else if ("conference_caller_start_call".equals(
                changeSet.getEventType())) {
            finalizeFailedTransaction(syncArguments, true);
            markConferenceRecordAsFailed(sdkContext, changeSet);

            // A caller that left without ever joining
        } else if (changeSet.getConferenceCallers() != null
                && changeSet.getConferenceCallers().size() > 0) {
            ApiConferenceCaller caller = changeSet.getConferenceCallers().get(0);

            if (caller.getJoinedAt() == null && caller.getLeftAt() != null) {
                finalizeFailedTransaction(syncArguments, true);
                markConferenceRecordAsFailed(sdkContext, changeSet);
            }

        } else if ("conference_call_updated".equals(
                changeSet.getEventType())) {
            finalizeFailedTransaction(syncArguments, true);
            markConferenceRecordAsFailed(sdkContext, changeSet);

            // A call that finished without ever starting
        } else if (changeSet.getConferenceCalls() != null
                && changeSet.getConferenceCalls().size() > 0) {
            ApiConferenceCall call = changeSet.getConferenceCalls().get(0);

            if (call.getStartedAt() == null && call.getFinishedAt() != null) {
                finalizeFailedTransaction(syncArguments, true);
                markConferenceRecordAsFailed(sdkContext, changeSet);
            }
        }
    }

    /**
     * Sets the status of the local conference users, calls or callers in the change set to
     * failed.
     */
    private void markConferenceRecordAsFailed(SdkContext sdkContext, ApiSyncChangeSet changeSet) {
        // The transaction may already have been finalized by the caller; without a context no
        // local record can be updated.
        if (sdkContext == null) {
            return;
        }

        // The else-if chain marks only the first non-null list, in the order users, calls,
        // callers. A change set carrying both users and calls marks only the users.
        if (changeSet.getConferenceUsers() != null) {
            ConferenceUserModel$$OrmAccessor accessor =
                    EldeNorOrm.conferenceUserModelAccess();
            for (ApiConferenceUser conferenceUser : changeSet.getConferenceUsers()) {
                Long localId = accessor.localIdFromRef(conferenceUser.getRef());
                // References with no local row are skipped, so records that were never stored
                // locally are ignored.
                if (localId != null) {
                    ConferenceUserModel conferenceUserModel =
                            accessor.get(sdkContext.getUserId(), localId, false, false);
                    conferenceUserModel.setStatus("failed");
                    accessor.save(sdkContext.getUserId(), conferenceUserModel);
                }
            }
        } else if (changeSet.getConferenceCalls() != null) {
            ConferenceCallModel$$OrmAccessor accessor =
                    EldeNorOrm.conferenceCallModelAccess();
            for (ApiConferenceCall conferenceCall : changeSet.getConferenceCalls()) {
                Long localId = accessor.localIdFromRef(conferenceCall.getRef());
                if (localId != null) {
                    ConferenceCallModel conferenceCallModel = accessor.get(sdkContext.getUserId(),
                            localId, false, false);
                    conferenceCallModel.setStatus("failed");
                    accessor.save(sdkContext.getUserId(), conferenceCallModel);
                }
            }
        } else if (changeSet.getConferenceCallers() != null) {
            ConferenceCallerModel$$OrmAccessor accessor =
                    EldeNorOrm.conferenceCallerModelAccess();

            for (ApiConferenceCaller conferenceCaller : changeSet.getConferenceCallers()) {
                Long localId = accessor.localIdFromRef(conferenceCaller.getRef());
                if (localId != null) {
                    ConferenceCallerModel conferenceCallerModel = accessor.get(
                            sdkContext.getUserId(),
                            localId, false, false);
                    conferenceCallerModel.setStatus("failed");
                    accessor.save(sdkContext.getUserId(), conferenceCallerModel);
                }
            }
        }
    }

    /**
     * Counts as an ordinary retryable failure for the transaction, then stores the message so
     * later syncs stop at the deprecation check in performUserSync.
     */
    private void handleDeprecatedClientException(SyncArguments syncArguments,
            DeprecatedClientVersionException dcve) {
        finalizeFailedTransaction(syncArguments, false);
        SdkContext.setClientDeprecatedMessage(dcve.getMessage());
        postClientUpgradeRequiredEvent(syncArguments.getUserId(), dcve.getMessage());
        throw new RuntimeException(dcve.getMessage());
    }

    /**
     * Posting errors are logged and swallowed so that a bus failure cannot replace the sync error
     * being reported.
     */
    private void postClientUpgradeRequiredEvent(String userId, String errorMessageText) {
        try {
            SdkContext.getEventBus().post(
                    new ClientUpgradeRequired(userId, errorMessageText));
        } catch (Exception e) {
            Log.w(TAG, "Failed to post clientUpgradeRequired exception", e);
        }
    }

    /**
     * Only InvalidAuthorizationException reaches here, so handleExpiredRefreshTokenError posts
     * RefreshTokenExpired and throws its own exception, which is the one that reaches the outer
     * catch.
     */
    private void handleEldeNorError(SyncArguments syncArguments, Exception e) {
        finalizeFailedTransaction(syncArguments, false);
        handleExpiredRefreshTokenError(syncArguments.getUserId(), e);
        Log.w(TAG, "Sync refresh failed with unexpected status code: " + e.getMessage());
        throw new RuntimeException(e.getMessage());
    }

    private void handleUnknownSyncException(SyncArguments syncArguments, Exception e) {
        finalizeFailedTransaction(syncArguments, false);
        Log.w(TAG, "Unknown exception encountered during sync", e);
        throw new RuntimeException(e.getMessage());
    }

    /**
     * When skipRetryIfOnlyOnce is true, retryCount is set to the maximum before finalizing, which
     * makes finalizeTransaction mark the transaction done. A null transaction makes this a no-op.
     */
    private void finalizeFailedTransaction(SyncArguments syncArguments,
            boolean skipRetryIfOnlyOnce) {
        if (syncArguments.getTransaction() != null) {
            if (skipRetryIfOnlyOnce) {
                // The send won't succeed, so set the transaction retry count to its max amount
                // to prevent it from being retried
                syncArguments.getTransaction().setRetryCount(Long.valueOf(
                        mContext.getResources().getInteger(R.integer.eldenor_sync_max_retries)));
            }
            finalizeTransaction(syncArguments.getUserId(), syncArguments.getTransaction(),
                    false);
        }
    }

    /**
     * Throwing here ends the sync with a message telling the user to re-authenticate, after
     * listeners have been told the refresh token expired.
     */
    private void handleExpiredRefreshTokenError(String userId, Exception e) {
        if (e != null && e instanceof InvalidAuthorizationException) {
            SdkContext.getEventBus().post(new RefreshTokenExpired(userId));
            throw new RuntimeException(
                    "Refresh token has expired, user must re-authenticate");
        }
    }

    /**
     * Builds fresh arguments for each sync from the user's identity and connection; the
     * transaction and since value are added later by performNextSync and performUserSync.
     */
    private SyncArguments generateBaseSyncArgs(SdkContext sdkContext) {
        SyncArguments syncArguments = new SyncArguments(
                sdkContext.getUserId(), sdkContext.getDeviceId(),
                sdkContext.getConnection(), sdkContext.getConnectionUrl());

        boolean chunkEnabled = mContext.getResources()
                .getBoolean(R.bool.eldenor_sync_chunk_enabled);

        if (chunkEnabled) {

            int chunkSize = mContext.getResources()
                    .getInteger(R.integer.eldenor_sync_chunk_size);

            // Use a fixed chunk size while a call is active
            if (ConferenceCallWorker.getIsCallActive()) {
                chunkSize = 50;
            }

            syncArguments.setChunkSize(chunkSize);
        }

        syncArguments.setIncludes(DEFAULT_INCLUDES);
        syncArguments.setFilters(DEFAULT_FILTERS);

        return syncArguments;
    }

    private String generateSinceParameter(String userId, Date clientsSyncedAt) {
        if (clientsSyncedAt == null) {
            // client has never synced with the EldeNor servers before
            ApiUser user = (ApiUser) EldeNorOrm.userModelAccess().get(userId, userId);
            Date clientCreatedAt = user.getCreatedAt();
            if (clientCreatedAt == null) {
                throw new RuntimeException("Failed to determine since parameter value for sync "
                        + "operation");
            }

            return StringUtils.formatDateIso(clientCreatedAt);
        } else {
            return StringUtils.formatDateIso(clientsSyncedAt);
        }
    }

    /**
     * Loops until it finds a sendable transaction, runs out, or sees a cancel. On return, the
     * transaction is persisted with processing set and a ref filled in, so a crash mid-send leaves
     * a record the next run can detect.
     */
    private TransactionModel getNextTransaction(SdkContext sdkContext) {
        TransactionModel transactionModel;
        // The stopped check only applies when the worker runs inside a JobIntentService; in any
        // other context only the cancel flag can end the loop early.
        JobIntentService syncService = mContext instanceof JobIntentService
                ? (JobIntentService) mContext : null;
        while (true) {
            transactionModel = fetchNextTransaction(sdkContext);

            if (transactionModel == null) {
                // No unsent transactions found

                break;
            }

            if (sCancelSync || (syncService != null && syncService.isStopped())) {
                // Sync was cancelled or the service stopped, return no transaction
                // to prevent the parent method from sending it
                transactionModel = null;

                break;
            }

            // A processing flag still set at fetch time belongs to a send that never finished, so
            // it is treated as a failure and goes through the retry budget below.
            if (Boolean.TRUE.equals(transactionModel.getProcessing())) {
                Log.v(TAG, "Encountered existing transaction with processing flag set"
                        + " to true, retrying...");

                transactionModel.setProcessing(false);
                transactionModel.setFailed(true);
            }

            if (!Boolean.TRUE.equals(transactionModel.getFailed())) {
                // We have found a transaction that has yet to succeed or fail
                break;
            }

            // The transaction was marked as failed previously so we'll attempt to retry it,
            // unless it has reached its max retry count
            if (retryTransaction(sdkContext, transactionModel)) {
                Log.v(TAG, "Retrying previously failed transaction...");
                break;
            }

            Log.w(TAG, "Max retries reached for transaction, trying to find another");
        }

        if (transactionModel == null) {
            return null;
        }

        transactionModel.setProcessing(true);
        // Sending needs a ref; a blank one is replaced by the ref the transaction accessor stores
        // for this local id.
        if (transactionModel.getChanges() != null
                && StringUtils.isBlank(transactionModel.getChanges().getRef())) {
            transactionModel.getChanges().setRef(EldeNorOrm.transactionModelAccess().getRef(
                    sdkContext.getUserId(), transactionModel.getLocalId()));
        }

        if (EldeNorOrm.transactionModelAccess().update(
                sdkContext.getUserId(), transactionModel) < 1) {
            throw new RuntimeException("Failed to update transaction processing state");
        }

        return transactionModel;
    }

    /**
     * Uses the same where clause as isThereNextTransaction, so the follow-up decision counts the
     * same rows this method picks from.
     */
    private TransactionModel fetchNextTransaction(SdkContext sdkContext) {
        return EldeNorOrm.transactionModelAccess().getFirst(sdkContext.getUserId(),
                null, "done = -1", null, null);
    }

    private boolean isThereNextTransaction(SdkContext sdkContext) {
        // Check to see if there are any other transactions queued
        return EldeNorOrm.transactionModelAccess().getCount(
                sdkContext.getUserId(),
                "done = -1", null) > 0;
    }

    /**
     * With a maximum of 3, a failed transaction at retryCount 0 is reset and sent as retry 1, and
     * one at 3 is marked done instead. Either way the change is written back at once.
     */
    private boolean retryTransaction(SdkContext sdkContext, TransactionModel transactionModel) {
        if (transactionModel.getRetryCount() < mContext.getResources().getInteger(
                R.integer.eldenor_sync_max_retries)) {
            transactionModel.setFailed(false);
            transactionModel.setRetryCount(transactionModel.getRetryCount() + 1);

            if (EldeNorOrm.transactionModelAccess().update(sdkContext.getUserId(),
                    transactionModel) < 1) {
                throw new RuntimeException("Unable to update failed transaction record for retry");
            }

            return true;
        }

        Log.w(TAG, "Max number of transaction retry failures reached, giving up on this one");
        transactionModel.setDone(true);

        if (EldeNorOrm.transactionModelAccess().update(sdkContext.getUserId(),
                transactionModel) < 1) {
            throw new RuntimeException("Failed to update failed transaction record as done");
        }

        return false;
    }

    private boolean updateTransactionChanges(String userId, TransactionModel transactionModel) {
        boolean changed = false;
        ApiSyncChangeSet changeSet = transactionModel.getChanges();
        try {
            for (BaseEntityAccessor accessor : EldeNorOrm.getInstance().getAccessorMap()
                    .values()) {
                if (accessor instanceof BaseApiEntityAccess) {
                    // The non-short-circuit or makes every accessor's onPreSync run even after an
                    // earlier one reported a change.
                    changed |= ((BaseApiEntityAccess) accessor).onPreSync(userId, changeSet);
                }
            }
        } catch (TransactionUpdateException e) {
            Log.e(TAG, "Transaction update failed: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Runtime exception caught during transaction update", e);
            return false;
        }

        // The transaction is rewritten only when some accessor changed its change set; an
        // exception from any accessor returns false before anything is saved.
        if (changed && EldeNorOrm.transactionModelAccess()
                .update(userId, transactionModel) < 1) {
            throw new RuntimeException("Failed to update transaction record prior to sync");
        }

        return true;
    }

    /**
     * Static, and driven only by the change set and flags passed in, so it affects only the
     * accessors' own state.
     */
    private static void onSyncPostResponse(String userId, ApiSyncChangeSet changeSet,
            boolean syncSuccess, boolean preserveChangeSetForRetry) {
        if (changeSet == null) {
            Log.w(TAG, "Null changeSet passed to onSyncPostResponse");
            return;
        }

        // Every BaseApiEntityAccess in the ORM's accessor map is notified, and the same change set
        // is handed to each.
        for (BaseEntityAccessor accessor : EldeNorOrm.getInstance().getAccessorMap().values()) {
            if (accessor instanceof BaseApiEntityAccess) {
                if (syncSuccess) {
                    ((BaseApiEntityAccess) accessor).onSyncSuccess(userId, changeSet);
                } else {
                    ((BaseApiEntityAccess) accessor).onSyncFailure(userId, changeSet,
                            preserveChangeSetForRetry);
                }
            }
        }
    }
}
