package co.eldenor.android.messenger.operation.callback;

/**
 * Callback to support asynchronous operations.
 *
 * @param <T> T the return type of the operation
 */
public interface OperationCallback<T> {
    /**
     * Called before the operation starts.
     */
    void onPreExecute();

    /**
     * Called when the operation has completed.
     *
     * @param result the return value from the operation
     * @param e an exception that may have occurred during the operation
     */
    void onPostExecute(T result, Exception e);
}
