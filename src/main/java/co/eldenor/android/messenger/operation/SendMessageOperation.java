/*
 * Encrypts and sends one already-saved message through the SDK in the background and hands the
 * resulting message model to the callback; a failure is logged, stored with setException, and null
 * is returned.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.operation.MessageOperations;

/**
 * Operation for encrypting and sending a message to the receiving client(s).
 */
public final class SendMessageOperation extends BaseOperation<MessageModel> {

    private static final String TAG = SendMessageOperation.class.getName();

    private final SdkContext mSdkContext;
    private final MessageModel mMessage;

    public SendMessageOperation(MainApplication context, SdkContext sdkContext,
            MessageModel message, OperationCallback callback) {
        super(context, callback);

        mSdkContext = sdkContext;
        mMessage = message;
    }

    @Override
    public MessageModel doInBackground(String... params) {
        try {
            // Uses the SdkContext given at construction rather than reading the active user
            // context when the work runs.
            return MessageOperations.encryptAndSend(mSdkContext, mMessage);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send message", e);
            setException(e);
        }
        return null;
    }

}
