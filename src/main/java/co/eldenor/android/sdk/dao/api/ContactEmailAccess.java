/*
 * Reads and writes rows of the contact_emails table as ContactEmailModel objects, and lists the
 * emails that belong to one contact. The contact link is stored as the contact's local row id in
 * contact_id and is rebuilt through the contact accessor when reading.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.ContactEmailModel;
import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiContactEmail;
import co.eldenor.client.api.ApiEntityLink;

import java.util.List;

/**
 * Model data access object for saving and restoring objects from the sql database.
 */
public abstract class ContactEmailAccess extends BaseApiEntityAccess<ContactEmailModel, ApiContactEmail> {

    public ContactEmailAccess(Context context) {
        super(context, ContactEmailModel.class, "contact_emails");
    }

    @Override
    public ContactEmailModel fromCursor(String userId, ContactEmailModel model, Cursor cursor, boolean deepRead) {
        ContactEmailModel result = super.fromCursor(userId, model, cursor, deepRead);

        // contact_id holds the owning contact's local row id. getLink turns it back into a contact
        // link, passing deepRead on.
        Long contactId = getPositiveLong(cursor, "contact_id");

        result.setContact(EldeNorOrm.contactModelAccess().getLink(userId, contactId, deepRead));
        result.setType(getString(cursor, "type"));
        result.setLabel(getString(cursor, "label"));
        result.setAddress(getString(cursor, "address"));

        return result;
    }

    @Override
    public ContentValues toContentValues(String userId, ContactEmailModel entity, ContentValues values) {
        values = super.toContentValues(userId, entity, values);

        // If the contact link cannot be resolved to a local row id, contact_id is left out. Type,
        // label and address are likewise put only when non-null.
        Long contactId = EldeNorOrm.contactModelAccess().localId(userId, entity.getContact());
        if (contactId != null) {
            values.put("contact_id", contactId);
        }

        if (entity.getType() != null) {
            values.put("type", entity.getType());
        }

        if (entity.getLabel() != null) {
            values.put("label", entity.getLabel());
        }

        if (entity.getAddress() != null) {
            values.put("address", entity.getAddress());
        }

        return values;
    }

    public List<ContactEmailModel> getByContact(String userId, ApiEntityLink<ApiContact> contact, boolean deepRead) {
        // The link is first resolved to a local row id, because contact_id is matched by that id
        // through columnEq and idAsArgs.
        Long contactId = EldeNorOrm.contactModelAccess().localId(userId, contact);
        if (contactId != null) {
            return getAll(userId,
                    null,
                    EldeNorMessengerProvider.columnEq("contact_id"),
                    EldeNorMessengerProvider.idAsArgs(contactId.longValue()),
                    null,
                    deepRead);
        } else {
            // Returns null rather than an empty list when the contact has no local row, so callers
            // must check for null before iterating.
            return null;
        }
    }
}
