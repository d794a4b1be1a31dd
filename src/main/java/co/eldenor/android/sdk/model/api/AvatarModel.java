/*
 * Local model for a user's avatar. It extends ApiAvatar with fields kept only on the device, the
 * raw image bytes and the transfer state, and it names the avatars table. AvatarFields declares
 * each column with its property name, a user_id index, and flags for which fields are local-only
 * and which one, content, is not saved locally. The ORM accessor builds its table, index and
 * projections from these constants.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.AvatarAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiAvatar;

public class AvatarModel extends ApiAvatar implements LocallyStored {

    /** ---------------------------------------------------------------------------------------------
     * Local-only fields...
     */
    private byte[] contentBytes;

    /**
     * contentBytes is stored in the content_bytes BLOB column, and transferring and transferFailed
     * are stored in INTEGER columns that default to -1 when no value is written.
     */
    private Boolean transferring;

    private Long transferFailed;

    /** ---------------------------------------------------------------------------------------------
     * Accessors for local-only fields
     */

    public byte[] getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    public Boolean getTransferring() {
        return transferring;
    }

    public void setTransferring(Boolean transferring) {
        this.transferring = transferring;
    }

    public Long getTransferFailed() {
        return transferFailed;
    }

    public void setTransferFailed(Long transferFailed) {
        this.transferFailed = transferFailed;
    }

    /** ---------------------------------------------------------------------------------------------
     * LocallyStored implementation
     */

    @Override
    public Long getLocalId() {
        // Looked up through the avatars table, the same name that getTable and @Entity use.
        return ApiEntityUtils.getLocalId(this, "avatars");
    }

    @Override
    public String getTable() {
        return "avatars";
    }

    /** ---------------------------------------------------------------------------------------------
     * Table schema
     */
    @Entity(value = "avatars", sort = "created_at DESC", daoParent = AvatarAccess.class, parentClass = ApiAvatar.class)
    @Indexes({@Index(columns = {"user_id"})})
    public interface AvatarFields extends ServerEntityColumns {

        /**
         * -------------------------------------------------------------------------
         * Column names
         */
        @Field(foreignKey = "users", value = "user")
        String USER_ID = "user_id";

        @Field(value = "fileName")
        String FILE_NAME = "file_name";

        @Field(value = "contentType")
        String CONTENT_TYPE = "content_type";

        // Because it is marked saveLocal false, this column has no place in the avatars table or
        // its projections; the content travels only on ApiAvatar.
        @Field(value = "content", saveLocal = false)
        String CONTENT = "content";

        /**
         * Local-only fields
         */
        @Field(value = "contentBytes", localOnly = true)
        String CONTENT_BYTES = "content_bytes";

        // A localOnly column is written to the table but never copied to or from ApiAvatar;
        // columnDefault becomes both the DEFAULT clause and an entry in the defaults map.
        @Field(value = "transferring", localOnly = true, columnDefault = "-1")
        String TRANSFERRING = "transferring";

        @Field(value = "transferFailed", localOnly = true, columnDefault = "-1")
        String TRANSFER_FAILED = "transfer_failed";
    }
}
