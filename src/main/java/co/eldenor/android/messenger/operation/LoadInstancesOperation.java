/*
 * Loads the SDK in the background and reports whether it ended up loaded. Failures are logged and
 * recorded, but the result comes from isSdkLoaded. A failed load call can therefore still report
 * true if isSdkLoaded says so.
 */
package co.eldenor.android.messenger.operation;

import android.os.AsyncTask;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;

public final class LoadInstancesOperation extends BaseOperation<Boolean> {
    private static final String TAG = LoadInstancesOperation.class.getName();

    private LoadInstancesOperation(MainApplication appContext, 
                                   OperationCallback operationCallback) {
        super(appContext, operationCallback);
    }

    @Override
    public Boolean doInBackground(String... params) {

        // Set from isSdkLoaded after the try, not from whether loadSdk threw.
        boolean isSdkLoaded;
        try {
            MainApplication.loadSdk();
            Log.d(TAG, "Finished background loadSdk() operation");
        } catch (Exception e) {
            Log.e(TAG, "Failed to load SDK", e);
            setException(e);
        }

        // Check whether the SDK is loaded, even after a failure
        isSdkLoaded = MainApplication.isSdkLoaded();
        return isSdkLoaded;
    }

    public static LoadInstancesOperation execute(MainApplication appContext,
            OperationCallback operationCallback) {

        LoadInstancesOperation op = new
                LoadInstancesOperation(appContext, operationCallback);

        // Run on the thread pool instead of the serial executor
        op.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return op;
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

}
