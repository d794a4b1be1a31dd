/*
 * Holds the identity and timestamp fields shared by every local-only model. Subclasses add their
 * own columns, and copyIdentityData lets an edited copy take over an existing row's identity.
 */
package co.eldenor.android.sdk.model.local;

import java.util.Date;

/**
 * Base of the models kept only in the local database (no server id): the local row id, its ref
 * and the two timestamps every local table carries.
 */
public abstract class BaseLocalModel {

    private Long localId;
    private String ref;
    private Date createdAt;
    private Date updatedAt;

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Copies the row identity (local id and ref) so that saving this model updates the copied
     * row. A null copy is ignored.
     */
    public void copyIdentityData(BaseLocalModel copy) {
        if (copy != null) {
            // Timestamps are not copied, so this model keeps its own createdAt and updatedAt.
            localId = copy.localId;
            ref = copy.ref;
        }
    }
}
