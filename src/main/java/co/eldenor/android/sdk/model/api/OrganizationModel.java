/*
 * Makes ApiOrganization storable in the organizations table, whose only column beyond the shared
 * ones is name.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.OrganizationAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiOrganization;

public class OrganizationModel extends ApiOrganization implements LocallyStored {

    @Override
    public Long getLocalId() {
        // Delegates to ApiEntityUtils with the table name, which must match getTable and the
        // accessor's getName.
        return ApiEntityUtils.getLocalId(this, "organizations");
    }

    @Override
    public String getTable() {
        return "organizations";
    }

    @Entity(value = "organizations", parentClass = ApiOrganization.class,
            daoParent = OrganizationAccess.class)
    public interface OrganizationFields extends ServerEntityColumns {

        /**
         * Maps the API property name to a TEXT column of the same name.
         */
        @Field("name")
        String NAME = "name";

    }

}
