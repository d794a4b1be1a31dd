/*
 * Extends ApiPolicyStatement with five device-side properties (target, aspect, supported,
 * overridden, synced) that are stored in policy_statements but marked localOnly, and lists the
 * status values a statement can take. The nested field interface names every column and its
 * default, and the accessor's projections, defaults and table statement repeat them.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.FieldType;
import co.eldenor.android.sdk.dao.api.PolicyStatementAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiPolicyStatement;

public class PolicyStatementModel extends ApiPolicyStatement implements LocallyStored {

    /**
     * Status strings stored in the status column; STATUS_CREATED is also that column's default.
     */
    public static final String STATUS_CREATED = "created";

    public static final String STATUS_ENFORCING = "enforcing";

    public static final String STATUS_ENFORCED = "enforced";

    public static final String STATUS_VIOLATED = "violated";

    public static final String STATUS_UNKNOWN = "unknown";

    private String target;

    private String aspect;

    /**
     * Boxed, so null (no value set on the object) is kept apart from true and false.
     */
    private Boolean supported;

    private Boolean overridden;

    private Boolean synced;

    @Override
    public Long getLocalId() {
        return ApiEntityUtils.getLocalId(this, "policy_statements");
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getAspect() {
        return aspect;
    }

    public void setAspect(String aspect) {
        this.aspect = aspect;
    }

    public Boolean getSupported() {
        return supported;
    }

    public void setSupported(Boolean supported) {
        this.supported = supported;
    }

    public Boolean getOverridden() {
        return overridden;
    }

    public void setOverridden(Boolean overridden) {
        this.overridden = overridden;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    @Override
    public String getTable() {
        return "policy_statements";
    }

    @Entity(value = "policy_statements", parentClass = ApiPolicyStatement.class,
            daoParent = PolicyStatementAccess.class)
    public interface PolicyStatementFields extends ServerEntityColumns{

        /**
         * user, client and device map to TEXT columns holding server oids, not foreign keys to
         * local rows.
         */
        @Field(value = "user", type = FieldType.STRING)
        String USER_OID = "user_oid";

        @Field(value = "client", type = FieldType.STRING)
        String CLIENT_OID = "client_oid";

        @Field(value = "device", type = FieldType.STRING)
        String DEVICE_OID = "device_oid";

        @Field("name")
        String NAME = "name";

        @Field("parameter")
        String PARAMETER = "parameter";

        /**
         * Uses the STATUS_CREATED constant, so the column default and the status constant cannot
         * drift apart.
         */
        @Field(value = "status", columnDefault = STATUS_CREATED)
        String STATUS = "status";

        /**
         * localOnly columns are kept in the table but left out of conversion to and from
         * ApiPolicyStatement.
         */
        @Field(value = "target", localOnly = true)
        String TARGET = "target";

        @Field(value = "aspect", localOnly = true)
        String ASPECT = "aspect";

        @Field(value = "supported", columnDefault = "-1", localOnly = true)
        String SUPPORTED = "supported";

        @Field(value = "overridden", columnDefault = "-1", localOnly = true)
        String OVERRIDDEN = "overridden";

        /**
         * synced defaults to 1, unlike supported and overridden, which default to -1.
         */
        @Field(value = "synced", columnDefault = "1", localOnly = true)
        String SYNCED = "synced";

    }

}
