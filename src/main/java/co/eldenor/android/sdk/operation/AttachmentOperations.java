/*
 * Moves encrypted message-attachment content between the server, memory and private app files. A
 * download fetches the content when it is absent, writes it to a file named from the user ID and
 * the attachment's local database ID, drops the in-memory copy, and then confirms the database row
 * still exists, deleting the file if it has vanished. An upload works in reverse, opening the
 * saved file as a stream resource and sending it, with the same single refresh-and-retry on
 * authorization failure. Decryption reads the whole stream and gets the AES key by way of the
 * parent message, and it feeds image thumbnail generation; cleanup helpers remove files by user-ID
 * prefix or by their recorded local file names.
 */
package co.eldenor.android.sdk.operation;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.ArrayUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.FileUtils;
import co.eldenor.android.sdk.util.ImageUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiMessageAttachment;
import co.eldenor.client.api.MessagingOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.springframework.core.io.InputStreamResource;
import org.springframework.social.NotAuthorizedException;
import org.springframework.util.FileCopyUtils;

public class AttachmentOperations extends BaseOperations {

    private static final String TAG = AttachmentOperations.class.getName();

    /**
     * Struct to hold information about a file that
     * was saved for a specific attachment record
     * in the database.
     */
    public static class SavedFileInfo {
        /**
         * fileName is a name inside the app's private files directory, of the form
         * userId-attachment-localId; fileSize is the non-negative byte count that FileUtils.save
         * reported.
         */
        private final String fileName;
        private final long fileSize;
        public SavedFileInfo(String fileName, long fileSize) {
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
        public String getFileName() {
            return fileName;
        }
        public long getFileSize() {
            return fileSize;
        }
    }

    public static SavedFileInfo downloadContent(SdkContext context, ApiMessageAttachment attachment) {
        ArgUtils.notNull(attachment, "attachment");

        // Only an explicit TRUE counts; null or FALSE returns null without contacting the server.
        if (!Boolean.TRUE.equals(attachment.getContentAvailable())) {
            Log.w(TAG, "Attachment download failed because no content available");
            return null;
        }

        // Content already on the instance is saved as it is; otherwise it is fetched, retrying
        // once after a connection refresh on NotAuthorizedException, and a null result or missing
        // content returns null.
        if (attachment.getContent() == null) {
            MessagingOperations msgOps = getMessagingOperations(context.getConnection());
            try {
                attachment = msgOps.downloadMessageAttachment(
                        attachment.getMessage().getId(), attachment);
            } catch (NotAuthorizedException naEx) {
                Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
                context.getConnection().refresh();
                attachment = msgOps.downloadMessageAttachment(
                        attachment.getMessage().getId(), attachment);
            }
            if (attachment == null || attachment.getContent() == null) {
                Log.w(TAG, "Failed to download message attachment content");
                return null;
            }
        }

        // saveContent checks that the attachment already has a local database row; afterwards the
        // content is cleared from the instance even when saving failed.
        SavedFileInfo savedInfo = saveContent(context, attachment);

        // Destroy the content on the attachment instance to free memory
        attachment.setContent(null);

        if (savedInfo != null) {
            // Make a final check to ensure the record backing the
            // attachment is still in the database after this operation
            // is complete, if there was a timing problem where the message
            // was deleted and an orphaned file left on the phone it's
            // much better to catch it here and remove it.
            Long localId = getMessageAttachmentAccess().localId(context.getUserId(), attachment);
            // Both the ID lookup and the row fetch are checked because the row can disappear
            // between them; in either case the saved file is removed before the exception, so no
            // orphan file remains.
            if (localId == null) {
                FileUtils.delete(getAppContext(), savedInfo.fileName);
                throw new RuntimeException("Message attachment record deleted from database during operation");
            }
            MessageAttachmentModel refreshedAttachment = getMessageAttachmentAccess().get(
                    context.getUserId(), localId);
            if (refreshedAttachment == null) {
                FileUtils.delete(getAppContext(), savedInfo.fileName);
                throw new RuntimeException("Message attachment record deleted from database during operation");
            }
        }

        return savedInfo;
    }

