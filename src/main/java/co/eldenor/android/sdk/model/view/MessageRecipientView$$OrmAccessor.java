/*
 * Gives its parent MessageRecipientViewAccess the fixed facts of message_recipients_view: the
 * columns selected for each ProjectionKind, ascending _id as the default order, and the view name.
 * Nothing is cached or shared, and each call returns a new value.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.MessageRecipientViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for message_recipients_view; the view name, sort and columns here must stay equal to those
 * declared on MessageRecipientView.
 */
public class MessageRecipientView$$OrmAccessor extends MessageRecipientViewAccess {

    public MessageRecipientView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // FULL repeats the four LINK columns and then the eight recipient columns in the order
        // declared on MessageRecipientViewFields. A new HashMap on every call keeps a caller's
        // edits out of later calls.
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
            "message_id",
            "contact_id",
            "user_id",
            "delivered",
            "delivered_at",
            "read",
            "read_at",
            "display_name"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }

    @Override
    public String getName() {
        return "message_recipients_view";
    }
}
