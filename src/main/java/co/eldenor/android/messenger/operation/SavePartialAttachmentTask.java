/*
 * Loads an attachment source in the background and, depending on its load state, builds a message
 * attachment model, filling in file size and a thumbnail when the load completed. After that,
 * onPostExecute starts a SaveFullAttachmentTask with the same message, the same source and the
 * model built here, then lets the base class finish with the result. Exceptions are logged and
 * stored with setException rather than thrown.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.attachment.AttachmentSource;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.operation.MessageOperations;

public class SavePartialAttachmentTask extends BaseOperation<MessageAttachmentModel> {
	private static String TAG = SavePartialAttachmentTask.class.getSimpleName();

	private AttachmentSource mAttachmentSource;
	/**
	 * Set only by doInBackground and read again by onPostExecute, so both steps share the same
	 * model; it stays null when the load state is FAILED or when an exception occurs before the
	 * model is created.
	 */
	private MessageAttachmentModel mAttachment;
	private SdkContext mSdkContext;
	private MessageModel mMessage;
	private OperationCallback<MessageAttachmentModel> mSaveFullAttachmentCallback;

	public SavePartialAttachmentTask(MainApplication context, SdkContext sdkContext, MessageModel message,
									 AttachmentSource source, OperationCallback<MessageAttachmentModel> saveFullCallback,
	                                 OperationCallback<MessageAttachmentModel> saveCallback) {
		super(context, saveCallback);
		mSdkContext = sdkContext;
		mAttachmentSource = source;
		mMessage = message;
		mSaveFullAttachmentCallback = saveFullCallback;
	}

	@Override
	public MessageAttachmentModel doInBackground(String... params) {

		try {
			AttachmentSource.LoadState loadState = mAttachmentSource.load();

			// A pending source still gets an attachment model, but without file size or thumbnail,
			// since those are only set after a completed load.
			if (loadState == AttachmentSource.LoadState.PENDING) {
				Log.w(TAG, "Failed to load preview: Content pending...");
				mAttachment = MessageOperations.createAttachment(mSdkContext, mMessage, mAttachmentSource);
			} else if (loadState == AttachmentSource.LoadState.FAILED) {
				Log.w(TAG, "Failed to load preview: " + mAttachmentSource.getValidationError());
			} else {
				mAttachment = MessageOperations.createAttachment(mSdkContext, mMessage, mAttachmentSource);
				mAttachment.setFileSize(mAttachmentSource.getSize());

				if (mAttachmentSource.getThumbnailBytes() != null) {
					mAttachment.setThumbnailBytes(mAttachmentSource.getThumbnailBytes());
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to load preview", e);
			setException(e);
		}

		return mAttachment;
	}

	@Override
	public void onPostExecute(MessageAttachmentModel messageAttachment) {
		// after we save the model, finish processing the full-sized attachment.
		new SaveFullAttachmentTask(mContext, mSdkContext, mMessage, mAttachment,
				mAttachmentSource, mSaveFullAttachmentCallback).execute();

		super.onPostExecute(messageAttachment);
	}
}
