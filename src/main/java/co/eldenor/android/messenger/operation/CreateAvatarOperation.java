/*
 * Creates an avatar from a bitmap and its content type through AvatarOperations.create, in a
 * background operation, and returns the resulting AvatarModel. The static execute builds the
 * operation and starts it immediately. Any exception is logged and recorded with setException, and
 * the result is then null.
 */
package co.eldenor.android.messenger.operation;

import android.graphics.Bitmap;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.android.sdk.operation.AvatarOperations;

public final class CreateAvatarOperation extends BaseOperation<AvatarModel>
{
    /***********************************************************************************************
     * Private Variables
     **********************************************************************************************/

    private static final String TAG = CreateAvatarOperation.class.getName();

    /**
     * The context, bitmap and content type are held unchanged from construction and passed
     * straight to AvatarOperations.create.
     */
    private final SdkContext mSdkContext;
    private final Bitmap mAvatar;
    private final String mContentType;

    /***********************************************************************************************
     * Constructor / Execute Method
     **********************************************************************************************/

    private CreateAvatarOperation(final MainApplication application,
                                  final SdkContext sdkContext, final Bitmap avatar,
                                  final String contentType, final OperationCallback callback)
    {
        super(application, callback);
        mSdkContext = sdkContext;
        mAvatar = avatar;
        mContentType = contentType;
    }

    /**
     * The constructor is private, so this factory is the only entry point; it starts the operation
     * and returns it so the caller can keep a reference.
     */
    public static CreateAvatarOperation execute(final MainApplication application,
                                                final SdkContext sdkContext, final Bitmap avatar,
                                                final String contentType,
                                                final OperationCallback callback)
    {
        CreateAvatarOperation operation =
                new CreateAvatarOperation(application, sdkContext, avatar, contentType, callback);
        operation.execute();
        return operation;
    }

    /***********************************************************************************************
     * Operation Methods
     **********************************************************************************************/

    @Override
    public AvatarModel doInBackground(String... params)
    {
        try
        {
            return AvatarOperations.create(mSdkContext, mAvatar, mContentType);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to create avatar", e);
            setException(e);
        }

        // This is reached only after a caught failure, so a null result together with a recorded
        // exception means the creation failed.
        return null;
    }
}
