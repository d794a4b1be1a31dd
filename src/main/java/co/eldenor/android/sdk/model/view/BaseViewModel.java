/*
 * Gives every view row model the same five identity and timestamp properties, so code can handle
 * rows of any view through this one type.
 */
package co.eldenor.android.sdk.model.view;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the read-only view row models: the local row id and its ref, the two timestamps and the
 * server id (oid), filled from the columns every view selects first.
 */
public abstract class BaseViewModel implements Serializable {
    /**
     * Each subclass also declares its own serialVersionUID of 1L.
     */
    private static final long serialVersionUID = 1L;

    private Long localId;
    private String ref;
    private Date createdAt;
    private Date updatedAt;
    /**
     * oid is the last of the four columns that each view accessor's LINK projection selects.
     */
    private String oid;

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

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }
}
