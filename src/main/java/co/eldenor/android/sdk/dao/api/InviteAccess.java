/*
 * Maps rows of the "invites" table to and from InviteModel. The owner and recipient are stored as
 * local user ids and the organization as a local organization id, and fromCursor turns each id
 * back into a link with getLink. toContentValues converts each link to its local id and writes it
 * only when it resolves. The text fields and the four Boolean flags are written only when
 * non-null, with the flags stored through asInteger.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.model.api.InviteModel;
import co.eldenor.client.api.ApiInvite;

public abstract class InviteAccess extends BaseApiEntityAccess<InviteModel, ApiInvite> {
    /**
     * Binds this accessor to InviteModel and the "invites" table.
     */
    public InviteAccess(Context context) {
        super(context, InviteModel.class, "invites");
    }

    @Override
    public InviteModel fromCursor(String userId, InviteModel modelInstance, Cursor cursor, boolean isNested) {
        modelInstance = super.fromCursor(userId, modelInstance, cursor, isNested);

        // The owner and recipient both refer to user rows, so both links come from
        // userModelAccess. The organization link comes from the organization accessor.
        Long ownerId = getPositiveLong(cursor, "owner_id");
        modelInstance.setOwner(EldeNorOrm.userModelAccess().getLink(userId, ownerId));

        Long recipientId = getPositiveLong(cursor, "recipient_id");
        modelInstance.setRecipient(EldeNorOrm.userModelAccess().getLink(userId, recipientId));

        Long organizationId = getPositiveLong(cursor, "organization_id");
        modelInstance.setOrganization(EldeNorOrm.organizationModelAccess().getLink(userId, organizationId));

        // The plain text fields are read as they are stored, with no conversion.
        modelInstance.setName(getString(cursor, "name"));
        modelInstance.setEmail(getString(cursor, "email"));
        modelInstance.setMobilePhone(getString(cursor, "mobile_phone"));
        modelInstance.setRequest(getString(cursor, "request"));
        modelInstance.setResponse(getString(cursor, "response"));
        modelInstance.setStatus(getString(cursor, "status"));
        modelInstance.setAccepted(getBoolean(cursor, "accepted"));
        modelInstance.setDeclined(getBoolean(cursor, "declined"));
        modelInstance.setCancelled(getBoolean(cursor, "cancelled"));
        modelInstance.setBlocked(getBoolean(cursor, "blocked"));

        return modelInstance;
    }

    @Override
    public ContentValues toContentValues(String userId, InviteModel modelInstance, ContentValues cv) {
        cv = super.toContentValues(userId, modelInstance, cv);

        // Each reference is converted to a local row id. A link that does not resolve leaves its
        // column out of the values.
        Long ownerId = EldeNorOrm.userModelAccess().localId(userId, modelInstance.getOwner());

        if (ownerId != null) {
            cv.put("owner_id", ownerId);
        }

        Long recipientId = EldeNorOrm.userModelAccess().localId(userId, modelInstance.getRecipient());

        if (recipientId != null) {
            cv.put("recipient_id", recipientId);
        }

        Long organizationId = EldeNorOrm.organizationModelAccess().localId(userId, modelInstance.getOrganization());

        if (organizationId != null) {
            cv.put("organization_id", organizationId);
        }

        if (modelInstance.getName() != null) {
            cv.put("name", modelInstance.getName());
        }

        if (modelInstance.getEmail() != null) {
            cv.put("email", modelInstance.getEmail());
        }

        if (modelInstance.getMobilePhone() != null) {
            cv.put("mobile_phone", modelInstance.getMobilePhone());
        }

        if (modelInstance.getRequest() != null) {
            cv.put("request", modelInstance.getRequest());
        }

        if (modelInstance.getResponse() != null) {
            cv.put("response", modelInstance.getResponse());
        }

        if (modelInstance.getStatus() != null) {
            cv.put("status", modelInstance.getStatus());
        }

        // Each flag is written only when non-null. A null flag therefore puts nothing in the
        // values for that column.
        if (modelInstance.getAccepted() != null) {
            cv.put("accepted", asInteger(modelInstance.getAccepted()));
        }

        if (modelInstance.getDeclined() != null) {
            cv.put("declined", asInteger(modelInstance.getDeclined()));
        }

        if (modelInstance.getCancelled() != null) {
            cv.put("cancelled", asInteger(modelInstance.getCancelled()));
        }

        if (modelInstance.getBlocked() != null) {
            cv.put("blocked", asInteger(modelInstance.getBlocked()));
        }

        return cv;
    }
}
