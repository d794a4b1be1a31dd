/*
 * Drives compliance with account policy rows stored locally, which are scoped to the active user
 * and client. The read helpers count or group these rows. enforcePolicy and enforcePolicyGroup
 * turn a policy into a user action: a password-change screen, a passcode screen, an interval
 * dialog or an alert. When nothing is left to do, firePolicyEnforced refreshes policies and posts
 * a PolicyEnforcedEvent. The passcode path compares the current app lock settings with the policy
 * values to choose one of three outcomes.
 */
package co.eldenor.android.messenger.management;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.common.dialog.SimpleDialogCallback;
import co.eldenor.android.messenger.event.PolicyEnforcedEvent;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.messenger.passcode.ChangeIntervalDialog;
import co.eldenor.android.messenger.passcode.PasscodeManagePasswordActivity;
import co.eldenor.android.messenger.profile.ChangePasswordActivity;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.PolicyStatementModel;
import co.eldenor.android.sdk.operation.ManagementOperations;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PolicyEnforcementUtils {
    private static final String TAG = PolicyEnforcementUtils.class.getName();

    private PolicyEnforcementUtils() {
    }

    /**
     * Policies are updated first and the event is posted after, so subscribers that re-query see
     * refreshed rows. The passcode path, the interval dialog and the client_data group all finish
     * through here.
     */
    public static void firePolicyEnforced() {
        ManagementOperations.updatePolicies();
        MainApplication.getAppContext().getEventBus().post(new PolicyEnforcedEvent());
    }


    /**
     * A row counts as pending when it is not overridden, is supported, matches the user and client
     * (a NULL user_oid or client_oid applies to everyone), and still has status 'created' or
     * 'violated'. The result is true only when no such row exists, and false when there is no
     * active user.
     */
    public static boolean areAllPoliciesEnforced() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();

        if (sdkContext == null) {
            return false;
        }


        String userId = sdkContext.getUserId();
        String clientId = sdkContext.getClientId();

        long existingPolicies = EldeNorOrm.policyStatementModelAccess().getCount("base", "overridden != 1 AND supported = 1 AND (user_oid IS NULL OR user_oid = ?) AND " +
                "(client_oid IS NULL OR client_oid = ?) AND " +
                "status IN ('created', 'violated')", new String[]{userId, clientId});

        return existingPolicies == 0;
    }

    /**
     * Uses the same scope filter as areAllPoliciesEnforced but ignores status. It is true when at
     * least one applicable policy exists, whether or not it is enforced.
     */
    public static boolean arePoliciesSet() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();

        if (sdkContext == null) {
            return false;
        }


        String userId = sdkContext.getUserId();
        String clientId = sdkContext.getClientId();

        long existingPolicies = EldeNorOrm.policyStatementModelAccess().getCount("base", "overridden != 1 AND supported = 1 AND (user_oid IS NULL OR user_oid = ?) AND " +
                "(client_oid IS NULL OR client_oid = ?)", new String[]{userId, clientId});

        return existingPolicies > 0;
    }

    /**
     * Collects pending policy ids keyed by policy group, with blank groups stored under "". The
     * userId argument is used only when no user is active; otherwise the SDK is loaded and the
     * active context is used. The result is empty when neither gives a context.
     */
    public static Map<String, List<Long>> groupedPolicies(String userId) {

        SdkContext sdkContext;

        if (MainApplication.getActiveUserContext() == null && userId != null) {

            sdkContext = SdkContext.getInstance(userId);

        } else {

            MainApplication.loadSdk();

            sdkContext = MainApplication.getActiveUserContext();
        }

        if (sdkContext == null) {
            Log.e(TAG, "SdkContext is null in PolicyEnforcementUtils.groupedPolicies()");
            return Collections.emptyMap();
        }

        String _userId = sdkContext.getUserId();
        String _clientId = sdkContext.getClientId();

        Cursor cursor = EldeNorOrm.policyStatementModelAccess().getCursor("base", null, "overridden != 1 AND supported = 1 AND (user_oid IS NULL OR user_oid = ?) AND " +
                "(client_oid IS NULL OR client_oid = ?) AND status IN ('created', 'violated')",
                new String[]{_userId, _clientId}, null);

        Map<String, List<Long>> groupedPolicies = new HashMap<>();
        try {
            // Rows whose fields cannot be read are logged and skipped, so one bad row does not
            // stop the grouping.
            while (cursor.moveToNext()) {
                try {
                    String w_group = AccessHelper.getPolicyGroup(cursor);

                    String group = StringUtils.isBlank(w_group) ? "" : w_group;

                    List<Long> policies = groupedPolicies.get(group);

                    if (policies == null) {
                        policies = new ArrayList<>();
                        groupedPolicies.put(group, policies);
                    }

                    Long policyId = AccessHelper.getPolicyId(cursor);
                    policies.add(policyId);
                } catch (FieldNotFoundException e) {
                    Log.e(TAG, "Failed to get policy from cursor");
                }
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }

        Map<String, List<Long>> _groupedPolicies = new HashMap<>();

        // groups with a single policy are merged into the default group
        List<Long> defaultGroup = new ArrayList<>();
        // Example: groups a=[1,2], b=[3] and blank=[4] give {a=[1,2], ""=[3,4]}. HashMap iteration
        // order is not fixed, so the order of ids inside the default list can vary.
        for (String group : groupedPolicies.keySet()) {
            List<Long> groupPolicies = groupedPolicies.get(group);
            if (groupPolicies.size() > 1 && !"".equals(group)) {
                _groupedPolicies.put(group, groupPolicies);

            } else {
                defaultGroup.addAll(groupPolicies);
            }
        }

        // The default group is added only when non-empty, so callers never receive an empty ""
        // entry.
        if (defaultGroup.size() > 0) {
            _groupedPolicies.put("", defaultGroup);
        }

        return _groupedPolicies;
    }

    /**
     * A null or non-positive id is rejected through ArgUtils before any lookup. One row can
     * trigger two actions if its target and its name both match. The method returns false for an
     * unknown id or an unmatched policy, so callers can tell that nothing was started.
     */
    public static boolean enforcePolicy(AbstractAsyncActivity activity, Long policyId) {
        ArgUtils.notNull(policyId, "policyId");
        ArgUtils.check(policyId > 0, "invalid policyId");

        PolicyStatementModel policyStatementModel = EldeNorOrm.policyStatementModelAccess().get("base", policyId);
        boolean enforced = false;
        if (policyStatementModel != null) {
            if ("app_pin_code".equals(policyStatementModel.getTarget()) || "password".equals(policyStatementModel.getTarget())) {
                enforcePolicyGroup(activity, policyStatementModel.getTarget());
                enforced = true;
            }

            if ("os_lock_code_required".equals(policyStatementModel.getName())) {
                requireDevicePasscode(activity);
                enforced = true;
            }
        }
        return enforced;
    }

    /**
     * Only informs the user; OK just dismisses the alert, and nothing here checks whether a device
     * passcode was then set.
     */
    private static void requireDevicePasscode(final AbstractAsyncActivity activity) {

        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.device_passcode_required)
                .setMessage("Please set a device passcode to comply with account policies")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                }).show();
    }

    /**
     * Any other group name does nothing. The password and passcode branches hand over to screens
     * or dialogs, while client_data needs no user step and is marked enforced at once.
     */
    public static void enforcePolicyGroup(AbstractAsyncActivity activity, String policyGroup) {

        if ("app_pin_code".equals(policyGroup)) {
            enforcePasscodePolicy(activity);
        } else if ("password".equals(policyGroup)) {
            enforcePasswordPolicy(activity);
        } else if ("client_data".equals(policyGroup)) {
            firePolicyEnforced();
        }
    }

    private static void enforcePasswordPolicy(AbstractAsyncActivity activity) {
        Intent intent = new Intent(activity, ChangePasswordActivity.class);
        // The sync_policies flag is passed to the password screen, as it is to the passcode
        // screen.
        intent.putExtra("sync_policies", true);
        activity.startActivity(intent);
    }

    /**
     * The current lock length and type are the starting values, so a missing length or type policy
     * row leaves that setting unchanged. The interval starts at -1, meaning no timeout policy was
     * found.
     */
    private static void enforcePasscodePolicy(AbstractAsyncActivity activity) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        String userId = sdkContext.getUserId();

        int currentPincodeLength = AppLockManager.getInstance(userId).getCurrentAppLock().getPasswordLength();
        int currentPincodeInterval = AppLockManager.getInstance(userId).getCurrentAppLock().getPasswordInterval();
        boolean currentPincodeIsNumeric = AppLockManager.getInstance(userId).getCurrentAppLock().isPasswordNumeric();

        int pincodeLength = currentPincodeLength;
        boolean pincodeIsNumeric = currentPincodeIsNumeric;

        int pincodeInterval = -1;
        String userId_ = sdkContext.getUserId();
        String clientId = sdkContext.getClientId();

        Cursor cursor = EldeNorOrm.policyStatementModelAccess().getCursor("base", null, "overridden != 1 AND supported = 1 AND (user_oid IS NULL OR user_oid = ?) AND " +
                "(client_oid IS NULL OR client_oid = ?) AND target = 'app_pin_code'",
                new String[]{userId_, clientId}, null);

        try {
            while (cursor.moveToNext()) {
                try {
                    String policyName = AccessHelper.getPolicyName(cursor);

                    if ("app_pin_code_length".equals(policyName)) {
                        pincodeLength = Integer.parseInt(AccessHelper.getPolicyParameter(cursor));
                    } else if ("app_pin_code_type".equals(policyName)) {
                        // Any parameter other than "numeric" is treated as non-numeric.
                        pincodeIsNumeric = "numeric".equals(AccessHelper.getPolicyParameter(cursor));
                    } else if ("app_pin_code_timeout".equals(policyName)) {
                        pincodeInterval = Integer.parseInt(AccessHelper.getPolicyParameter(cursor));
                    }
                } catch (FieldNotFoundException e) {
                    Log.e(TAG, "Failed to get parameters of pin code policy");
                }
            }
        } finally {
            CursorUtils.safeClose(cursor);
        }

        boolean pincodeEnabled = AppLockManager.getInstance(userId).isAppLockFeatureEnabled();

        boolean askForPassword = shouldAskForPinCode(pincodeEnabled, currentPincodeLength, pincodeLength, currentPincodeIsNumeric, pincodeIsNumeric);
        boolean updateInterval = shouldUpdateInterval(currentPincodeInterval, pincodeInterval);

        // Asking for a new passcode takes priority. The required interval rides along in the same
        // screen when it also needs tightening, or -1 otherwise. A separate interval dialog is
        // shown only when the passcode already complies.
        if (askForPassword) {
            askForPinCode(activity, pincodeEnabled, pincodeLength, pincodeIsNumeric, updateInterval ? pincodeInterval : -1);
        } else if (updateInterval) {
            updateInterval(activity, userId, pincodeInterval);
        } else {
            firePolicyEnforced();
        }
    }

    /**
     * Policies are marked enforced only from onSet, so the event is not posted here unless the
     * dialog reports a value.
     */
    private static void updateInterval(Context context, String userId, int maxInterval) {
        new ChangeIntervalDialog(context, userId, maxInterval, new SimpleDialogCallback() {
            @Override
            public void onSet(Object object) {
                firePolicyEnforced();
            }
        }
        ).show();
    }

    private static void askForPinCode(AbstractAsyncActivity activity, boolean pincodeEnabled, int pincodeLength, boolean pincodeIsNumeric, int pincodeInterval) {
        // 104 changes an existing passcode, 102 enables a new one
        int policyEnforceRequestCode = pincodeEnabled ? 104 : 102;
        Intent intent = new Intent(activity, PasscodeManagePasswordActivity.class);

        if (policyEnforceRequestCode == 104) {
            intent.putExtra("message", activity.getString(R.string.passcode_enter_old_passcode));
        }

        intent.putExtra("action_type", policyEnforceRequestCode);
        intent.putExtra("pincode_length", pincodeLength);
        intent.putExtra("pincode_is_numeric", pincodeIsNumeric);
        intent.putExtra("pincode_interval", pincodeInterval);
        intent.putExtra("sync_policies", true);
        activity.startActivityForResult(intent, policyEnforceRequestCode);
    }

    /**
     * Example: lock enabled, length 4 vs policy 6, both numeric gives true. Lock disabled always
     * gives true, whatever the lengths.
     */
    private static boolean shouldAskForPinCode(boolean enabled, int currentLength, int newLength, boolean currentisNumeric, boolean newisNumeric) {
        return !enabled || ((currentLength != newLength) || (currentisNumeric != newisNumeric));
    }

    /**
     * -1 on either side means "none". Example: current 300 with a max of 60 gives true; a current
     * value of -1 (no timeout) with a max of 60 gives true; a max of -1 always gives false.
     */
    private static boolean shouldUpdateInterval(int currentInterval, int maxInterval) {
        return maxInterval != -1 && (currentInterval == -1 || currentInterval > maxInterval);
    }
}
