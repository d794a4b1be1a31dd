package co.eldenor.android.sdk.dao.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.exception.TransactionUpdateException;
import co.eldenor.android.sdk.model.api.ContactEmailModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.ContactPhoneModel$$OrmAccessor;
import co.eldenor.android.sdk.model.api.UserModel$$OrmAccessor;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiMappedContact;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiUser;

/**
 * ORM for {@link co.eldenor.android.sdk.model.api.ContactModel} records.
 * <p>
 * This class provides helper methods for resolving contact and user records into link instances.
 */
public abstract class ContactAccess extends BaseApiEntityAccess<ContactModel, ApiContact> {

    private static final String TAG = ContactAccess.class.getName();

    public ContactAccess(Context context) {
        super(context, ContactModel.class, "contacts");
    }

    @Override
    public ContactModel fromCursor(String userId, ContactModel model, Cursor cursor, boolean deepRead) {
        // The owner is loaded as a link honouring deepRead, while the user below is always fully
        // loaded with get().
        UserModel$$OrmAccessor userAccess = EldeNorOrm.userModelAccess();

        ContactModel contact = super.fromCursor(userId, model, cursor, deepRead);

        contact.setOwner(userAccess.getLink(userId, getPositiveLong(cursor, "owner_id"), deepRead));
        contact.setUser(userAccess.get(userId, getPositiveLong(cursor, "user_id")));

        contact.setDisplayName(getString(cursor, "display_name"));

        contact.setApproved(getBoolean(cursor, "approved"));
        contact.setMessagingContact(getBoolean(cursor, "messaging_contact"));
        contact.setAuditContact(getBoolean(cursor, "audit_contact"));

        return contact;
    }

    @Override
    public ContactModel loadNested(String userId, ContactModel record, boolean deep) {
        ContactPhoneModel$$OrmAccessor contactPhoneAccess = EldeNorOrm.contactPhoneModelAccess();
        // Phones and emails are loaded here, separately from fromCursor. When the contact has no
        // local id, getByContact returns null, and that null is what gets set.
        record.setPhones(contactPhoneAccess.toParent(contactPhoneAccess.getByContact(userId, record, deep)));

        ContactEmailModel$$OrmAccessor contactEmailAccess = EldeNorOrm.contactEmailModelAccess();
        record.setEmails(contactEmailAccess.toParent(contactEmailAccess.getByContact(userId, record, deep)));

        return record;
    }

    /**
     * Helper method for adding a user reference to a content values object for a mapped contact record.
     * </p>
     * NOTE: This method does not add nested contact reference fields. Giving the same field name as 'user' in
     * the 'fieldName' parameter for this method will lead to incorrect mapping ref values.
     * <p>
     * This method will use local record ids if available. Otherwise it will use the ref fields from the API
     * record in order to reference a local entity.
     *
     * @param userId
     * @param mappedContact
     * @param values
     * @param fieldName
     * @param userFieldName
     * @param forceContactReference
     * @return
     */
    public ContentValues toContentValues(String userId, ApiMappedContact mappedContact, ContentValues values, String fieldName, String userFieldName, boolean forceContactReference) {
        // A null mapped contact leaves the values unchanged and writes no reference columns.
        if (mappedContact == null) {
            return values;
        }
        Long contactLocalId = null;
        Long userLocalId = null;

        if (mappedContact.getUser() != null) {
            userLocalId = EldeNorOrm.userModelAccess().localId(userId, mappedContact.getUser());
            if (userLocalId != null) {
                values.put(userFieldName, userLocalId);
            }
        }

        //
        // The contact reference is only added when the user reference didn't resolve to a local record id,
        // or when the 'forceContactReference' flag is set.
        //
        if (userLocalId == null || forceContactReference) {
            // The contact id is resolved only when it is needed, which avoids a lookup when the
            // user reference is enough.
            contactLocalId = localId(userId, mappedContact);
            if (contactLocalId != null) {
                values.put(fieldName, contactLocalId);
            }
        }
        return values;
    }

