/*
 * Maps rows of the "message_ciphers" table to MessageCipherModel objects and back, linking each
 * cipher to its message and key by local row ids. The cipher content is written only when the
 * cipher has no server id yet, or when the credential store holds a key pair for its key.
 * bulkCreate first keeps only ciphers whose key appears in KeyAccess.getDecryptionKeyMap, and
 * getByMessage returns only rows that have both content and algorithm.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.crypto.keystore.CredentialStoreSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.MessageCipherModel;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiMessageCipher;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class MessageCipherAccess extends BaseApiEntityAccess<MessageCipherModel, ApiMessageCipher> {
	
	private static final String TAG = MessageCipherAccess.class.getName();

	public MessageCipherAccess(Context context) {
		super(context, MessageCipherModel.class, "message_ciphers");
	}
	
	@Override
	public MessageCipherModel fromCursor(String baseSdkUserId, MessageCipherModel entity, Cursor cursor, boolean fetchLinks) {
		entity = super.fromCursor(baseSdkUserId, entity, cursor, fetchLinks);
		//populate link fields
		entity.setMessage(
				EldeNorOrm.messageModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "message_id"), fetchLinks));
		// The key link is resolved through KeyAccess the same way the message link is resolved
		// through the message access.
		entity.setKey(
				EldeNorOrm.keyModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "key_id"), fetchLinks));
		//populate normal columns
		entity.setContent(getString(cursor, "content"));
		entity.setAlgorithm(getString(cursor, "algorithm"));
		return entity;
	}

	@Override
	public ContentValues toContentValues(String baseSdkUserId, MessageCipherModel entity, ContentValues cv) {
		cv = super.toContentValues(baseSdkUserId, entity, cv);
		//put link id columns
        Long messageId = EldeNorOrm.messageModelAccess().localId(baseSdkUserId, entity.getMessage());
        if (messageId != null) cv.put("message_id", messageId);
        Long keyId = EldeNorOrm.keyModelAccess().localId(baseSdkUserId, entity.getKey());
        if (keyId != null) cv.put("key_id", keyId);
        //put normal columns
        if (entity.getContent() != null && (entity.getId() == null || entity.getKey() != null
                && entity.getKey().getId() != null
                && CredentialStoreSupport.getInstance().keyPairExists(
                		baseSdkUserId, entity.getKey().getId(), CredentialStoreSupport.Target.BOTH))) {
            // Reached only if content is non-null and either the cipher has no server id or its
            // key has a server id for which keyPairExists reports a pair; && binds tighter than
            // ||, so the three key checks form one alternative. Example: a cipher with an id whose
            // key pair is not stored gets no content column.
            cv.put("content", entity.getContent());
        }
        if (entity.getAlgorithm() != null) cv.put("algorithm", entity.getAlgorithm());
        return cv;
	}

    @Override
    public int bulkCreate(String baseSdkUserId, List<MessageCipherModel> entities) {
        KeyAccess keyModelAccess = EldeNorOrm.keyModelAccess();
        // The map is built once per batch; its keys are the local ids of unrevoked keys that have
        // a private key.
        Map<Long, String> decryptKeyMap = EldeNorOrm.keyModelAccess().getDecryptionKeyMap(baseSdkUserId);
        // Filters the caller's list in place through the iterator, so the list must support
        // remove; null entries are removed too.
        for (ListIterator<MessageCipherModel> iter = entities.listIterator(); iter.hasNext();) {
            MessageCipherModel cipher = iter.next();
            boolean canDecrypt = false;
            if (cipher != null) {
                Long keyId = keyModelAccess.localId(baseSdkUserId, cipher.getKey());
                if (keyId != null) {
                    // Only the presence of the key id in the map matters; the server id it maps to
                    // is not used.
                    String keyTag = decryptKeyMap.get(keyId);
                    if (keyTag != null) {
                        canDecrypt = true;
                    }
                }
            }
            if (!canDecrypt) {
                iter.remove();
            }
        }
        // If every cipher was removed, the base insert is skipped and 0 is returned.
        if (CollectionUtils.isEmpty(entities)) {
            return 0;
        } else {
            return super.bulkCreate(baseSdkUserId, entities);
        }
    }

    public List<MessageCipherModel> getByMessage(String baseSdkUserId, ApiEntityLink<ApiMessage> message, boolean fetchLinks) {
        Long messageId = EldeNorOrm.messageModelAccess().localId(baseSdkUserId, message);
        if (messageId != null) {
            // Rows lacking content or algorithm are excluded, such as those whose content
            // toContentValues did not write.
            String selection = EldeNorMessengerProvider.columnEq("message_id")
                    + " AND content IS NOT NULL AND algorithm IS NOT NULL";
            String[] selectionArgs = EldeNorMessengerProvider.idAsArgs(messageId);
            return getAll(baseSdkUserId, null, selection, selectionArgs, null, fetchLinks);
        } else {
            // A message with no local row yields null rather than an empty list.
            return null;
        }
    }
}
