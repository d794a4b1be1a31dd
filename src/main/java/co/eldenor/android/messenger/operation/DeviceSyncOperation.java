/*
 * Refreshes policies and actions, then schedules device sync work for the environment that matches
 * the current base URL. The private constructor leaves the static execute method as the way to
 * build and start it. An exception from any step stops the remaining steps and is logged and
 * recorded. A separate private helper decides whether to schedule aged-message deletion for the
 * active user.
 */
package co.eldenor.android.messenger.operation;

import android.content.Context;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.local.BaseLocalModel;
import co.eldenor.android.sdk.operation.ManagementOperations;
import co.eldenor.android.sdk.service.SdkServiceLauncher;

/**
 * Will perform a device sync
 */
public final class DeviceSyncOperation extends BaseOperation<Void> {
    private static final String TAG = DeviceSyncOperation.class.getSimpleName();

    private DeviceSyncOperation(MainApplication appContext, 
            OperationCallback operationCallback) {
        super(appContext, operationCallback);
    }

    @Override
    public Void doInBackground(String... params) {
        Log.d(TAG, "Start background work");
        try {
            // Policies are updated before actions; if updatePolicies throws, actions are not
            // updated and no sync work is started.
            ManagementOperations.updatePolicies();
            ManagementOperations.updateActions();

            // Look up the environment of the current base url
            String envUrl = MainApplication.getBaseUrl();
            BaseLocalModel environmentModel =
                    EldeNorOrm.environmentModelAccess().getByUrl(envUrl);

            // Start the device sync worker for that environment
            Context appContext = getContext();
            // If getByUrl gives null because no environment row matches, getLocalId throws and the
            // catch records that instead of scheduling work.
            SdkServiceLauncher.startDeviceSyncWork(appContext, environmentModel.getLocalId());

        } catch (Exception e) {
            Log.e(TAG, "Failed to perform device sync", e);
            setException(e);
        }
        return null;
    }

    public static DeviceSyncOperation execute(MainApplication appContext,
            OperationCallback operationCallback) {
        DeviceSyncOperation op = new DeviceSyncOperation(appContext, operationCallback);
        op.execute();
        return op;
    }

    private void checkMaxAgePolicy() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) return;

        Long storedMaxValue = EldeNorOrm.clientModelAccess()
                .getUserMaxAge(sdkContext.getUserId(), sdkContext.getClientId());
        // A missing stored max age counts as 0, which the check below treats as no value.
        long currentMaxValue = storedMaxValue == null ? 0L : storedMaxValue;

        // Deletion work is skipped only when the stored value is 0 or less and the policy also has
        // no max age; for example, a stored 0 with any non-null policy value still schedules the
        // work.
        if (currentMaxValue <= 0L
                && (ManagementOperations.getPolicyDataMaxAge(sdkContext.getUserId()) == null)) {
            Log.d(TAG, "No delete aged message value");
        } else {
            Log.d(TAG, "Has delete aged message value");
            SdkServiceLauncher.startDeleteAgedMessagesWork(getContext(), sdkContext.getUserId(),
                    MainApplication.getBaseUrl());
        }
    }
}
