/*
 * Maps organizations to and from the organizations table; beyond the base entity fields, only the
 * name column is read and written.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.OrganizationModel;
import co.eldenor.client.api.ApiOrganization;

/**
 * Data Access Object for organizations.
 *
 * @see OrganizationModel
 */
public abstract class OrganizationAccess extends BaseApiEntityAccess<OrganizationModel, ApiOrganization> {


  public OrganizationAccess(Context context) {
    super(context, OrganizationModel.class, "organizations");
  }

  @Override
  public OrganizationModel fromCursor(String userId, OrganizationModel model, Cursor cursor, boolean headersOnly) {
    model = super.fromCursor(userId, model, cursor, headersOnly);
    model.setName(getString(cursor, "name"));
    return model;
  }


  @Override
  public ContentValues toContentValues(String userId, OrganizationModel model, ContentValues values) {
    values = super.toContentValues(userId, model, values);
    // A null name is not written, so an update leaves the stored name in place.
    if (model.getName() != null) values.put("name", model.getName());
    return values;
  }
}