    /**
     * Helper method for adding contact reference records to a content values object by referencing them from
     * an existing local record.
     * <p>
     * This method will prioritize using local record ids if available. Otherwise it will use the API record
     * ref fields and other oid fields making the references on the local record.
     * </p>
     * This method is the same as {@link #toContentValues(String, co.eldenor.client.api.ApiEntityLink, co.eldenor.client.api.ApiEntityLink, android.content.ContentValues, String, String, boolean)}
     * but will not add both a contact *and* user reference.
     *
     * @param userId
     * @param contactLink
     * @param userLink
     * @param values
     * @param contactFieldName
     * @param userFieldName
     * @return
     */
    public ContentValues toContentValues(String userId, ApiEntityLink<ApiContact> contactLink, ApiEntityLink<ApiUser> userLink, ContentValues values, String contactFieldName, String userFieldName) {
        return toContentValues(userId, contactLink, userLink, values, contactFieldName, userFieldName, false);
    }

    /**
     * Helper method for adding contact reference records to a content values object by referencing them from
     * an existing local record.
     * <p>
     * This method will prioritize using local record ids if available. Otherwise it will use the API record
     * ref fields and other oid fields making the references on the local record.
     * </p>
     *
     * @param userId
     * @param contactLink
     * @param userLink
     * @param values
     * @param contactFieldName
     * @param userFieldName
     * @param forceContactReference
     * @return
     */
    public ContentValues toContentValues(String userId, ApiEntityLink<ApiContact> contactLink, ApiEntityLink<ApiUser> userLink, ContentValues values, String contactFieldName, String userFieldName, boolean forceContactReference) {
        Long contactLocalId = null;
        Long userLocalId = null;

        //
        // The contact reference is only added when the user reference didn't resolve to a local record id,
        // or when the 'forceContactReference' flag is set.
        //
        if (userLink != null) {
            userLocalId = EldeNorOrm.userModelAccess().localId(userId, userLink);
            if (userLocalId != null) {
                values.put(userFieldName, userLocalId);
            }
        }
        if (contactLink != null) {
            if (userLocalId == null || forceContactReference) {
                contactLocalId = localId(userId, contactLink);
                if (contactLocalId != null) {
                    values.put(contactFieldName, contactLocalId);
                }
            }
        }
        return values;
    }

    @Override
    public ContentValues toContentValues(String userId, ContactModel model, ContentValues values) {
        UserModel$$OrmAccessor userAccess = EldeNorOrm.userModelAccess();

        values = super.toContentValues(userId, model, values);

        Long ownerId = userAccess.localId(userId, model.getOwner());
        if (ownerId != null) {
            values.put("owner_id", ownerId);
        }
        Long userLocalId = userAccess.localId(userId, model.getUser());
        if (userLocalId != null) {
            values.put("user_id", userLocalId);
        }

        if (model.getDisplayName() != null) {
            values.put("display_name", model.getDisplayName());
        }

        if (model.getApproved() != null) {
            values.put("approved", asInteger(model.getApproved()));
        }
        if (model.getMessagingContact() != null) {
            values.put("messaging_contact", asInteger(model.getMessagingContact()));
        }
        if (model.getAuditContact() != null) {
            values.put("audit_contact", asInteger(model.getAuditContact()));
        }

        return values;
    }

    @Override
    public void onPreCreate(String userId, ContactModel model, ContentValues values, boolean deep) {
        //
        // If the corresponding user is not already set on the values structure, then pull the user record from
        // the model and check if we can push it out to the related table:
        //
        UserModel$$OrmAccessor userAccess = EldeNorOrm.userModelAccess();

        if (!values.containsKey("user_id") && model.getUser() != null) {
            // This step creates the user row first, so the contact gets a local user_id. Its
            // result is put even if it is null.
            Long localId = userAccess.localId(userId, userAccess.create(userId, userAccess.fromParent(model.getUser()), false, true));
            values.put("user_id", localId);
        }
        if (!values.containsKey("owner_id")) {
            // The account's own server id is mapped to a local user id to use as the owner. If it
            // is missing, the row is still created, only without an owner.
            Long localId = userAccess.serverToLocal(userId, userId);
            if (localId != null) {
                values.put("owner_id", localId);
            } else {
                Log.w(TAG, "Failed to set the owner_id value for contact record");
            }
        }
    }

    /**
     * Locate a contact record for the given user's self contact record.
     *
     * @param userId
     * @param apiUser
     * @return
     */
    public ContactModel getSelfContact(String userId, ApiEntityLink<ApiUser> apiUser) {
        Long userRef = EldeNorOrm.userModelAccess().localId(userId, apiUser);
        if (userRef == null) {
            return null;
        } else {
            return getSelfContactByUserId(userId, userRef);
        }
    }

