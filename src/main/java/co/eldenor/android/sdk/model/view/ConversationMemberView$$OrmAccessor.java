/*
 * Gives ConversationMemberViewAccess the columns, the default order and the view name it uses to
 * query conversation members.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.ConversationMemberViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for conversation_members_view; the view name, sort and columns here must stay equal to those
 * declared on ConversationMemberView.
 */
public class ConversationMemberView$$OrmAccessor extends ConversationMemberViewAccess {

    public ConversationMemberView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        // FULL is the four base columns followed by the eight member columns, twelve in all, in
        // the order of ConversationMemberViewFields.
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "conversation_id",
            "contact_id",
            "user_id",
            "removed",
            "moderator",
            "display_name",
            "status",
            "login"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        // NOCASE compares ASCII letters without regard to case, so alice sorts before Bob. SQLite
        // puts NULL display names first in ascending order.
        return "display_name COLLATE NOCASE ASC";
    }

    @Override
    public String getName() {
        return "conversation_members_view";
    }
}