    /**
     * Uploads the given MessageAttachmentModel (local mirror
     * of attachment from server) which implies sending the
     * content which is temporarily contained in the content
     * stream that gets deleted afterwards.
     */
    public static boolean uploadContent(SdkContext context, MessageAttachmentModel attachment) {
        ArgUtils.notNull(attachment, "attachment");

        // Records whether the content is loaded here from the local file, so only that temporary
        // stream is cleared afterwards; content the caller set beforehand stays on the instance.
        boolean needToClearContentAfterFinish = attachment.getContent() == null;
        Log.d(TAG, "Loading content to upload...");
        if (!loadContent(attachment)) {
            Log.w(TAG, "Failed to load attachment content from file prior to uploading");
            return false;
        }

        SdkContext freshContext = context;
        // The local model is converted to its API parent form and sent as a one-element list; the
        // list the server returns is only checked for being non-empty.
        ApiMessageAttachment parentAttacment = getMessageAttachmentAccess().toParent(attachment);
        MessagingOperations msgOps = getMessagingOperations(freshContext.getConnection());
        List<ApiMessageAttachment> uploadedAttachments;
        List<ApiMessageAttachment> attachments = Collections.singletonList(parentAttacment);
        Log.d(TAG, "Beginning attachment upload operation...");
        try {
            // Same single refresh-and-retry as in downloadContent; a second failure propagates to
            // the caller.
            uploadedAttachments = msgOps.uploadMessageAttachments(
                    attachment.getMessage().getId(), attachments);
        } catch (NotAuthorizedException naEx) {
            Log.v(TAG, "Not authorized exception encountered, refreshing and trying operation again...");
            freshContext.getConnection().refresh();
            uploadedAttachments = msgOps.uploadMessageAttachments(
                    attachment.getMessage().getId(), attachments);
        }
        Log.d(TAG, "Attachment upload operation finished");
        if (needToClearContentAfterFinish) {
            attachment.setContent(null);
        }

        // A null or empty reply counts as failure even though the request completed.
        if (uploadedAttachments == null || uploadedAttachments.isEmpty()) {
            Log.w(TAG, "Failed to upload message attachment content");
            return false;
        }

        return true;
    }

    /**
     * Saves the content of the given attachment (must have a
     * Resource instance set in the 'content' field) to a file
     * in the app data directory using the attachment's local
     * ID as part of the file name.
     */
    public static SavedFileInfo saveContent(SdkContext context, ApiMessageAttachment attachment) {
        ArgUtils.notNull(attachment, "attachment");
        ArgUtils.notNull(attachment.getContent(), "attachment.content");
        // The local ID both proves that the row exists and names the file; for user "u1" and local
        // ID 42 the file is "u1-attachment-42", which is the prefix clearUserAttachmentContent
        // later matches.
        Long attachmentId = getMessageAttachmentAccess().localId(context.getUserId(), attachment);
        ArgUtils.check(attachmentId != null, "Failed to find attachment record in local database");
        String fileName = context.getUserId() + "-attachment-" + attachmentId;
        InputStream contentIn;
        try {
            contentIn = attachment.getContent().getInputStream();
        } catch (IOException e) {
            Log.e(TAG, "Failed to get content input stream", e);
            return null;
        }
        // A negative size from FileUtils.save marks failure and yields null; the input stream is
        // closed in either case, and a failure to close is only logged.
        long fileSize = FileUtils.save(getAppContext(), contentIn, fileName);
        try {
            contentIn.close();
        } catch (IOException e) {
            Log.w(TAG, "Failed to close content input stream", e);
        }
        if (fileSize >= 0) {
            return new SavedFileInfo(fileName, fileSize);
        } else {
            Log.w(TAG, "Failed to save content locally");
            return null;
        }
    }

    /**
     * Check if the given attachment has content available by
     * checking the local reference set in the content field
     * or checking that the local file exists.
     */
    public static boolean localContentAvailable(MessageAttachmentModel attachment) {
        // Content held in memory counts as available without touching the disk; otherwise the
        // named file must exist in the files directory of the context from EldeNorOrm.
        if (attachment.getContent() != null) {
            return true;
        } else if (StringUtils.isBlank(attachment.getLocalFileName())) {
            return false;
        } else {
            File attachmentFile = EldeNorOrm.context().getFileStreamPath(attachment.getLocalFileName());
            return attachmentFile.exists();
        }
    }

