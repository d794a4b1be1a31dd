/*
 * Fetches and initializes the local environment model from the application's base URL in the
 * background, passing a fixed application identifier, and hands the model to the callback;
 * failures inside the SDK call are logged, stored and turn into a null result.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.operation.EnvironmentOperations;

/**
 * Operation for updating the local environment model.
 */
public final class SyncEnvironmentOperation extends BaseOperation<EnvironmentModel> {

    private static final String TAG = SyncEnvironmentOperation.class.getName();

    private SyncEnvironmentOperation(MainApplication context, OperationCallback callback) {
        super(context, callback);
    }

    public static SyncEnvironmentOperation execute(MainApplication context,
            OperationCallback callback) {
        SyncEnvironmentOperation operation = new SyncEnvironmentOperation(context, callback);
        operation.execute();
        return operation;
    }

    @Override
    public EnvironmentModel doInBackground(String... params) {
        // Read outside the try block, so an exception here is not caught by the handler below.
        String baseUri = MainApplication.getBaseUrl();

        try {
            return EnvironmentOperations.init(baseUri, "co.eldenor.messenger");
        } catch (Exception ex) {
            Log.e(TAG, "Failed to sync environment", ex);
            setException(ex);
        }
        return null;
    }

}
