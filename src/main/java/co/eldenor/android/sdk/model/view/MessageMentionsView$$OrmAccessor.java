/*
 * Supplies its parent MessageMentionsViewAccess with the fixed facts of message_mentions_view:
 * which columns each ProjectionKind selects, the default ORDER BY clause and the view name. Every
 * method only builds or returns constants, so no state is kept and the methods may be called in
 * any order.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.MessageMentionsViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for message_mentions_view; the view name, sort and columns here must stay equal to those
 * declared on MessageMentionsView.
 */
public class MessageMentionsView$$OrmAccessor extends MessageMentionsViewAccess {

    public MessageMentionsView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // A fresh map and fresh arrays are built on each call, so changes a caller makes to them
        // never reach later calls. FULL starts with the same four columns as LINK, then adds the
        // six mention columns.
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
            "conversation_id",
            "message_id",
            "start",
            "length",
            "callout",
            "user_id"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "message_mentions_view";
    }
}
