/*
 * Gives its parent OrgEnrollmentViewAccess the fixed facts of org_enrollments_view: the columns of
 * each ProjectionKind, ascending _id as the default order, and the view name. Each method returns
 * constants, so no state is kept between calls.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.OrgEnrollmentViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for org_enrollments_view; the view name, sort and columns here must stay equal to those
 * declared on OrgEnrollmentView.
 */
public class OrgEnrollmentView$$OrmAccessor extends OrgEnrollmentViewAccess {

    public OrgEnrollmentView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // FULL holds the four LINK columns followed by the six enrollment columns, in the order
        // declared on OrgEnrollmentViewFields. The map is created anew on every call.
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "user_id",
            "organization_id",
            "exclusive",
            "accepted",
            "approved",
            "organization_name"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "org_enrollments_view";
    }
}
