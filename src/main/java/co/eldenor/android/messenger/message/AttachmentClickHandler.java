/*
 * Handles a tap on an attachment. onClick reads both ids from the view's tags, finds the
 * attachment in the AttachmentMapHolder list for that message, and requires it to be downloaded or
 * uploaded. Images go to FullImageActivity with both ids. Any other type is first loaded,
 * decrypted and stored as an AttachmentProvider entry, then offered to outside apps through
 * ACTION_VIEW on a content URI with read permission. Every failure is logged and returns without
 * telling the user.
 */
package co.eldenor.android.messenger.message;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import co.eldenor.android.messenger.image.ui.FullImageActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.provider.attachment.AttachmentProvider;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.view.ConversationAttachmentView;
import co.eldenor.android.sdk.operation.AttachmentOperations;
import co.eldenor.messenger.R;

import java.util.List;

/**
 * Opens a tapped attachment of a message: images in the full screen viewer, other files in an
 * outside app through the attachment provider. The tapped view carries the attachment id
 * (tagLinearLayout) and its message id (tagLinearLayoutMessageUid) as tags.
 */
public class AttachmentClickHandler implements View.OnClickListener {

    private static final String TAG = AttachmentClickHandler.class.getName();

    private final Context mContext;
    private final AttachmentMapHolder mAttachmentMapHolder;

    public AttachmentClickHandler(Context context, AttachmentMapHolder attachmentMapHolder) {
        mContext = context;
        mAttachmentMapHolder = attachmentMapHolder;
    }

    @Override
    public void onClick(View view) {
        Object attachmentTag = view.getTag(R.id.tagLinearLayout);
        Object messageTag = view.getTag(R.id.tagLinearLayoutMessageUid);
        // instanceof also rejects null tags. Both tags must be boxed Long values, so an id stored
        // as an Integer is rejected too.
        if (!(attachmentTag instanceof Long) || !(messageTag instanceof Long)) {
            Log.w(TAG, "Clicked view carries no attachment or message id");
            return;
        }
        long attachmentId = (Long) attachmentTag;
        long messageId = (Long) messageTag;

        // The attachment is looked up in the holder, not the database, so only attachments of
        // messages in the current map can open.
        ConversationAttachmentView attachment = findAttachment(messageId, attachmentId);
        // Without content on either side there is nothing to show.
        if (attachment == null
                || !(Boolean.TRUE.equals(attachment.getDownloaded()) || Boolean.TRUE.equals(attachment.getUploaded()))) {
            Log.w(TAG, "Attachment content not available, id " + attachmentId);
            return;
        }

        String contentType = attachment.getContentType();
        Intent intent;
        // This is a prefix check: image/png, image/jpeg and any other type starting with image go
        // to the viewer. A null type takes the file route.
        if (contentType != null && contentType.startsWith("image")) {
            intent = new Intent(mContext, FullImageActivity.class);
            intent.putExtra(FullImageActivity.EXTRA_MESSAGE, messageId);
            intent.putExtra(FullImageActivity.EXTRA_ATTACHMENT, attachmentId);
        } else {
            // The provider serves the decrypted data only once it is stored under this id.
            if (!saveAttachmentDataToFile(attachmentId)) {
                Log.w(TAG, "Failed to save attachment data to file");
                return;
            }
            Uri attachmentUri = Uri.parse("content://" + AttachmentProvider.AUTHORITY + "/" + attachmentId);
            intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the receiving app open the content URI for this intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set in one call because setData and setType each clear the other.
            intent.setDataAndType(attachmentUri, contentType);
        }

        // When no app handles the type, the failure is only logged.
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Activity not found for intent", e);
        }
    }

    private ConversationAttachmentView findAttachment(long messageId, long attachmentId) {
        List<ConversationAttachmentView> attachments = mAttachmentMapHolder.getAttachmentsForMessage(messageId);
        if (attachments != null) {
            for (ConversationAttachmentView attachment : attachments) {
                // getLocalId() is a Long, so it is null-checked before == unboxes it for the
                // comparison with the primitive id.
                if (attachment != null && attachment.getLocalId() != null
                        && attachment.getLocalId() == attachmentId) {
                    return attachment;
                }
            }
        }
        return null;
    }

    /**
     * Returns false at the first failing step: no active user, no model row, content not loaded,
     * or createEntry failing.
     */
    private boolean saveAttachmentDataToFile(long attachmentId) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            return false;
        }
        MessageAttachmentModel attachmentModel =
                EldeNorOrm.messageAttachmentModelAccess().get(sdkContext.getUserId(), attachmentId);
        if (attachmentModel == null || !AttachmentOperations.loadContent(attachmentModel)) {
            return false;
        }
        byte[] data = AttachmentOperations.decryptContent(sdkContext, attachmentModel);
        return AttachmentProvider.createEntry(mContext, attachmentModel, data);
    }
}
