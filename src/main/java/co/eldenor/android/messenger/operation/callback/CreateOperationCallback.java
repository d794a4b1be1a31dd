package co.eldenor.android.messenger.operation.callback;

/**
 * Callback that also receives the id of a newly created object.
 */
public interface CreateOperationCallback extends OperationCallback {
    /**
     * Called after a new object has been created.
     *
     * @param id the id of the newly-created object
     */
    void onPostCreate(long id);
}
