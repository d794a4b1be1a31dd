/*
 * Ties ApiOrgEnrollment to local storage in org_enrollments. The nested field interface pairs each
 * column name with its API property, its foreign table or its -1 default, and the accessor's table
 * statement and conversions follow it.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.OrgEnrollmentAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiOrgEnrollment;

public class OrgEnrollmentModel extends ApiOrgEnrollment implements LocallyStored {

    @Override
    public Long getLocalId() {
        // Resolves the local row key through ApiEntityUtils for the org_enrollments table; the
        // name must match getTable.
        return ApiEntityUtils.getLocalId(this, "org_enrollments");
    }

    @Override
    public String getTable() {
        return "org_enrollments";
    }

    @Entity(value = "org_enrollments", parentClass = ApiOrgEnrollment.class,
            daoParent = OrgEnrollmentAccess.class)
    public interface OrgEnrollmentFields extends ServerEntityColumns {

        @Field(value = "user", foreignKey = "users")
        String USER_ID = "user_id";

        @Field(value = "organization", foreignKey = "organizations")
        String ORGANIZATION_ID = "organization_id";

        /**
         * The three flag columns default to -1 when a row is inserted without them.
         */
        @Field(value = "exclusive", columnDefault = "-1")
        String EXCLUSIVE = "exclusive";

        @Field(value = "accepted", columnDefault = "-1")
        String ACCEPTED = "accepted";

        @Field(value = "approved", columnDefault = "-1")
        String APPROVED = "approved";

    }

}
