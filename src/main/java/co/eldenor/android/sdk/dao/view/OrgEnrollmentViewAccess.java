/*
 * Maps rows of the org_enrollments_view view to OrgEnrollmentView objects. Each row links a user
 * id to an organization id and name, with exclusive, accepted and approved flags.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.OrgEnrollmentView;

public abstract class OrgEnrollmentViewAccess extends BaseViewModelAccess<OrgEnrollmentView> {

    public OrgEnrollmentViewAccess(Context context) {
        super(context, OrgEnrollmentView.class, "org_enrollments_view");
    }

    @Override
    public OrgEnrollmentView fromCursor(String user_oid, OrgEnrollmentView entity, Cursor cursor, boolean loadExtraData) {
        // The base fields are filled first; the three flags are read separately, so a row can have
        // any combination of them.
        OrgEnrollmentView model = super.fromCursor(user_oid, entity, cursor, loadExtraData);
        model.setUserId(this.getPositiveLong(cursor, "user_id"));
        model.setOrganizationId(this.getPositiveLong(cursor, "organization_id"));
        model.setOrganizationName(this.getString(cursor, "organization_name"));
        model.setExclusive(this.getBoolean(cursor, "exclusive"));
        model.setAccepted(this.getBoolean(cursor, "accepted"));
        model.setApproved(this.getBoolean(cursor, "approved"));
        return model;
    }

}
