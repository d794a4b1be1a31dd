/*
 * Local, database-backed form of ApiManagementAction that adds a local synced flag. It declares
 * through annotations the columns and defaults of the management_actions table. It also names the
 * status strings an action can hold, and ManagementActionModel$$OrmAccessor uses the same column
 * constants.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.FieldType;
import co.eldenor.android.sdk.dao.api.ManagementActionAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiManagementAction;

public class ManagementActionModel extends ApiManagementAction implements LocallyStored
{
    public ManagementActionModel()
    {
        super();
    }

    /**
     * Binds these fields to ManagementActionAccess, ApiManagementAction and the management_actions
     * table, with no index declared.
     */
    @Entity(
            daoParent = ManagementActionAccess.class,
            parentClass = ApiManagementAction.class,
            value = "management_actions"
    )
    public interface ManagementActionFields extends ServerEntityColumns
    {
        /**
         * type STRING stores the value as TEXT; the constant names the column.
         */
        @Field(
                value = "user",
                type = FieldType.STRING
        )
        String USER_OID = "user_oid";

        @Field(
                value = "client",
                type = FieldType.STRING
        )
        String CLIENT_OID = "client_oid";

        @Field(
                value = "device",
                type = FieldType.STRING
        )
        String DEVICE_OID = "device_oid";

        @Field("name")
        String NAME = "name";

        @Field("parameter")
        String PARAMETER = "parameter";

        @Field(
                value = "status",
                columnDefault = "scheduled"
        )
        String STATUS = "status";

        /**
         * localOnly keeps this column out of the accessor's toParent and fromParent copies.
         */
        @Field(
                value = "synced",
                columnDefault = "1",
                localOnly = true
        )
        String SYNCED = "synced";
    }

    /**
     * STATUS_SCHEDULED equals the STATUS columnDefault, so a new row starts in this state.
     */
    public static final String STATUS_SCHEDULED = "scheduled";
    public static final String STATUS_STARTED = "started";
    public static final String STATUS_EXECUTED = "executed";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_NOT_SUPPORTED = "not_supported";

    /**
     * A Boolean, so null until set, separate from the column's default of 1.
     */
    private Boolean synced;

    public Boolean getSynced()
    {
        return synced;
    }

    public void setSynced(Boolean synced)
    {
        this.synced = synced;
    }

    @Override
    public Long getLocalId()
    {
        // Passes the table name, which must match getTable and the @Entity value.
        return ApiEntityUtils.getLocalId(this, "management_actions");
    }

    @Override
    public String getTable()
    {
        return "management_actions";
    }
}
