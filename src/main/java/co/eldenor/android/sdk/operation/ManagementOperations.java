/*
 * Checks locally stored management actions and policy statements against their status checkers,
 * saves only the records whose status changed, and tells listeners through the SDK event bus.
 * updateActions reads actions in status "scheduled", turns each changed one into a small copy
 * holding only identity data, the new status and an unsynced flag, and saves them as one batch in
 * the "base" store. It then reports every action in status "started". updatePolicies follows the
 * same path for supported policies, except the data max age policy, and then reports violated
 * policies. The synchronized static methods share the class lock, so their updates never overlap.
 */
package co.eldenor.android.sdk.operation;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.event.BaseManagementEvent;
import co.eldenor.android.sdk.event.ManagementActionUpdated;
import co.eldenor.android.sdk.event.ManagementActionsPending;
import co.eldenor.android.sdk.event.PolicyStatementUpdated;
import co.eldenor.android.sdk.event.PolicyStatementsViolated;
import co.eldenor.android.sdk.management.ActionCheckerRegistry;
import co.eldenor.android.sdk.management.PolicyCheckerRegistry;
import co.eldenor.android.sdk.management.StatusChecker;
import co.eldenor.android.sdk.model.api.ManagementActionModel;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all EldeNor management action and data policy evaluation,
 * enforcement, and event propagation.
 *
 */
public class ManagementOperations extends BaseOperations {
    private static final String TAG = ManagementOperations.class.getName();

    /**
     * Determines whether the current user (as stored in the context object)
     * is affected by the given management event, signifying that a management
     * operation has occurred that has impacted the data policies of the user
     * or device enforced by the SDK.
     *
     * @param ctx
     * @param event
     * @return
     */
    public static boolean currentUserAffected(SdkContext ctx, BaseManagementEvent event) {
        // True when the context's device, client or user id is found in the matching id set of the
        // event. A null event never counts as affecting the user.
        return event != null
                && (event.getDevices().contains(ctx.getDeviceId())
                || event.getClients().contains(ctx.getClientId())
                || event.getUsers().contains(ctx.getUserId()));
    }

    /**
     * Actions are read oldest first by created_at, so status checks and the saved batch follow
     * creation order.
     */
    private static List<ManagementActionModel> getScheduledActions() {
        String[] queryArgs = new String[] {
                "scheduled"
        };

        return (EldeNorOrm.managementActionModelAccess()
                .getAll("base", null, "status = ?", queryArgs, "created_at ASC", true));
    }
    
    /**
     * Only actions in status "started" are returned, in no set order. reportPendingActions treats
     * these as the pending ones.
     */
    public static List<ManagementActionModel> getPendingActions() {
        String[] queryArgs = new String[] {
                "started"
        };

        return (EldeNorOrm.managementActionModelAccess()
                .getAll("base", null, "status = ?", queryArgs, null, true));
    }

    /**
     * Updates the status for all scheduled management actions and
     * activates event notifications to all affected clients/users/devices.
     *
     * @return the number of "live" updates made
     */
    public synchronized static int updateActions() {
        // Holds the class lock for the whole check, save and report sequence, so it waits for
        // updatePolicies and getPolicyDataMaxAge and they wait for it.
        List<ManagementActionModel> scheduledActions = getScheduledActions();
        List<ManagementActionModel> updatedActions = null;

        if (CollectionUtils.isNotEmpty(scheduledActions)) {
            updatedActions = new ArrayList<>();

            for (ManagementActionModel action : scheduledActions) {
                // A null result means either the status did not change or its checker threw. Both
                // are skipped here, and the same action is checked again on the next call because
                // its stored status is still "scheduled".
                ManagementActionModel updateAction = updateAction(action);

                if (updateAction != null) {
                    updatedActions.add(updateAction);
                }
            }
        }

        // changeCount is whatever the batch save reports, not the size of the list.
        int changeCount = CollectionUtils.isEmpty(updatedActions) ? 0
                : EldeNorOrm.managementActionModelAccess().save("base", updatedActions, true);

        if (changeCount > 0) {
            Log.d(TAG, "Management action update check resulted in " + changeCount + " change(s)");
            // Listeners hear about action changes only when at least one record was saved.
            SdkContext.getEventBus().post(new ManagementActionUpdated("base"));
        }

        // Runs even when nothing changed, so pending actions are announced again on every call.
        reportPendingActions();
        return (changeCount);
    }

