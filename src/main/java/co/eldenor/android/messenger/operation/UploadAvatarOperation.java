/*
 * Uploads one avatar, identified by its id, through the SDK for the given SDK context and reports
 * a Boolean to the callback. The static execute factory builds the operation and starts it at
 * once, so callers never reach the private constructor directly.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.AvatarOperations;

public final class UploadAvatarOperation extends BaseOperation<Boolean> {
    private static final String TAG = UploadAvatarOperation.class.getName();
    private final long mAvatarId;
    private final SdkContext mSdkContext;
    private UploadAvatarOperation(MainApplication context, SdkContext sdkContext,
        long avatarId, OperationCallback callback) {
        super(context, callback);
        mSdkContext = sdkContext;
        mAvatarId = avatarId;
    }

    public static UploadAvatarOperation execute(MainApplication context, SdkContext sdkContext,
        long avatarId, OperationCallback callback) {
        UploadAvatarOperation task = new UploadAvatarOperation(context, sdkContext, avatarId, callback);
        task.execute();
        return task;
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            // True only when the SDK upload returns a non-null result; a null result yields false
            // with no exception recorded, while a thrown error yields false with the exception
            // recorded.
            return AvatarOperations.upload(mSdkContext, mAvatarId, false) != null;
        } catch (Exception e) {
            Log.e(TAG, "Failed to upload avatar", e);
            setException(e);
            return false;
        }
    }
}
