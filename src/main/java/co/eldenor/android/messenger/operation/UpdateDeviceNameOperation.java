/*
 * Renames a registered client device by id through the SDK in the background for the active user
 * and returns the SDK's Boolean result; the static execute method constructs and starts it.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.operation.ClientOperations;

public final class UpdateDeviceNameOperation extends BaseOperation<Boolean> {

    private static final String TAG = UpdateDeviceNameOperation.class.getName();

    private final String mDeviceName;
    /**
     * Boxed, unlike the primitive ids in the sibling operations, and passed to the SDK unchanged.
     */
    private final Long mDeviceId;

    private UpdateDeviceNameOperation(MainApplication context, Long deviceId, String deviceName,
            OperationCallback callback) {
        super(context, callback);

        mDeviceName = deviceName;
        mDeviceId = deviceId;
    }

    public static UpdateDeviceNameOperation execute(MainApplication context, Long deviceId,
            String deviceName, OperationCallback callback) {
        UpdateDeviceNameOperation operation = new UpdateDeviceNameOperation(context, deviceId,
                deviceName, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            return ClientOperations.updateClientName(MainApplication.getActiveUserContext(),
                    mDeviceId, mDeviceName);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to update device name", ex);
            setException(ex);
        }
        // false after a caught exception; the exception itself is kept with setException.
        return false;
    }

}
