/*
 * Clears the downloaded images for the user of the given context through
 * AttachmentOperations.clearDownloadedImages, in a background operation. The static execute builds
 * the operation and starts it immediately. The result is always null; exceptions are logged and
 * recorded with setException, so callers must check the recorded exception to tell success from
 * failure.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.AttachmentOperations;

public final class DeleteCachedImagesOperation extends BaseOperation<Void>
{
    /***********************************************************************************************
     * Private Variables
     **********************************************************************************************/

    private static final String TAG = DeleteCachedImagesOperation.class.getName();

    /**
     * Only the user id is read from this context, and it is read when the background work runs.
     */
    private final SdkContext mSdkContext;

    /***********************************************************************************************
     * Constructor / Execute Method
     **********************************************************************************************/

    private DeleteCachedImagesOperation(final MainApplication application,
                                        final SdkContext sdkContext,
                                        final OperationCallback callback)
    {
        super(application, callback);
        mSdkContext = sdkContext;
    }

    /**
     * The constructor is private, so this factory is the only entry point; it starts the operation
     * and returns it so the caller can keep a reference.
     */
    public static DeleteCachedImagesOperation execute(final MainApplication application,
                                                      final SdkContext sdkContext,
                                                      final OperationCallback callback)
    {
        DeleteCachedImagesOperation operation =
                new DeleteCachedImagesOperation(application, sdkContext, callback);
        operation.execute();
        return operation;
    }

    /***********************************************************************************************
     * Operation Methods
     **********************************************************************************************/

    @Override
    public Void doInBackground(final String... params)
    {
        try
        {
            // A null context makes getUserId throw; the catch below records that exception like
            // any other failure.
            AttachmentOperations.clearDownloadedImages(mSdkContext.getUserId());
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to delete cached full-size images", e);
            setException(e);
        }

        return null;
    }
}
