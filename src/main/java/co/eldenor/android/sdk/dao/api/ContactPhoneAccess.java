/*
 * Maps rows of the "contact_phones" table to and from ContactPhoneModel objects, and finds the
 * phones that belong to a contact. fromCursor builds on the base mapping and turns the stored
 * contact_id into a contact link. toContentValues does the reverse, turning the contact link back
 * into a local id. getByContact uses the same local-id lookup to filter rows by contact_id.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.ContactPhoneModel;
import co.eldenor.client.api.ApiContact;
import co.eldenor.client.api.ApiContactPhone;
import co.eldenor.client.api.ApiEntityLink;

import java.util.List;

public abstract class ContactPhoneAccess extends BaseApiEntityAccess<ContactPhoneModel, ApiContactPhone> {

  public ContactPhoneAccess(final Context context) {
    super(context, ContactPhoneModel.class, "contact_phones");
  }

  @Override
  public ContactPhoneModel fromCursor(final String accountName, final ContactPhoneModel entity, final Cursor cursor, final boolean loadNested) {
    final ContactPhoneModel contactPhone = super.fromCursor(accountName, entity, cursor, loadNested);

    final Long contactLocalId = getPositiveLong(cursor, "contact_id");

    // Passes loadNested on to the contact lookup, so the phone and its contact use the same
    // loading flag.
    contactPhone.setContact(EldeNorOrm.contactModelAccess().getLink(accountName, contactLocalId, loadNested));
    contactPhone.setType(getString(cursor, "type"));
    contactPhone.setLabel(getString(cursor, "label"));
    contactPhone.setNumber(getString(cursor, "number"));

    return contactPhone;
  }

  @Override
  public ContentValues toContentValues(final String accountName, final ContactPhoneModel contactPhoneModel, final ContentValues values) {
    final ContentValues contactPhoneContentValues = super.toContentValues(accountName, contactPhoneModel, values);

    final Long contactLocalId = EldeNorOrm.contactModelAccess().localId(accountName, contactPhoneModel.getContact());

    // Null fields are skipped rather than put. The returned values then hold only the columns this
    // model has set, and a contact link with no local id adds no contact_id.
    if (contactLocalId != null) {
      contactPhoneContentValues.put("contact_id", contactLocalId);
    }

    if (contactPhoneModel.getType() != null) {
      contactPhoneContentValues.put("type", contactPhoneModel.getType());
    }

    if (contactPhoneModel.getLabel() != null) {
      contactPhoneContentValues.put("label", contactPhoneModel.getLabel());
    }

    if (contactPhoneModel.getNumber() != null) {
      contactPhoneContentValues.put("number", contactPhoneModel.getNumber());
    }

    return contactPhoneContentValues;
  }

  /**
   * Gets all ContactPhone entities by requested contactId
   *
   * @param account Desired Account
   * @param apiContactLink Desired Link to Contact
   * @param loadNested should load embedded objects immediately
   * @return associated ContactPhone entities
   */
  public List<ContactPhoneModel> getByContact(final String account, final ApiEntityLink<ApiContact> apiContactLink, final boolean loadNested) {
    final Long contactId = EldeNorOrm.contactModelAccess().localId(account, apiContactLink);

    final List<ContactPhoneModel> contactPhones;

    // A contact link with no local id yields null rather than an empty list, so callers must check
    // for null.
    if (null != contactId) {
      // Selects rows whose contact_id equals the resolved local id, passed as a bound argument.
      contactPhones = getAll(account, null, EldeNorMessengerProvider.columnEq("contact_id"), EldeNorMessengerProvider.idAsArgs(contactId), null, loadNested);
    } else {
      contactPhones = null;
    }

    return contactPhones;
  }

}
