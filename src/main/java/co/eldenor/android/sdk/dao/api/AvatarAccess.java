/*
 * Maps avatar rows to and from AvatarModel and queries avatars by their owning user; each row
 * holds a user link, file name, content type, raw bytes and transfer status. Queries by user
 * return only rows that already have an oid.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.AvatarModel;
import co.eldenor.client.api.ApiAvatar;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiUser;

import java.util.List;

abstract public class AvatarAccess extends BaseApiEntityAccess<AvatarModel, ApiAvatar> {

    public AvatarAccess(Context context) {
        super(context, AvatarModel.class, "avatars");
    }

    @Override
    public boolean isDestroyOnUpdateSupported() {
        return true;
    }

    @Override
    public AvatarModel fromCursor(String localUserId, AvatarModel model, Cursor c, boolean loadLinks) {
        AvatarModel out = super.fromCursor(localUserId, model, c, loadLinks);

        out.setUser(EldeNorOrm.userModelAccess().getLink(localUserId,
                getPositiveLong(c, "user_id"), loadLinks));
        out.setFileName(getString(c, "file_name"));
        out.setContentType(getString(c, "content_type"));
        out.setContentBytes(getBytes(c, "content_bytes"));
        // transferring is read as a boolean and written back through asInteger, while
        // transfer_failed is kept as a plain long.
        out.setTransferring(getBoolean(c, "transferring"));
        out.setTransferFailed(getLong(c, "transfer_failed"));

        return out;
    }

    @Override
    public ContentValues toContentValues(String localUserId, AvatarModel model, ContentValues contentValues) {
        ContentValues out = super.toContentValues(localUserId, model, contentValues);

        // The user column is written only when the model's user link resolves to a local id. Every
        // other field is skipped when null, so absent values are not written.
        final Long userLocalId = EldeNorOrm.userModelAccess().localId(localUserId, model.getUser());
        if(userLocalId != null) {
            out.put("user_id", userLocalId);
        }

        if(model.getFileName() != null) {
            out.put("file_name", model.getFileName());
        }

        if(model.getContentType() != null) {
            out.put("content_type", model.getContentType());
        }

        if(model.getContentBytes() != null) {
            out.put("content_bytes", model.getContentBytes());
        }

        if(model.getTransferring() != null) {
            out.put("transferring", asInteger(model.getTransferring()));
        }

        if(model.getTransferFailed() != null) {
            out.put("transfer_failed", model.getTransferFailed());
        }

        return out;
    }

    /**
     * Returns null, not an empty list, when the user link has no local id.
     */
    public List<AvatarModel> getByUser(String localUserId, ApiEntityLink<ApiUser> user) {
        final Long userLocalId = EldeNorOrm.userModelAccess().localId(localUserId, user);
        return userLocalId == null ? null : getByUserId(localUserId, userLocalId);
    }

    public List<AvatarModel> getByUserId(String localUserId, long userLocalId) {
        // Rows without an oid are excluded, and links are loaded for each result.
        final String selection = EldeNorMessengerProvider.columnEq("user_id") + " AND oid IS NOT NULL";
        return getAll(localUserId, null, selection, EldeNorMessengerProvider.idAsArgs(userLocalId), null, true);
    }

    /**
     * The LIMIT 1 is passed inside the sort-order argument, so only the row first in descending
     * oid order comes back. As in getByUserId, rows without an oid are skipped.
     */
    public AvatarModel getLatestByUserId(String localUserId, long userLocalId) {
        final String selection = EldeNorMessengerProvider.columnEq("user_id") + " AND oid IS NOT NULL";
        // NOTE: This sort-order appears to get the latest avatar according to OID-sequence
        return getFirst(localUserId, null, selection, EldeNorMessengerProvider.idAsArgs(userLocalId), "oid DESC LIMIT 1");
    }
}
