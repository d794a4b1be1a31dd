/*
 * Maps auditor rows to and from AuditorModel and merges updates into an existing model; each row
 * pairs an auditee user with an auditor user through two local user ids. The user links are
 * resolved through the user model accessor in both directions. Lookups by auditee go through the
 * base getAll and getAllIn queries.
 */
package co.eldenor.android.sdk.dao.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.model.api.AuditorModel;
import co.eldenor.client.api.ApiAuditor;

import java.util.List;
import java.util.Set;

abstract public class AuditorAccess extends BaseApiEntityAccess<AuditorModel, ApiAuditor> {

    public AuditorAccess(Context context) {
        super(context, AuditorModel.class, "auditors");
    }

    @Override
    public boolean isDestroyOnUpdateSupported() {
        return true;
    }

    /**
     * The base merge runs first, and a false result stops here with nothing copied. After that
     * only non-null links are copied, so a null auditee or auditor in the update leaves the
     * current one in place.
     */
    @Override
    public boolean merge(AuditorModel current, AuditorModel updatedModel) {
        if(!super.merge(current, updatedModel)) {
            return false;
        }

        if(updatedModel.getAuditee() != null) {
            current.setAuditee(updatedModel.getAuditee());
        }

        if(updatedModel.getAuditor() != null) {
            current.setAuditor(updatedModel.getAuditor());
        }

        return true;
    }

    @Override
    public AuditorModel fromCursor(String localUserId, AuditorModel model, Cursor c, boolean loadLinks) {
        // Each column id becomes a user link. loadLinks is passed on, so the caller chooses
        // whether the linked users are loaded.
        AuditorModel out = super.fromCursor(localUserId, model, c, loadLinks);

        out.setAuditee(EldeNorOrm.userModelAccess().getLink(localUserId,
                getPositiveLong(c, "auditee_user_id"), loadLinks));
        out.setAuditor(EldeNorOrm.userModelAccess().getLink(localUserId,
                getPositiveLong(c, "auditor_user_id"), loadLinks));

        return out;
    }

    @Override
    public ContentValues toContentValues(String localUserId, AuditorModel model, ContentValues contentValues) {
        // A link whose local id cannot be resolved is left out, so its column is not written.
        ContentValues out = super.toContentValues(localUserId, model, contentValues);

        final Long auditeeLocalId = EldeNorOrm.userModelAccess().localId(localUserId, model.getAuditee());
        if(auditeeLocalId != null) {
            out.put("auditee_user_id", auditeeLocalId);
        }

        final Long auditorLocalId = EldeNorOrm.userModelAccess().localId(localUserId, model.getAuditor());
        if(auditorLocalId != null) {
            out.put("auditor_user_id", auditorLocalId);
        }
        return out;
    }

    /**
     * Matches one auditee's local user id and never loads links.
     */
    public List<AuditorModel> getByAuditeeUserId(String localUserId, long auditeeUserId) {
        return getAll(localUserId, null, EldeNorMessengerProvider.columnEq("auditee_user_id"),
                EldeNorMessengerProvider.idAsArgs(auditeeUserId), null, false);
    }

    /**
     * Matches any of the given auditee local ids through the base getAllIn on the auditee_user_id
     * column.
     */
    public List<AuditorModel> getByAuditeeUserIds(String localUserId, Set<Long> localUserIds, boolean loadLinks) {
        return getAllIn(localUserId, "auditee_user_id", localUserIds, loadLinks);
    }
}
