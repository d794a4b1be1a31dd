/*
 * Supplies the column lists, the default order and the view name that ContactInviteViewAccess
 * needs to query contact invites.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.ContactInviteViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for contact_invites_view; the view name, sort and columns here must stay equal to those
 * declared on ContactInviteView.
 */
public class ContactInviteView$$OrmAccessor extends ContactInviteViewAccess {

    public ContactInviteView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        // LINK is the four base columns only. FULL repeats them and appends the seventeen invite
        // columns, 21 in all.
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        // The column order follows ContactInviteViewFields, from owner_id at index 4 to
        // recipient_login at index 20.
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "owner_id",
            "recipient_id",
            "organization_id",
            "name",
            "email",
            "mobile_phone",
            "request",
            "response",
            "status",
            "accepted",
            "declined",
            "cancelled",
            "blocked",
            "owner_name",
            "owner_login",
            "recipient_name",
            "recipient_login"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        // Rows come back by ascending local row id, the same order the @Entity annotation
        // declares.
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "contact_invites_view";
    }
}
