package co.eldenor.android.messenger.operation.callback;

/**
 * Helper class to provide empty implementations of the methods in
 * {@link SdkOperationCallback}.
 *
 * @param <T> the return type of {@link #performSdkOperation(String, String...)}
 */
public abstract class SdkOpCallbackImpl<T> implements SdkOperationCallback<T> {
    /**
     * Empty defaults so subclasses only need to implement performSdkOperation.
     */
    public void onPreExecute() {};
    public void onPostExecute(T result, Exception e) {};
}
