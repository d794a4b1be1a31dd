package co.eldenor.android.messenger.operation.callback;

/**
 * Callback with a method to be executed by the SDK.
 *
 * @param <T> the return type of {@link #performSdkOperation(String, String...)}
 */
public interface SdkOperationCallback<T> extends OperationCallback<T> {

    /**
     * Performs the operation using the SDK.
     */
    T performSdkOperation(String userId, String... params);
}
