/*
 * Fills in the overridden members of ActiveGroupViewAccess for active_groups_view: LINK and FULL
 * column lists, a default sort clause and the view name. The Context is passed straight to the
 * parent constructor. Each override returns fixed values that match the @Entity and constants on
 * ActiveGroupView.ActiveGroupViewFields.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.ActiveGroupViewAccess;

import java.util.HashMap;
import java.util.Map;

public class ActiveGroupView$$OrmAccessor extends ActiveGroupViewAccess {
    /**
     * Create an instance of {@link co.eldenor.android.sdk.dao.view.ActiveGroupViewAccess}.
     *
     * @param context The context.
     */
    public ActiveGroupView$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        projections.put(ProjectionKind.LINK, new String[]{
                "_id",
                "created_at",
                "updated_at",
                "oid"
        });
        // FULL is the four LINK columns plus the nine group columns in constant order, 13 names in
        // all.
        projections.put(ProjectionKind.FULL, new String[]{
                "_id",
                "created_at",
                "updated_at",
                "oid",
                "name",
                "shared",
                "conversation_count",
                "member_count",
                "created_by_user_id",
                "created_by_display_name",
                "self_member_id",
                "self_member_admin",
                "self_member_user_oid"
        });
        return projections;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultSortOrder() {
        // With NOCASE, alpha sorts before Beta. A plain binary comparison would put Beta first,
        // because uppercase letters have lower codes.
        return "name COLLATE NOCASE ASC";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "active_groups_view";
    }
}
