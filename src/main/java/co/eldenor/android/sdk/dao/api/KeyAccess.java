/*
 * Maps rows of the "keys" table to KeyModel objects and back, and answers key lookups for the rest
 * of the SDK. Owner and device links are stored as local row ids, resolved through the user and
 * device accesses. When a row is created or updated with an oid, the credential store decides the
 * private_key_exists flag. The queries use that flag and the revoked flag, which hold 1 or -1, to
 * find unrevoked keys by owner and to build the local-id-to-server-id map that MessageCipherAccess
 * uses to filter incoming ciphers.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import co.eldenor.android.sdk.crypto.keystore.CredentialStoreSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.KeyModel;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiKey;
import co.eldenor.client.api.ApiUser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class KeyAccess extends BaseApiEntityAccess<KeyModel, ApiKey> {

	public KeyAccess(Context context) {
		super(context, KeyModel.class, "keys");
	}
	
	@Override
	public KeyModel fromCursor(String baseSdkUserId, KeyModel entity, Cursor cursor, boolean fetchLinks) {
		// The base class fills the common columns first; reassigning from its return keeps
		// whatever instance it hands back, so the setters below act on that object.
		entity = super.fromCursor(baseSdkUserId, entity, cursor, fetchLinks);
		//populate link fields
		entity.setOwner(
				EldeNorOrm.userModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "owner_id"), fetchLinks));
		// The owner_id and device_id columns hold local row ids, which the user and device
		// accesses turn back into links; fetchLinks is passed on unchanged.
		entity.setDevice(
				EldeNorOrm.deviceModelAccess().getLink(baseSdkUserId, getPositiveLong(cursor, "device_id"), fetchLinks));
		//populate normal columns
		entity.setPubKey(getString(cursor, "pub_key"));
		entity.setPubKeyInfo(getString(cursor, "pub_key_info"));
		entity.setCsr(getString(cursor, "csr"));
		entity.setCertificate(getString(cursor, "certificate"));
		// Flag columns go through getBoolean; in SQL the queries in this class compare them with 1
		// and -1.
		entity.setMessaging(getBoolean(cursor, "messaging"));
		entity.setAudit(getBoolean(cursor, "audit"));
		entity.setRevoked(getBoolean(cursor, "revoked"));
		entity.setPrivateKeyExists(getBoolean(cursor, "private_key_exists"));
		return entity;
	}

	@Override
	public ContentValues toContentValues(String baseSdkUserId, KeyModel entity, ContentValues cv) {
		// Each column is put only when its field is non-null, so an update built from a partial
		// model leaves the other stored columns as they are.
		cv = super.toContentValues(baseSdkUserId, entity, cv);
		//put link id columns
        Long ownerId = EldeNorOrm.userModelAccess().localId(baseSdkUserId, entity.getOwner());
        // A null local id means the link could not be resolved to a local row, and the column is
        // left out.
        if (ownerId != null) cv.put("owner_id", ownerId);
        Long deviceId = EldeNorOrm.deviceModelAccess().localId(baseSdkUserId, entity.getDevice());
        if (deviceId != null) cv.put("device_id", deviceId);
        //put normal columns
        if (entity.getPubKey() != null) cv.put("pub_key", entity.getPubKey());
        if (entity.getPubKeyInfo() != null) cv.put("pub_key_info", entity.getPubKeyInfo());
        if (entity.getCsr() != null) cv.put("csr", entity.getCsr());
        if (entity.getCertificate() != null) cv.put("certificate", entity.getCertificate());
        // Boolean fields are stored through asInteger rather than as Java booleans.
        if (entity.getMessaging() != null) cv.put("messaging", asInteger(entity.getMessaging()));
        if (entity.getAudit() != null) cv.put("audit", asInteger(entity.getAudit()));
        if (entity.getRevoked() != null) cv.put("revoked", asInteger(entity.getRevoked()));
        if (entity.getPrivateKeyExists() != null) cv.put("private_key_exists", asInteger(entity.getPrivateKeyExists()));
        return cv;
	}

    /**
     * Returns local id to server id for every key that has a private key and is not revoked. Only
     * _id and oid are projected, so the models carry little more than these two ids. For example,
     * a row with _id 5 adds the entry 5 mapped to that row's id. No matching rows give an empty
     * map, never null.
     */
    public Map<Long, String> getDecryptionKeyMap(String baseSdkUserId) {
        String[] projection = { "_id", "oid" };
        String selection = "private_key_exists = 1 AND revoked = -1";
        List<KeyModel> keys = getAll(baseSdkUserId, projection, selection, null, null, true);
        Map<Long, String> decryptionKeyMap = new HashMap<Long, String>();
        if (CollectionUtils.isNotEmpty(keys)) {
            for (KeyModel key : keys) {
                decryptionKeyMap.put(key.getLocalId(), key.getId());
            }
        }
        return decryptionKeyMap;
    }
    
    @Override
    public boolean merge(KeyModel dest, KeyModel src) {
        // If the base merge refuses, dest is left untouched and false is returned.
        if (!(super.merge(dest, src))) return false;
        // Only non-null src fields overwrite dest, so a sparse src never clears a value.
        // privateKeyExists is not copied here; its column is set in onPreCreate and onPreUpdate
        // whenever an oid is written.
        if (src.getOwner() != null) dest.setOwner(src.getOwner());
        if (src.getDevice() != null) dest.setDevice(src.getDevice());
        if (src.getPubKey() != null) dest.setPubKey(src.getPubKey());
        if (src.getPubKeyInfo() != null) dest.setPubKeyInfo(src.getPubKeyInfo());
        if (src.getCsr() != null) dest.setCsr(src.getCsr());
        if (src.getCertificate() != null) dest.setCertificate(src.getCertificate());
        if (src.getMessaging() != null) dest.setMessaging(src.getMessaging());
        if (src.getAudit() != null) dest.setAudit(src.getAudit());
        if (src.getRevoked() != null) dest.setRevoked(src.getRevoked());
        return true;
    }

	@Override
	public void onPreCreate(String baseSdkUserId, KeyModel entity, ContentValues cv, boolean fromRealtime) {
		// The flag is set only when the insert carries an oid. It is written as the string "1" or
		// "-1", the values the selection in getDecryptionKeyMap compares against.
		if (cv.containsKey("oid")) {
			//determine privateKeyExists
			if (CredentialStoreSupport.getInstance().keyPairExists(baseSdkUserId, cv.getAsString("oid"), CredentialStoreSupport.Target.BOTH)) {
				cv.put("private_key_exists", "1");
			} else {
				cv.put("private_key_exists", "-1");
			}
		}
	}
	
	@Override
	public void onPreUpdate(String baseSdkUserId, ContentValues cv, Uri keyUri) {
		// An update without an oid leaves private_key_exists as it is; with an oid, the credential
		// store is checked again, as on create.
		if (cv.containsKey("oid")) {
			//determine privateKeyExists
			if (CredentialStoreSupport.getInstance().keyPairExists(baseSdkUserId, cv.getAsString("oid"), CredentialStoreSupport.Target.BOTH)) {
				cv.put("private_key_exists", "1");
			} else {
				cv.put("private_key_exists", "-1");
			}
		}
	}
	
    /**
     * get all unrevoked keys associated with the specified owner
     * 
     * @param ownerLink a link with a user
     * @return null if the owner has no local id
     */
    public List<KeyModel> getUnrevokedByOwner(String baseSdkUserId, ApiEntityLink<ApiUser> ownerLink, boolean messaging, boolean audit, boolean fetchLinks) {
        // An owner link with no local row yields a null id, and getUnrevokedByOwnerId then returns
        // null instead of an empty list.
        Long ownerId = EldeNorOrm.userModelAccess().localId(baseSdkUserId, ownerLink);
        return getUnrevokedByOwnerId(baseSdkUserId, ownerId, messaging, audit, fetchLinks);
    }

    public List<KeyModel> getUnrevokedByOwnerId(String baseSdkUserId, Long ownerId, boolean messaging, boolean audit, boolean fetchLinks) {
        if (ownerId == null) return null;
        // The owner id is bound through idAsArgs instead of being written into the SQL text.
        String selection = EldeNorMessengerProvider.columnEq("owner_id") + " AND revoked = -1";
        // With both flags, a key matching either flag counts; with one flag, only that flag is
        // required; with neither, keys are not filtered by flag. Example: messaging true, audit
        // false gives the selection owner_id clause AND revoked = -1 AND messaging = 1.
        if (messaging && audit) {
            selection += " AND (messaging = 1 OR audit = 1)";
        } else if (messaging) {
            selection += " AND messaging = 1";
        } else if (audit) {
            selection += " AND audit = 1";
        }
        return getAll(baseSdkUserId, null, selection, EldeNorMessengerProvider.idAsArgs(ownerId), null, fetchLinks);
    }
    
    /**
     * get all unrevoked keys associated with any of the specified owners
     * 
     * @param ownerIds the local ids of the owners whose keys will be queried
     */
    public List<KeyModel> getUnrevokedByOwnerIds(String baseSdkUserId, Collection<Long> ownerIds, boolean messaging, boolean audit, boolean fetchLinks) {
        // Returns an empty list without querying, unlike getUnrevokedByOwnerId, which returns null
        // when the owner is unknown.
        if (CollectionUtils.isEmpty(ownerIds)) {
            return Collections.emptyList();
        }
        String selection = "revoked = -1";
        if (messaging && audit) {
            selection += " AND (messaging = 1 OR audit = 1)";
        } else if (messaging) {
            selection += " AND messaging = 1";
        } else if (audit) {
            selection += " AND audit = 1";
        }
        // The owner ids go to the getAll overload that takes a column name and a collection of
        // values, with the revoked and flag filters as extra selection.
        return getAll(baseSdkUserId, "owner_id", ownerIds, null, selection, null, null, fetchLinks);
    }
}
