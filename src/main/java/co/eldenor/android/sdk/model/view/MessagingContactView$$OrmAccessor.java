/*
 * Gives its parent MessagingContactViewAccess the fixed facts of messaging_contacts_view: the
 * columns of each ProjectionKind, a case-insensitive default order by display name, and the view
 * name. Each call only builds or returns constants.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.MessagingContactViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for messaging_contacts_view; the view name, sort and columns here must stay equal to those
 * declared on MessagingContactView.
 */
public class MessagingContactView$$OrmAccessor extends MessagingContactViewAccess {

    public MessagingContactView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // FULL lists the four LINK columns first and then eleven contact columns. A new map on
        // every call means a caller's edits never reach later calls.
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "owner_id",
            "user_id",
            "approved",
            "display_name",
            "owner_oid",
            "first_name",
            "last_name",
            "login",
            "status",
            "email",
            "mobile_phone"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        // COLLATE NOCASE makes SQLite fold ASCII letters when comparing, so apple sorts before
        // Banana; the default binary order would put Banana first because uppercase codes are
        // lower. Rows with a NULL display_name come first, because SQLite sorts NULL lowest.
        return "display_name COLLATE NOCASE ASC";
    }

    @Override
    public String getName() {
        return "messaging_contacts_view";
    }
}
