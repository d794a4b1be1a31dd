/*
 * Maps organization enrollments to and from the org_enrollments table. The organization and the
 * user are stored as local row ids, and exclusive, accepted and approved as integer flags. Reading
 * turns those ids back into links through the organization and user accesses.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.OrgEnrollmentModel;
import co.eldenor.client.api.ApiOrgEnrollment;

/**
 * Data Access Object for organization enrollments.
 *
 * @see OrgEnrollmentModel
 */
public abstract class OrgEnrollmentAccess extends BaseApiEntityAccess<OrgEnrollmentModel, ApiOrgEnrollment> {

  public OrgEnrollmentAccess(Context context) {
    super(context, OrgEnrollmentModel.class, "org_enrollments");
  }


  @Override
  public OrgEnrollmentModel fromCursor(String userId, OrgEnrollmentModel model, Cursor cursor, boolean headersOnly) {
    // Both ids are read before the base class fills the model. They are then resolved to links
    // without a headersOnly flag.
    Long organizationId = getPositiveLong(cursor, "organization_id");
    Long enrolledUserId = getPositiveLong(cursor, "user_id");
    model = super.fromCursor(userId, model, cursor, headersOnly);
    model.setOrganization(EldeNorOrm.organizationModelAccess().getLink(userId, organizationId));
    model.setUser(EldeNorOrm.userModelAccess().getLink(userId, enrolledUserId));
    model.setExclusive(getBoolean(cursor, "exclusive"));
    model.setAccepted(getBoolean(cursor, "accepted"));
    model.setApproved(getBoolean(cursor, "approved"));
    return model;
  }


  @Override
  public ContentValues toContentValues(String userId, OrgEnrollmentModel model, ContentValues values) {
    values = super.toContentValues(userId, model, values);
    // Columns are written only for links that resolve to a local id and for flags that are set, so
    // absent fields leave stored values as they are.
    Long organizationId = EldeNorOrm.organizationModelAccess().localId(userId, model.getOrganization());
    if (organizationId != null) values.put("organization_id", organizationId);
    Long enrolledUserId = EldeNorOrm.userModelAccess().localId(userId, model.getUser());
    if (enrolledUserId != null) values.put("user_id", enrolledUserId);
    if (model.getExclusive() != null) values.put("exclusive", asInteger(model.getExclusive()));
    if (model.getAccepted() != null) values.put("accepted", asInteger(model.getAccepted()));
    if (model.getApproved() != null) values.put("approved", asInteger(model.getApproved()));
    return values;
  }


  /**
   * Enables the base class's destroy-on-update handling for enrollments.
   */
  @Override
  public boolean isDestroyOnUpdateSupported() {
    return true;
  }
}
