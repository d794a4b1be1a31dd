/*
 * Runs a device-level sync for one environment, at most one thread at a time, and only when the
 * device is online and the job's Intent names an environment. performDeviceSync loads the "base"
 * environment and device rows and builds sync arguments: the includes list, a since date, and a
 * transaction of any local policy statements and management actions still marked unsynced. It then
 * calls the base class performSyncSince. The onPostCompleted and onGetCompleted overrides mark
 * pushed rows as synced and re-run policy and action handling when relevant data changed. The
 * server date that comes back is saved as the device's syncedAt, which becomes the since value for
 * the next run.
 */
package co.eldenor.android.sdk.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.DeviceSyncFinishedEvent;
import co.eldenor.android.sdk.locks.DeviceSyncedAtMutex;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.android.sdk.model.api.ManagementActionModel;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.model.local.TransactionModel;
import co.eldenor.android.sdk.operation.DeviceOperations;
import co.eldenor.android.sdk.operation.ManagementOperations;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.BundleUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiManagementAction;
import co.eldenor.client.api.ApiPolicyStatement;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiSyncResponse;
import co.eldenor.client.api.EldeNor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.social.InvalidAuthorizationException;
import org.springframework.social.connect.Connection;

public class DeviceSyncService
        extends BaseSyncService {
    private static final String TAG = DeviceSyncService.class.getCanonicalName();
    /**
     * The two collections asked for on every request; they are the same two kinds that
     * onGetCompleted checks in each change set.
     */
    private static final String DEFAULT_INCLUDES = "policy_statements,management_actions";

    // public static API
    public static void enqueueWork(Context context, Intent work) {
        // Static entry point for callers; the Intent should carry an "environment_id" long, or
        // onHandleServiceWork does nothing with it.
        JobIntentService
                .enqueueWork(context, DeviceSyncService.class, JobSchedulerConstants.ID_DEVICE_SYNC_SERVICE, work);
    }

    @Override
    public boolean acquirePermit() {
        return false;
    }

    @Override
    public void scheduleMoreWork() {
    }

    @Override
    public void onHandleServiceWork(Intent intent, SdkContext context) {
        // Returning here happens before the extras are read, so an offline run posts no
        // DeviceSyncFinishedEvent.
        if (!NetworkUtils.isOnline(getApplicationContext())) {
            return;
        }

        Bundle extras = intent.getExtras();
        long environmentId = BundleUtils.extractLongExtra(extras, "environment_id", -1);
        // -1 is the default for a missing extra, so a job without an environment id is dropped
        // silently and no event is posted.
        if (environmentId != -1) {
            // Set the threads network activity tracking tag for the duration of processing the job
            int oldTag = NetworkUtils.getAndSetThreadStatsTag(10000);
            // Any exception from the sync, including the RuntimeExceptions thrown by
            // performDeviceSync, is logged and swallowed here, so the job itself never fails.
            try { // Ensure the network tag is reset in finally
                // Ensure multiple threads don't perform device sync simultaneously
                synchronized (DeviceSyncedAtMutex.INSTANCE) {
                    performDeviceSync(environmentId);
                }
            } catch (Exception exc) {
                Log.e(TAG, "Exception caught during device sync", exc);
            } finally {
                // Reset the network tag to what it was before we were called
                NetworkUtils.getAndSetThreadStatsTag(oldTag);
            }
            // Posted after the finally block, so it fires whether the sync succeeded or threw;
            // listeners learn that the attempt ended, not how.
            SdkContext.getEventBus().post(new DeviceSyncFinishedEvent());
        }
    }

    @Override
    public void refreshConnection(SyncArguments args) {
        Log.d(TAG, "Performing reauthentication of device access credentials");
        // Re-reads the device row for the arguments' user and device and asks DeviceOperations for
        // a connection to the arguments' URL; the returned connection is discarded, so only the
        // effect of that call remains.
        DeviceModel device = EldeNorOrm.deviceModelAccess()
                .get(args.getUserId(), args.getDeviceId());
        DeviceOperations.getDeviceConnection(device, args.getUrl());
    }

    @Override
    public void onPostCompleted(SyncArguments args, boolean success) {
        // Finalizing needs a successful push and a transaction with changes; generateTransaction
        // returns null when nothing was unsynced, and that case skips all of this.
        if (success && args.getTransaction() != null && args.getTransaction().getChanges() != null) {
            // Mark all policy statements and management actions as synced
            finalizePolicyChanges(args.getUserId(), args.getTransaction().getChanges().getPolicyStatements());
            finalizeActionChanges(args.getUserId(), args.getTransaction().getChanges().getManagementActions());
            // The server's copy of the pushed statuses was saved over the local rows; a setting
            // changed while the push ran is checked again.
            if (CollectionUtils.isNotEmpty(args.getTransaction().getChanges().getPolicyStatements())) {
                ManagementOperations.updatePolicies();
            }
        }
    }

    @Override
    public void onGetCompleted(SyncArguments args, ApiSyncResponse response, boolean success) {
        // Each flag is ORed across every change set, so one non-empty set is enough, and each
        // update runs at most once per response, even when several sets carry data.
        if (success && response != null && !CollectionUtils.isEmpty(response.getChangeSets())) {
            boolean hasPolicyUpdates = false;
            boolean hasMgiActionUpdates = false;

            for (ApiSyncChangeSet set : response.getChangeSets()) {
                hasPolicyUpdates |= CollectionUtils.isNotEmpty(set.getPolicyStatements());
                hasMgiActionUpdates |= CollectionUtils.isNotEmpty(set.getManagementActions());
            }

            if (hasPolicyUpdates) {
                // Apply the most recent policy statements
                ManagementOperations.updatePolicies();
            }

            if (hasMgiActionUpdates) {
                // Run updated management actions
                ManagementOperations.updateActions();
            }
        }
    }

    /* Operation helper methods */
    private void finalizePolicyChanges(String userId, List<ApiPolicyStatement> policyChanges) {
        // A null or empty list, which fetchUnsyncedPolicies returns when nothing was pending,
        // saves nothing.
        if (CollectionUtils.isEmpty(policyChanges)) {
            return;
        }

        List<PolicyStatementModel> policies = new ArrayList<>();
        for (ApiPolicyStatement policyStatement : policyChanges) {
            // Each saved model is new and holds only the identity fields copied from the pushed
            // statement plus the synced flag, so the batch save marks those rows synced for the
            // user.
            PolicyStatementModel policyStatementModel = new PolicyStatementModel();
            policyStatementModel.copyIdentityData(policyStatement);
            policyStatementModel.setSynced(true);
            policies.add(policyStatementModel);
        }

        EldeNorOrm.policyStatementModelAccess()
                .save(userId, policies, true);
    }

    private void finalizeActionChanges(String userId, List<ApiManagementAction> actionsChanges) {
        if (CollectionUtils.isEmpty(actionsChanges)) {
            return;
        }

        List<ManagementActionModel> actions = new ArrayList<>();
        for (ApiManagementAction managementAction : actionsChanges) {
            // Same as the policy path: a fresh model with the pushed action's identity data and
            // synced set, saved as one batch for the user.
            ManagementActionModel managementActionModel = new ManagementActionModel();
            managementActionModel.copyIdentityData(managementAction);
            managementActionModel.setSynced(true);
            actions.add(managementActionModel);
        }

        EldeNorOrm.managementActionModelAccess()
                .save(userId, actions, true);
    }

    private void performDeviceSync(long environmentId) {
        // Retrieve the base environment data model record
        EnvironmentModel environmentModel = EldeNorOrm.environmentModelAccess()
                .get("base", Long.valueOf(environmentId));
        // Checked before getClientId is called on the environment row; a failure ends up in
        // onHandleServiceWork's catch.
        ArgUtils.notNull(environmentModel, "Environment record");

        // Retrieve the base device model record
        DeviceModel deviceModel = EldeNorOrm.deviceModelAccess()
                .get("base", environmentModel.getClientId());
        ArgUtils.notNull(deviceModel, "Device record");

        // Get a Spring Social API connection to use to complete this sync request
        Connection<EldeNor> apiConnection = DeviceOperations.getDeviceConnection(
                deviceModel, environmentModel.getUrl());

        // Prep some typical arguments for the request
        SyncArguments args = generateBaseSyncArgs("base", deviceModel.getId(),
                apiConnection, environmentModel.getUrl());
        // Uses syncedAt, or createdAt when the device has never synced; see
        // generateSinceParameter.
        args.setSince(generateSinceParameter(deviceModel));
        // May be null when nothing local is unsynced, in which case onPostCompleted has nothing to
        // finalize.
        args.setTransaction(generateTransaction("base"));

        Date syncDate = null;
        try {
            // Perform the sync request
            syncDate = super.performSyncSince(args);
        } catch (InvalidAuthorizationException exc) {
            Log.w(TAG, "InvalidAuthorizationException encountered during device sync");
            // The cause is not attached; only the fixed message reaches the log in
            // onHandleServiceWork. Because the method exits here, syncedAt is not advanced and the
            // next run repeats the same since value.
            throw new RuntimeException("InvalidAuthorizationException encountered during device sync");
        } catch (Exception exc) {
            Log.w(TAG, "Exception encountered during device sync", exc);
            // Wraps any other failure with only its message; as with the auth case, syncedAt stays
            // unchanged.
            throw new RuntimeException(exc.getMessage());
        }

        // Extract the server time of sync and update locally
        if (syncDate != null) {
            // Saving only after performSyncSince returned without error moves the next run's since
            // value forward.
            deviceModel.setSyncedAt(syncDate);
            EldeNorOrm.deviceModelAccess()
                    .save("base", deviceModel);
        } else {
            Log.w(TAG, "No syncedAt field returned from server, unable to update device's last sync time");
        }
    }

    private TransactionModel generateTransaction(String userId) {
        // Retrieve unsynced policy statements
        List<ApiPolicyStatement> policyStatements = fetchUnsyncedPolicies(userId);

        // Retrieve unsynced management actions
        List<ApiManagementAction> managementActions = fetchUnsyncedActions(userId);

        // Returns null rather than an empty transaction, so an idle device sends no changes and
        // finalizes nothing.
        if (CollectionUtils.isEmpty(policyStatements) && CollectionUtils.isEmpty(managementActions)) {
            return null;
        }

        // Normalize changes into a an ApiSyncChangeSet
        TransactionModel transaction = new TransactionModel();
        ApiSyncChangeSet changes = new ApiSyncChangeSet();
        // Either list may be null when only the other kind has pending rows.
        changes.setPolicyStatements(policyStatements);
        changes.setManagementActions(managementActions);
        transaction.setChanges(changes);
        return transaction;
    }

    @SuppressWarnings("unchecked")
    private List<ApiPolicyStatement> fetchUnsyncedPolicies(String userId) {
        // Selects this user's rows matching the where clause "synced = -1", which are the ones not
        // yet pushed. The unchecked cast converts toParent's result to the API type sent to the
        // server.
        List<PolicyStatementModel> policyChanges = EldeNorOrm.policyStatementModelAccess()
                .getAll(userId, null, "synced = -1",
                        null, null, true);
        // An empty result becomes null, which generateTransaction treats the same as having
        // nothing to push.
        return CollectionUtils.isEmpty(policyChanges) ? null :
                (List<ApiPolicyStatement>) EldeNorOrm.policyStatementModelAccess().toParent(policyChanges);
    }

    @SuppressWarnings("unchecked")
    private List<ApiManagementAction> fetchUnsyncedActions(String userId) {
        List<ManagementActionModel> actionsChanges = EldeNorOrm.managementActionModelAccess()
                .getAll(userId, null, "synced = -1",
                        null, null, true);
        return CollectionUtils.isEmpty(actionsChanges) ? null :
                (List<ApiManagementAction>) EldeNorOrm.managementActionModelAccess().toParent(actionsChanges);
    }

    private SyncArguments generateBaseSyncArgs(String userId, String deviceId, Connection<EldeNor> apiConnection, String environmentUrl) {
        // Instantiate the sync arguments container
        SyncArguments args = new SyncArguments(userId, deviceId, apiConnection, environmentUrl);

        // Set the includes list to include the needed collections
        args.setIncludes(DEFAULT_INCLUDES);

        return args;
    }

    private String generateSinceParameter(DeviceModel deviceModel) {
        // For example, a device that has never synced uses its createdAt date, so the first
        // request fetches everything since the device was created. After a successful sync, the
        // saved server date is used instead.
        Date syncDate = deviceModel.getSyncedAt();
        // Fall back on using the device record's creation timestamp to fetch all records since the device's creation
        if (syncDate == null) {
            syncDate = deviceModel.getCreatedAt();
            if (syncDate == null) {
                // With neither date present, the sync stops before the request is made;
                // onHandleServiceWork logs it and still posts the finished event.
                throw new RuntimeException("Failed to determine initial since parameter value");
            }
        }

        // As ISO string
        return StringUtils.formatDateIso(syncDate);
    }
}