    private static ManagementActionModel updateAction(ManagementActionModel action) {
        ArgUtils.notNull(action, "Action");
        ArgUtils.notBlank(action.getName(), "Action name");
        String status = action.getStatus();

        // A blank status is set to "scheduled" on the passed model itself. This also gives the
        // equals check below a non-null receiver.
        if (StringUtils.isBlank(status)) {
            action.setStatus("scheduled");
            status = action.getStatus();
        }

        StatusChecker<ManagementActionModel> checker = ActionCheckerRegistry.getChecker(action);
        String newStatus;

        try {
            newStatus = checker.checkStatus(action);
        } catch (Exception e) {
            Log.w(TAG, "Problem checking action status", e);
            return (null);
        }

        // only report an update when the status actually changed
        if (!status.equals(newStatus)) {
            // Example: stored "scheduled" and checker returns "started" gives a copy with status
            // "started" and synced false. Only identity data is copied, so the save changes just
            // the status and sync flag.
            ManagementActionModel updateModel = new ManagementActionModel();
            updateModel.copyIdentityData(action);
            updateModel.setStatus(newStatus);
            updateModel.setSynced(false);
            return (updateModel);
        }

        return (null);
    }

    private static void reportPendingActions() {
        List<ManagementActionModel> pendingActions = ManagementOperations.getPendingActions();

        if (CollectionUtils.isEmpty(pendingActions)) {
            return;
        }

        // Sets keep each id once, even when several actions point at the same target.
        Set<String> devices = new HashSet<>();
        Set<String> clients = new HashSet<>();
        Set<String> users = new HashSet<>();

        // Each action is counted for one target only. A non-blank user id wins, then a non-blank
        // client id, and otherwise the device id. Example: an action with a blank user id and
        // client id "c1" lands only in clients.
        for (ManagementActionModel pendingAction : pendingActions) {
            if (pendingAction.getUser() != null
                    && !StringUtils.isBlank(pendingAction.getUser().getId())) {
                users.add(pendingAction.getUser().getId());
            }
            else if (pendingAction.getClient() != null
                    && !StringUtils.isBlank(pendingAction.getClient().getId())) {
                clients.add(pendingAction.getClient().getId());
            }
            else {
                devices.add(pendingAction.getDevice().getId());
            }
        }

        Log.d(TAG, "Pending actions detected");
        SdkContext.getEventBus().post(new ManagementActionsPending("base", devices, clients, users));
    }

    /**
     * Updates the status for all supported policy statements
     * that are not of type {@link PolicyCheckerRegistry#POLICY_DATA_MAX_AGE}
     * and activates event notifications to all affected clients/users/devices.
     * 
     * @return the number of "live" updates made
     */
    public synchronized static int updatePolicies() {
        List<PolicyStatementModel> policies = EldeNorOrm.policyStatementModelAccess()
                .getAll("base", null, "supported = 1", null, null, true);
        List<PolicyStatementModel> updatedPolicies = null;

        if (CollectionUtils.isNotEmpty(policies)) {
            updatedPolicies = new ArrayList<>();
            
            for (PolicyStatementModel model : policies) {
                // The data max age policy is never re-evaluated here. Callers read it on its own
                // through getPolicyDataMaxAge.
                if (model.getName().equals(PolicyCheckerRegistry.POLICY_DATA_MAX_AGE)) {
                    continue;
                }
                
                PolicyStatementModel updatedPolicy = updatePolicy(model);

                if (updatedPolicy != null) {
                    updatedPolicies.add(updatedPolicy);
                }
            }
        }

        // As with actions, the count comes from the store's save result.
        int changeCount = CollectionUtils.isEmpty(updatedPolicies) ? 0
                : EldeNorOrm.policyStatementModelAccess().save("base", updatedPolicies, true);

        if (changeCount > 0) {
            Log.d(TAG, "Policy status update check resulted in " + changeCount + " change(s)");
        }

        // Unlike updateActions, this event is posted on every call, even when zero policies
        // changed.
        SdkContext.getEventBus().post(new PolicyStatementUpdated("base"));
        reportOutstandingViolations();
        return (changeCount);
    }

    public synchronized static PolicyStatementModel getPolicyDataMaxAge(String userId) {
        // The two columnEq clauses take the two query arguments in order: the max age policy name
        // first, then userId.
        StringBuilder queryBuilder = new StringBuilder()
                .append("supported = 1")
                .append(" AND ").append(EldeNorMessengerProvider.columnEq("name"))
                .append(" AND ").append(EldeNorMessengerProvider.columnEq("user_oid"));

        String query = queryBuilder.toString();
        String[] queryArgs = new String[] {
                PolicyCheckerRegistry.POLICY_DATA_MAX_AGE,
                userId
        };
        
        return (EldeNorOrm.policyStatementModelAccess().getFirst("base", null, query, queryArgs, null));
    }
    
