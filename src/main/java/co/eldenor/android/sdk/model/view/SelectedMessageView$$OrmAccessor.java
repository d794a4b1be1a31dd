/*
 * Gives its parent SelectedMessageViewAccess the fixed facts of selected_messages_view: the column
 * lists of each ProjectionKind, a newest-first default order, and the view name. Each method
 * returns constants and keeps no state.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.SelectedMessageViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for selected_messages_view; the view name, sort and columns here must stay equal to those
 * declared on SelectedMessageView.
 */
public class SelectedMessageView$$OrmAccessor extends SelectedMessageViewAccess {

    public SelectedMessageView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // FULL holds the four LINK columns and then nineteen message columns in the order of
        // SelectedMessageViewFields, 23 in all. A fresh map on every call shields later calls from
        // a caller's edits.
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
            "sent",
            "sent_at",
            "send_failed",
            "valid_until",
            "expired",
            "attachment_count",
            "recipients_count",
            "delivered_count",
            "read_count",
            "plain_content",
            "encrypted",
            "decrypting",
            "decrypt_failed",
            "unread",
            "from_contact_id",
            "from_user_id",
            "from_display_name",
            "conversation_subject"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        // Descending created_at lists the newest message first, so rows created at 10:05 and 10:00
        // come back in that order. Rows that tie on created_at have no further order set here.
        return "created_at DESC";
    }

    @Override
    public String getName() {
        return "selected_messages_view";
    }
}
