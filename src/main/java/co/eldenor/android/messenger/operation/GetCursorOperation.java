/*
 * Runs a caller-supplied SDK query in the background and hands back the resulting Cursor. The
 * execute method captures the user id and parameters, and doInBackground passes them to the
 * callback's performSdkOperation. Any exception is logged and recorded, and the result is then
 * null.
 */
package co.eldenor.android.messenger.operation;

import android.database.Cursor;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.SdkOperationCallback;

public final class GetCursorOperation extends BaseOperation<Cursor> {
    private static final String TAG = GetCursorOperation.class.getName();
    private final String mSdkUserId;
    /**
     * The same object that is given to the base class, kept with its specific type so the query
     * method can be called on it.
     */
    private final SdkOperationCallback<Cursor> mCallback;
    private final String[] mParams;

    private GetCursorOperation(String sdkUserId, SdkOperationCallback<Cursor> callback,
            String... params) {
        super(MainApplication.getAppContext(), callback);
        mSdkUserId = sdkUserId;
        mCallback = callback;
        mParams = params;
    }

    @Override
    public Cursor doInBackground(String... params) {
        Cursor selectedCursor = null;

        try {
            // The varargs passed to doInBackground are ignored; only the parameters captured by
            // execute reach the callback, and this class never closes the cursor.
            selectedCursor = mCallback.performSdkOperation(mSdkUserId, mParams);
        } catch (Exception e) {
            Log.e(TAG, "Failed to perform sdk operation", e);
            setException(e);
        }
        return selectedCursor;
    }

    public static GetCursorOperation execute(String sdkUserId,
            SdkOperationCallback<Cursor> callback, String... params) {
        GetCursorOperation op = new GetCursorOperation(sdkUserId, callback, params);
        op.execute();
        return op;
    }
}
