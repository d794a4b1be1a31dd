/*
 * Deletes one device for the active user in the background and reports a Boolean to the callback.
 * The constructor is private, so the static execute method builds the operation with the device id
 * and starts it at once. doInBackground then reads the active user context and asks
 * ClientOperations to delete that device.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.ClientOperations;

public final class DeleteDeviceOperation extends BaseOperation<Boolean> {
    private static final String TAG = DeleteDeviceOperation.class.getName();
    /**
     * Fixed at construction and the only input the background work uses.
     */
    private final String mDeviceId;

    private DeleteDeviceOperation(MainApplication appContext, String deviceId,
                                  OperationCallback<Boolean> operationCallback) {
        super(appContext, operationCallback);
        mDeviceId = deviceId;
    }

    public static DeleteDeviceOperation execute(MainApplication appContext, String deviceId,
                                                OperationCallback<Boolean> operationCallback) {
        DeleteDeviceOperation op = new DeleteDeviceOperation(appContext, deviceId, operationCallback);
        op.execute();
        return op;
    }

    /**
     * Delete a device
     */
    @Override
    public Boolean doInBackground(String... params) {
        try {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            // The context is read when the work runs, so it belongs to whichever user is active
            // then.
            return ClientOperations.deleteForDevice(sdkContext, mDeviceId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete device", e);
            setException(e);
        }
        // Reached only after an exception, so false together with the exception recorded by
        // setException is how failure reaches the callback.
        return false;
    }
}