    private static List<PolicyStatementModel> getPolicyViolations() {
        // A violation is a supported policy in status "violated" whose overridden column is -1.
        // Policies with any other overridden value are not reported.
        StringBuilder queryBuilder = new StringBuilder()
                .append("supported = 1")
                .append(" AND ").append("overridden = -1")
                .append(" AND ").append("status = ?");

        String query = queryBuilder.toString();
        String[] queryArgs = new String[] {
                "violated"
        };

        return (EldeNorOrm.policyStatementModelAccess().getAll("base", null, query, queryArgs, null, true));
    }

    public static void reportOutstandingViolations() {
        List<PolicyStatementModel> policyViolations = ManagementOperations.getPolicyViolations();

        if (CollectionUtils.isEmpty(policyViolations)) {
            return;
        }

        Set<String> devices = new HashSet<>();
        Set<String> clients = new HashSet<>();
        Set<String> users = new HashSet<>();

        // Each violation goes to one target in the same order as pending actions: user, then
        // client, then device.
        for (PolicyStatementModel violation : policyViolations) {
            if (violation.getUser() != null
                    && !StringUtils.isBlank(violation.getUser().getId())) {
                users.add(violation.getUser().getId());
            }
            else if (violation.getClient() != null
                    && !StringUtils.isBlank(violation.getClient().getId())) {
                clients.add(violation.getClient().getId());
            }
            else {
                devices.add(violation.getDevice().getId());
            }
        }

        Log.d(TAG, "Violated policies detected");
        // Posted only when at least one outstanding violation exists.
        SdkContext.getEventBus().post(new PolicyStatementsViolated("base", devices, clients, users));
    }

    private static PolicyStatementModel updatePolicy(PolicyStatementModel policy) {
        ArgUtils.notNull(policy, "Policy");
        ArgUtils.notBlank(policy.getName(), "Policy name");
        String status = policy.getStatus();

        // A blank policy status is set to "created" on the model before it is compared.
        if (StringUtils.isBlank(status)) {
            policy.setStatus("created");
            status = policy.getStatus();
        }
        
        // If the checker fails, the new status is null and no update is produced.
        return (copyWithNewUpdates(status, getPolicyStatus(policy), policy));
    }

    /**
     * Any exception from the checker is logged and turned into a null result, so callers must
     * treat null as "status unknown".
     */
    public static String getPolicyStatus(PolicyStatementModel policy) {
        StatusChecker<PolicyStatementModel> checker = PolicyCheckerRegistry.getChecker(policy);
        
        try {
            return (checker.checkStatus(policy));
        }
        catch (Exception e) {
            Log.w(TAG, "Problem checking policy status", e);
        }
        
        return (null);
    }
    
    private static PolicyStatementModel copyWithNewUpdates(String oldStatus, String newStatus, PolicyStatementModel policy) {
        // A null new status never produces a copy, so a failed check leaves the stored policy as
        // it is. Example: old "created" and new "violated" gives an unsynced copy with status
        // "violated"; old "violated" and new "violated" gives null.
        if (newStatus != null && !oldStatus.equals(newStatus)) {
            PolicyStatementModel copyModel = new PolicyStatementModel();
            copyModel.copyIdentityData(policy);
            copyModel.setStatus(newStatus);
            copyModel.setSynced(false);
            return (copyModel);
        }
        
        return (null);
    }
    
    public static PolicyStatementModel getPolicy(SdkContext ctx, String policyName) {
        // This scans every supported policy, unfiltered by user in the query, and filters in
        // memory below.
        List<PolicyStatementModel> allPolicies = EldeNorOrm.policyStatementModelAccess()
                .getAll("base", null, "supported = 1", null, null, true);

        if (CollectionUtils.isNotEmpty(allPolicies)) {
            for (PolicyStatementModel policy : allPolicies) {
                // Policies owned by another user are skipped. Policies with no user are kept for
                // everyone. Among several matches, the first one in store order wins, and that
                // order is not set because the query has no ordering.
                if (policy == null
                        || (policy.getUser() != null
                            && !ctx.getUserId().equals(policy.getUser().getId()))) {
                    continue;
                }
                if (policy.getName() != null
                        && policy.getName().equals(policyName)) {
                    return (policy);
                }
            }
        }

        return (null);
    }
}
