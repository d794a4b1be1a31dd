/*
 * Loads an attachment source in the background and turns its load state into a Boolean, plus an
 * exception for the callback on failure. The execute method builds and starts the operation.
 * doInBackground delegates to loadAttachmentSource and also catches anything that load throws.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.attachment.AttachmentSource;

public final class LoadAttachmentOperation extends BaseOperation<Boolean> {
    private static final String TAG = LoadAttachmentOperation.class.getName();
    private final AttachmentSource mAttachmentSource;

    private LoadAttachmentOperation(MainApplication appContext,
            AttachmentSource attachmentSource, OperationCallback<Boolean> operationCallback) {
        super(appContext, operationCallback);
        mAttachmentSource = attachmentSource;
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            return loadAttachmentSource();
        } catch (Exception e) {
            Log.e(TAG, "Attachment source load failed", e);
            setException(e);
        }
        return false;
    }

    /**
     * Maps the load state: LOADED gives true, while PENDING and FAILED give false with a
     * RuntimeException recorded, and the FAILED case carries the source's validation error as its
     * message.
     */
    private boolean loadAttachmentSource() {
        AttachmentSource.LoadState state = mAttachmentSource.load();
        if (state == AttachmentSource.LoadState.LOADED) {
            return true;
        } else if (state == AttachmentSource.LoadState.PENDING) {
            // A pending source counts as a failure here, because load is called once and not
            // retried.
            setException(new RuntimeException("Content not fully loaded"));
        } else if (state == AttachmentSource.LoadState.FAILED) {
            setException(new RuntimeException(mAttachmentSource.getValidationError()));
        }
        // Any other state, including a null one, also returns false but records no exception.
        return false;
    }

    /**
     * Load an attachment source
     * 
     * @param appContext The application context
     * @param attachmentSource The attachment source to load
     * @param operationCallback The operation callback
     */
    public static LoadAttachmentOperation execute(MainApplication appContext,
            AttachmentSource attachmentSource, OperationCallback<Boolean> operationCallback) {
        LoadAttachmentOperation op =
                new LoadAttachmentOperation(appContext, attachmentSource, operationCallback);
        op.execute();
        return op;
    }
}