    /**
     * Determine if the download should be reattempted
     * for the given attachment.
     */
    public static boolean shouldBeRedownloaded(MessageAttachmentModel attachment) {
        // Requires a recorded local file name, a decrypt-failed flag of exactly FALSE (null does
        // not qualify) and a content-available flag of exactly TRUE.
        if (StringUtils.isBlank(attachment.getLocalFileName())) {
            return false;
        } else {
            return Boolean.FALSE.equals(attachment.getDecryptFailed())
                && Boolean.TRUE.equals(attachment.getContentAvailable());
        }
    }

    /**
     * Set the 'content' field of the given instance to be a
     * Resource that wraps the input stream for the app data
     * file with the name from the 'localFileName' field.
     */
    public static boolean loadContent(MessageAttachmentModel attachment) {
        ArgUtils.notNull(attachment, "attachment");

        // Existing content is kept and reported as success, so a stream the caller already set is
        // never replaced.
        if (attachment.getContent() != null) {
            Log.w(TAG, "Content already loaded");
            return true;
        }
        if (StringUtils.isBlank(attachment.getLocalFileName())) {
            Log.w(TAG, "Failed to load content because localFileName not set");
            return false;
        }

        FileInputStream fIn;
        try {
            fIn = getAppContext().openFileInput(attachment.getLocalFileName());
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Failed to load content because localFileName does not exist");
            return false;
        }

        // The opened file stream is handed to the resource and not closed here; whoever reads the
        // content must close it, as saveContent and decryptContent do. Spring's
        // InputStreamResource lets its stream be obtained only once.
        InputStreamResource loadedContent = new InputStreamResource(fIn);
        attachment.setContent(loadedContent);
        return true;
    }

    /**
     * Deletes all attachment files that begin with the given
     * user ID (implying they were local to that account).
     */
    public static void clearUserAttachmentContent(String userId) {
        Context appContext = getAppContext();
        // Deletes every private app file that starts with userId + "-attachment-", matching the
        // naming in saveContent, without consulting the database; an empty listing returns at
        // once.
        String[] fileNames = appContext.fileList();
        if (ArrayUtils.isEmpty(fileNames)) {
            return;
        }

        String fStartStr = userId + "-attachment-";
        for (String fileName : fileNames) {
            if (fileName != null && fileName.startsWith(fStartStr)) {
                Log.d(TAG, "Deleting attachment file: " + fileName);
                FileUtils.delete(appContext, fileName);
            }
        }
    }

    /**
     * Deletes all images that were downloaded locally.
     */
    public static void clearDownloadedImages(String userId) {
        // Only the local_file_name column is loaded, which is all that clearAttachmentContent
        // needs; a row qualifies when content is available, the type is an image, a local file
        // name is set and a thumbnail exists.
        String[] projection = new String[] { "local_file_name" };
        String sqlWhere =
                    "content_available = 1 AND "
                +   "content_type LIKE 'image/%' AND "
                +   "local_file_name IS NOT NULL AND "
                +   "thumbnail IS NOT NULL";
        List<MessageAttachmentModel> attachments = getMessageAttachmentAccess().getAll(userId,
                projection, sqlWhere, null, null, false);
        if (CollectionUtils.isEmpty(attachments)) {
            Log.d(TAG, "No downloaded images to delete");
            return;
        }

        Log.d(TAG, "Deleting downloaded images...");
        int deleteCount = 0;
        for (MessageAttachmentModel model : attachments) {
            // Only files are deleted, and the count covers the deletions that FileUtils.delete
            // reported as successful; the rows themselves are not changed here.
            if (clearAttachmentContent(model)) {
                deleteCount += 1;
            }
        }
        Log.d(TAG, "Operation complete, " + deleteCount + " image(s) deleted");
    }

    /**
     * Deletes the attachment content of the given attachment
     * by removing the file with its local file name.
     */
    private static boolean clearAttachmentContent(MessageAttachmentModel attachment) {
        ArgUtils.notNull(attachment, "attachment");
        if (StringUtils.isBlank(attachment.getLocalFileName())) {
            Log.w(TAG, "Failed to clear attachment content because localFileName not set");
            return false;
        }
        return FileUtils.delete(getAppContext(), attachment.getLocalFileName());
    }

