/*
 * Handles message expiry. setMessageExpiration stores a validUntil date on a message and passes it
 * to MessageOperations. removeExpiredMessages expires every listed message whose date has passed,
 * then schedules one alarm for the soonest date still ahead. Expiring a message deletes its
 * attachment files and rows and its cipher rows, then blanks its content fields and flags it
 * encrypted and expired. A failure on one message is logged, so the rest of the list and the alarm
 * scheduling still run.
 */
package co.eldenor.android.sdk.util;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageCipherModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.api.MessageModel$$OrmAccessor;
import co.eldenor.android.sdk.operation.MessageOperations;
import co.eldenor.android.sdk.service.SdkServiceLauncher;

import java.util.Date;
import java.util.List;

/**
 * Helper class for automatically handling message expiration
 */
public class ExpireMessageHelper {

    private static final String TAG = ExpireMessageHelper.class.getSimpleName();

    public static void setMessageExpiration( SdkContext sdkContext, Long encryptedMessageId,
                                             Date validUntil ) {
        MessageModel$$OrmAccessor messageAccess = EldeNorOrm.messageModelAccess();
        MessageModel messageModel = messageAccess.get(sdkContext.getUserId(), encryptedMessageId );
        // Messages already expired or flagged encrypted are left as they are. expireMessage sets
        // both flags, so an expired message never gets a new date.
        if ( messageModel.getExpired() || messageModel.getEncrypted() ) {
            return;
        }
        messageModel.setValidUntil( validUntil );
        messageAccess.save(sdkContext.getUserId(), messageModel );
        MessageOperations.saveAndSyncMessage(sdkContext, messageModel);
    }

    public static void removeExpiredMessages(SdkContext sdkContext, List< MessageModel > expiringMessages,
                                             Date currentTime) {
        for ( MessageModel expMessage : expiringMessages ) {
            // A validUntil equal to currentTime counts as due. With currentTime at 1000 ms, dates
            // of 1000 and 999 expire, while 1001 is kept for the alarm.
            if ( ! expMessage.getValidUntil().after( currentTime ) ) {
                try {
                    expireMessage(sdkContext, expMessage );
                } catch ( Exception e ) {
                    Log.e( TAG, "Failed to expire message: " + expMessage.getId(), e );
                }
            }
        }

        // Called with the same list and time, so only messages not yet due are considered, and an
        // empty list schedules nothing.
        scheduleNextExpirationAlarm(sdkContext, expiringMessages, currentTime );
    }

    private static void scheduleNextExpirationAlarm(SdkContext sdkContext,
                                                    List< MessageModel > message,
                                                    Date currentTime ) {
        MessageModel soonest = null;
        for ( MessageModel expMessage : message ) {
            // The strict before test keeps the earliest of equal dates. With currentTime 1 and
            // dates 5, 3, 3, the first message dated 3 is chosen.
            if ( expMessage.getValidUntil().after( currentTime ) &&
                    ( soonest == null || expMessage.getValidUntil().before( soonest.getValidUntil() ) ) ) {
                soonest = expMessage;
            }
        }

        // No alarm is set when no message has a date after currentTime.
        if ( soonest != null ) {
            SdkServiceLauncher.scheduleMessageExpirationIntent(sdkContext.getUserId(), soonest.getValidUntil() );
        }
    }

    private static void expireMessage(SdkContext sdkContext, MessageModel expMessage ) {
        // Delete attachment files from local storage
        if ( expMessage.getAttachmentCount() > 0 ) {
            expireMessageAttachments(sdkContext, expMessage );
        }

        expireMessageCiphers(sdkContext, expMessage );

        // A fresh model carries only the identity copied from expMessage and the cleared fields,
        // so no other fields of expMessage go into the update.
        MessageModel updateFields = new MessageModel();
        updateFields.copyIdentityData( expMessage );
        updateFields.setContent( "" );
        updateFields.setPlainContent( "" );
        updateFields.setPlainCipher( "" );
        updateFields.setEncrypted( true );
        updateFields.setExpired( true );

        // An update count below one means no row changed. This is logged, not thrown.
        if ( EldeNorOrm.messageModelAccess().update(sdkContext.getUserId(),
                updateFields, false ) < 1 ) {
            Log.w( TAG, "Failed to remove decrypted content for expired message" );
        }
    }

    private static void expireMessageAttachments(SdkContext sdkContext, MessageModel message ) {
        List< MessageAttachmentModel > attachments = EldeNorOrm.messageAttachmentModelAccess().getByMessage(
                sdkContext.getUserId(), message, false );

        // A null list is logged and skipped, while an empty list simply deletes nothing.
        if ( attachments == null ) {
            Log.w( TAG, "No attachments available for expiration" );
            return;
        }

        for ( MessageAttachmentModel attachment : attachments ) {
            // A failed file delete is only logged, and the attachment row below is still deleted.
            if ( ! StringUtils.isBlank( attachment.getLocalFileName() ) &&
                    ! FileUtils.delete(EldeNorOrm.context(), attachment.getLocalFileName() ) ) {
                Log.w( TAG, "Failed to delete local attachment data on expiration" );
            }
            EldeNorOrm.messageAttachmentModelAccess().delete(sdkContext.getUserId(), attachment );
        }
    }

    private static void expireMessageCiphers(SdkContext sdkContext, MessageModel message ) {
        List< MessageCipherModel > messageCiphers = EldeNorOrm.messageCipherModelAccess().getByMessage(
                sdkContext.getUserId(), message, false );

        // As with attachments, a null list is logged and skipped.
        if ( messageCiphers == null ) {
            Log.w( TAG, "No ciphers available for expiration" );
            return;
        }

        for ( MessageCipherModel cipher : messageCiphers ) {
            EldeNorOrm.messageCipherModelAccess().delete(sdkContext.getUserId(), cipher );
        }
    }

}
