/*
 * Carries one row of org_enrollments_view as a serializable bean with six nullable fields behind
 * plain getters and setters. The nested OrgEnrollmentViewFields interface carries the @Entity
 * metadata: the view, its VIEW scope, the access class and the ascending _id sort. It also pairs
 * each property name with its column through @Field.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.OrgEnrollmentViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

/**
 * Row of org_enrollments_view: a user's enrollment in an organization, with the organization's
 * name.
 */
public class OrgEnrollmentView extends BaseViewModel {
    /**
     * Kept fixed so that serialized rows stay compatible; Java serialization rejects a stream with
     * another value.
     */
    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long organizationId;
    /**
     * exclusive, accepted and approved are independent Booleans, and any of them may be null. The
     * class derives no combined enrollment state from them.
     */
    private Boolean exclusive;
    private Boolean accepted;
    private Boolean approved;
    private String organizationName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public Boolean getExclusive() {
        return exclusive;
    }

    public void setExclusive(Boolean exclusive) {
        this.exclusive = exclusive;
    }

    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    @Entity(
        value = "org_enrollments_view",
        scope = Scope.VIEW,
        daoParent = OrgEnrollmentViewAccess.class,
        sort = "_id ASC"
    )
    public interface OrgEnrollmentViewFields extends ServerEntityColumns {
        @Field("userId")
        String USER_ID = "user_id";

        @Field("organizationId")
        String ORGANIZATION_ID = "organization_id";

        @Field("exclusive")
        String EXCLUSIVE = "exclusive";

        @Field("accepted")
        String ACCEPTED = "accepted";

        @Field("approved")
        String APPROVED = "approved";

        @Field("organizationName")
        String ORGANIZATION_NAME = "organization_name";
    }
}
