/*
 * Supplies ConversationAttachmentViewAccess with fixed strings for conversation_attachments_view:
 * the LINK and FULL column lists, the default ORDER BY clause and the view name. The constructor
 * only passes the Context to the superclass. The three methods return constants that mirror the
 * @Entity annotation and field constants in ConversationAttachmentView, so the two files agree
 * only while both are edited together.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.ConversationAttachmentViewAccess;

import java.util.HashMap;
import java.util.Map;

public class ConversationAttachmentView$$OrmAccessor
extends ConversationAttachmentViewAccess
{
    public ConversationAttachmentView$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * Builds a new map and new arrays on every call, so a caller that changes the returned arrays
     * does not affect later calls. LINK holds only the four shared identity and timestamp columns,
     * while FULL repeats those four and adds the 17 view columns, giving 21 in all.
     */
    public Map<ProjectionKind, String[]> initProjections() {
        final Map<ProjectionKind,String[]> projectionMap = new HashMap<ProjectionKind, String[]>();

        projectionMap.put(ProjectionKind.LINK, new String[] {
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });

        projectionMap.put(ProjectionKind.FULL, new String[] {
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "conversation_id",
            "message_id",
            "content_type",
            "content_available",
            "encrypted",
            "decrypt_failed",
            "uploaded",
            "uploading",
            "downloading",
            "downloaded",
            "file_name",
            "file_name_plain",
            "file_size",
            "local_file_name",
            "star_count",
            "pin_count",
            "label_count"
        });

        return projectionMap;
    }

    public String getDefaultSortOrder() {
        return "conversation_id";
    }

    public String getName() {
        return "conversation_attachments_view";
    }
}
