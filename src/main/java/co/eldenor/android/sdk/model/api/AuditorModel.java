/*
 * Local model for an auditor link between two users. It adds a table identity to ApiAuditor, and
 * its nested AuditorFields declares the two user reference columns that the ORM accessor uses for
 * the auditors table.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.AuditorAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiAuditor;

public class AuditorModel extends ApiAuditor implements LocallyStored {

    @Override
    public Long getLocalId() {
        // The local id is looked up through the auditors table, the same name that getTable and
        // the @Entity annotation use.
        return ApiEntityUtils.getLocalId(this, "auditors");
    }

    @Override
    public String getTable() {
        return "auditors";
    }

    @Entity(value = "auditors", daoParent = AuditorAccess.class, parentClass = ApiAuditor.class)
    public interface AuditorFields extends ServerEntityColumns {

        /**
         *  -------------------------------------------------------------------------
         * Column names:
         */
        @Field(foreignKey = "users", value = "auditee")
        String AUDITEE_USER_ID = "auditee_user_id";

        @Field(foreignKey = "users", value = "auditor")
        String AUDITOR_USER_ID = "auditor_user_id";
    }
}