    /**
     * Locate a contact record for the given user's self contact record.
     * <p/>
     * NOTE: This method assumes the self user record has already been created locally; otherwise it
     * returns null.
     *
     * @param userId
     * @param apiUserId
     * @return
     */
    public ContactModel getSelfContactByUserOid(String userId, String apiUserId) {
        Long userRef = EldeNorOrm.userModelAccess().serverToLocal(userId, apiUserId);
        if (userRef == null) {
            return null;
        } else {
            return getSelfContactByUserId(userId, userRef);
        }
    }

    /**
     * Locate a contact record for the given user's self contact record.
     *
     * @param userId
     * @param localUserId
     * @return
     */
    public ContactModel getSelfContactByUserId(String userId, Long localUserId) {
        String whereClause = new StringBuilder()
                .append(EldeNorMessengerProvider.columnEq("owner_id"))
                .append(" AND ")
                .append(EldeNorMessengerProvider.columnEq("user_id"))
                .toString();
        // The same id is bound to both placeholders, so this matches the contact a user owns about
        // themselves.
        String[] whereArgs = EldeNorMessengerProvider.idAsArgs(localUserId);
        whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, (EldeNorMessengerProvider.idAsArgs(localUserId)));
        return getFirst(userId, null, whereClause, whereArgs, null);
    }

    /**
     * Locate a contact record for the given owner and user record references.
     *
     * @param userId
     * @param owner
     * @param user
     * @return
     */
    public ContactModel getContact(String userId, ApiEntityLink<ApiUser> owner, ApiEntityLink<ApiUser> user) {
        UserModel$$OrmAccessor access = EldeNorOrm.userModelAccess();
        Long ownerLocalId = access.localId(userId, owner);
        Long userLocalId = access.localId(userId, user);
        if (ownerLocalId == null || userLocalId == null) {
            return null;
        }
        return getContact(userId, ownerLocalId, userLocalId);
    }

    /**
     * Locate a contact record for the given owner and user record references.
     *
     * @param userId
     * @param ownerId
     * @param userLocalId
     * @return
     */
    public ContactModel getContact(String userId, long ownerId, long userLocalId) {
        String whereClause = new StringBuilder()
                .append(EldeNorMessengerProvider.columnEq("owner_id"))
                .append(" AND ")
                .append(EldeNorMessengerProvider.columnEq("user_id"))
                .toString();
        String[] whereArgs = EldeNorMessengerProvider.idAsArgs(ownerId);
        // The owner id fills the first placeholder and the user id the second, following the
        // column order in the clause.
        whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, (EldeNorMessengerProvider.idAsArgs(userLocalId)));
        return getFirst(userId, null, whereClause, whereArgs, null);
    }

    /**
     * Locate a contact record for the given user record references.
     *
     * @param userId
     * @param userLocalId
     * @return
     */
    public ContactModel getContactByUserId(String userId, long userLocalId) {
        String whereClause = EldeNorMessengerProvider.columnEq("user_id");
        String[] whereArgs = EldeNorMessengerProvider.idAsArgs(userLocalId);
        return getFirst(userId, null, whereClause, whereArgs, null);
    }

    /**
     * Read only the fields required to fill in a mapped contact object for use by the api server.
     *
     * @param userId
     * @param mappedContact
     * @param cu
     * @return
     */
    public ApiMappedContact mappedContactFromCursor(String userId, ApiMappedContact mappedContact, Cursor cu) {
        // This throws when _id has no ref. Only the columns requested in getMappedContact are read
        // here.
        mappedContact.setRef(getRefOrThrow(userId, getPositiveLong(cu, "_id")));
        mappedContact.setId(getString(cu, "oid"));
        mappedContact.setCreatedAt(getTimestamp(cu, "created_at"));
        mappedContact.setUpdatedAt(getTimestamp(cu, "updated_at"));
        return mappedContact;
    }

    /**
     * Test the local contact/user refs for having a valid value.
     * <p>
     * A valid value is a local row id value that is greater than 0.
     *
     * @param localContactId
     * @param userLocalId
     * @return
     */
    private boolean isValidReference(Long localContactId, Long userLocalId) {
        // Values of zero or below are treated as absent. For example, (0, null) is invalid, while
        // (0, 5) is valid through the user id alone.
        if (localContactId != null && localContactId <= 0) {
            localContactId = null;
        }
        if (userLocalId != null && userLocalId <= 0) {
            userLocalId = null;
        }
        return !(localContactId == null && userLocalId == null);
    }

    public ApiMappedContact getMappedContact(String userId, Long localContactId, Long userLocalId) {
        return getMappedContact(userId, localContactId, userLocalId, true);
    }

    public ApiMappedContact getMappedContact(String userId, Long localContactId, Long userLocalId, boolean deepRead) {
        // The normalisation in isValidReference does not flow back, so a contact id of 0 still
        // enters the contact branch below.
        if (!isValidReference(localContactId, userLocalId)) {
            return null;
        }
        ApiMappedContact mappedContact = new ApiMappedContact();
        if (localContactId != null) {
            //
            // If we have the local contact id record present, read the data from the contact record first:
            //
            if (deepRead || userLocalId == null) {
                ContentResolver resolver = getContentResolver();
                Uri uri = getEntityUri(userId, localContactId);
                String[] columns = new String[]{
                        "_id",
                        "oid",
                        "created_at",
                        "updated_at",
                        "user_id"
                };
                Cursor cu = resolver.query(uri, columns, null, null, null);
                try {
                    // Filling in user_id from the contact row lets the user link be built even
                    // when the caller passed only a contact id.
                    if (cu != null && cu.moveToFirst() && cu.getCount() > 0) {
                        mappedContact = mappedContactFromCursor(userId, mappedContact, cu);
                        if (userLocalId == null) {
                            userLocalId = getPositiveLong(cu, "user_id");
                        }
                    }
                } finally {
                    CursorUtils.safeClose(cu);
                }
            }
            // The ref is set even when no row was found, so a shallow read still returns a
            // reference.
            if (mappedContact.getRef() == null) {
                mappedContact.setRef(getRef(userId, localContactId));
            }
        }
        if (userLocalId != null) {
            //
            // Read a user link instance:
            //
            UserModel$$OrmAccessor userAccess = EldeNorOrm.userModelAccess();
            mappedContact.setUser(userAccess.getLink(userId, userLocalId, deepRead));
        }
        return mappedContact;
    }

    /**
     * Return the display name to use for the local contact record.
     *
     * @param userId
     * @param contactLocalId
     * @return
     */
    public String getDisplayName(String userId, long contactLocalId) {
        // This throws NullPointerException if get() returns null for the id.
        return get(userId, contactLocalId).getDisplayName();
    }

    @Override
    public Long localId(String userId, ApiEntity entity) {
        if (entity == null) {
            return null;
        }
        // The base lookup, by local id or oid, is tried first; owner and user matching serves only
        // as a fallback for ApiContact values.
        Long localId = super.localId(userId, entity);
        if (localId != null) {
            return localId;
        }
        //
        // Fall back to looking up the contact by its owner and user references.
        //
        if (entity instanceof ApiContact) {
            ApiContact contact = (ApiContact) entity;
            ContactModel contactRecord = getContact(userId, contact.getOwner(), contact.getUser());
            if (contactRecord != null) {
                Log.i(TAG, "Contact localId looked up via owner/user fields");
                // The id is taken from the stored record, which already carries its local id.
                return super.localId(userId, contactRecord);
            }
        }
        return null;
    }

    @Override
    public void onSyncFailure(String userId, ApiSyncChangeSet changeSet, boolean post) {
        // Sync failures are ignored for contacts.
    }

    @Override
    public boolean onPreSync(String userId, ApiSyncChangeSet changeSet) throws TransactionUpdateException {
        boolean sideEffects = false;
        
        if (changeSet != null && changeSet.getContacts() != null) {
            for (ApiContact contact : changeSet.getContacts()) {
                // The update runs first so every contact is visited; short-circuiting would skip
                // the remaining contacts once one reports a change.
                sideEffects = updateBeforeSync(userId, contact) || sideEffects;
            }
        }
        
        return sideEffects;
    }

    public boolean updateBeforeSync(String userId, ApiContact apiContact) throws TransactionUpdateException {
        boolean sideEffects = false;

        //
        // Copy the local id and display name onto the outgoing contact when they differ, and report whether
        // anything was changed.
        //
        ApiContact localContact = get(userId, localId(userId, apiContact));
        if (syncFieldSet(apiContact.getId(), localContact.getId())) {
            apiContact.setId(localContact.getId());
            sideEffects = true;
        }
        if (syncFieldUpdated(apiContact.getDisplayName(), localContact.getDisplayName())) {
            apiContact.setDisplayName(localContact.getDisplayName());
            sideEffects = true;
        }

        return sideEffects;
    }
}
