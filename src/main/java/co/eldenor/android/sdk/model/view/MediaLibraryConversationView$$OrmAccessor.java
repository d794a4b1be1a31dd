/*
 * Supplies MediaLibraryConversationViewAccess with fixed strings for
 * media_library_attachments_view: the LINK and FULL column lists, the default ORDER BY clause and
 * the view name. Each string matches MediaLibraryConversationView's @Entity annotation and
 * constants.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.MediaLibraryConversationViewAccess;

import java.util.HashMap;
import java.util.Map;

public class MediaLibraryConversationView$$OrmAccessor
extends MediaLibraryConversationViewAccess
{
    public MediaLibraryConversationView$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * FULL is the four LINK columns plus six view columns, ten in all. Both arrays are rebuilt on
     * each call.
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
            "subject",
            "member_names",
            "attachment_count",
            "last_message_at",
            "starred",
            "last_content_at"
        });

        return projectionMap;
    }

    /**
     * Puts higher starred values first, then larger last_content_at first. In SQLite, NULL sorts
     * lowest, so rows with a null starred value come after all non-null ones.
     */
    public String getDefaultSortOrder() {
        return "starred DESC, last_content_at DESC";
    }

    public String getName() {
        return "media_library_attachments_view";
    }
}