    //region ENCRYPTION OPERATIONS

    /**
     * Gets the symmetric key used to encrypt / decrypt the message
     * attachment data by decrypting the parent message contents
     * that contains the sym key.
     */
    public static SecretKey getSymmetricKey(SdkContext context, MessageAttachmentModel attachment,
                                            Map<Long, PrivateKey> keyCache) {
        // The key belongs to the parent message, found through its local ID; a missing message, or
        // one flagged as failing decryption, gives null, and otherwise MessageOperations derives
        // the key using the shared keyCache.
        Long messageId = getMessageAccess().localId(context.getUserId(), attachment.getMessage());
        MessageModel message = getMessageAccess().get(context.getUserId(), messageId);
        if (message == null || message.getDecryptFailed()) {
            return null;
        } else {
            return MessageOperations.getSymmetricKey(context, message, keyCache);
        }
    }

    public static byte[] decryptContent(SdkContext context, MessageAttachmentModel attachment) {
        // Convenience form that delegates with a null key cache.
        return decryptContent(context, attachment, null);
    }

    /**
     * To decrypt we stream the data from the attachment's
     * resource and use the shared JCE implementation to
     * decrypt using AES.
     *
     * NOTE: Does not check the decrypt failed flag so
     * this method should be called only from other
     * operations or code that handles blank plaintext.
     */
    public static byte[] decryptContent(SdkContext context, MessageAttachmentModel attachment,
                                        Map<Long, PrivateKey> keyCache) {
        // Content must already be loaded, for example through loadContent; the key is resolved
        // first, so no file data is read when the key is unavailable.
        ArgUtils.notNull(attachment, "attachment");
        ArgUtils.notNull(attachment.getContent(), "attachment.content");

        SecretKey symmetricKey = AttachmentOperations.getSymmetricKey(context, attachment, keyCache);
        if (symmetricKey == null) {
            Log.w(TAG, "Failed to get attachment decryption key, unable to decrypt");
            return null;
        }

        byte[] encCipherData;
        InputStream contentIn;
        try {
            // The whole ciphertext is read into memory before decrypting, so memory use grows with
            // attachment size; a read failure returns null.
            contentIn = attachment.getContent().getInputStream();
            encCipherData = FileCopyUtils.copyToByteArray(contentIn);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read attachment content from input stream", e);
            return null;
        }
        try {
            contentIn.close();
        } catch (IOException e) {
            Log.w(TAG, "Failed to close attachment input stream", e);
        }

        // The IV comes from the iv field, decoded as Base64 without line wrapping, when that field
        // is set; otherwise CryptoSupport supplies an empty IV of the symmetric block size.
        byte[] iv = !StringUtils.isBlank(attachment.getIv())
                ? Base64.decode(attachment.getIv(), Base64.NO_WRAP)
                : CryptoSupport.getEmptyIv(CryptoSupport.SYMMETRIC_BLOCK_SIZE);
        return CryptoSupport.decryptBytes(symmetricKey, encCipherData, iv);
    }

    public static byte[] generateThumbnail(SdkContext context, MessageAttachmentModel attachment,
                                           Map<Long, PrivateKey> keyCache) {
        ArgUtils.notNull(attachment, "attachment");
        ArgUtils.notNull(attachment.getContentType(), "attachment.contentType");
        // The content type must be present and begin with "image"; when content is absent it is
        // loaded from the local file, and it stays on the instance afterwards.
        ArgUtils.check(attachment.getContentType().startsWith("image"),
                "Thumbnail generation only supported for images");

        if (attachment.getContent() == null) {
            if (!loadContent(attachment)) {
                Log.w(TAG, "Failed to load content prior to thumbnail generation, unable to continue");
                return null;
            }
        }

        // A decryption failure returns null; otherwise the decrypted bytes go to ImageUtils
        // together with the content type and the fixed arguments 384 and true.
        byte[] imageData = decryptContent(context, attachment, keyCache);
        if (imageData == null) {
            Log.w(TAG, "Failed to decrypt content");
            return null;
        }

        return ImageUtils.loadFromByteArray(attachment.getContentType(), 384, imageData, true);
    }

    //endregion

}
