/*
 * Describes group_conversations_view to GroupConversationViewAccess: which columns each projection
 * kind selects, how rows are ordered and which view to query. The view adds only group_id, so
 * every other column in FULL is an inherited active conversation column.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.GroupConversationViewAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * Accessor for group_conversations_view; the view name, sort and columns here must stay equal to
 * those declared on GroupConversationView and, for the inherited columns, ActiveConversationView.
 */
public class GroupConversationView$$OrmAccessor extends GroupConversationViewAccess {

    public GroupConversationView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projectionMap = new HashMap<ProjectionKind, String[]>();
        // LINK keeps the four base columns. FULL, set below, has 39 columns: the same four, then
        // group_id at index 4, then 34 inherited columns from subject at index 5 to
        // last_content_at at index 38.
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        // The view's own column comes first, after the base columns, followed by the inherited
        // active conversation columns.
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "group_id",
            "subject",
            "owner_user_id",
            "owner_contact_id",
            "member_names",
            "member_count",
            "unread_count",
            "latest_valid_until",
            "avatar_user_id",
            "avatar_status",
            "avatar_display_name",
            "last_message_id",
            "last_message_at",
            "last_message_valid_until",
            "last_message_expired",
            "last_message_from",
            "last_message_encrypted",
            "last_message_decrypting",
            "last_message_plain_content",
            "last_message_attachment_count",
            "self_member_id",
            "muted",
            "hidden",
            "removed",
            "moderator",
            "self_member_user_oid",
            "starred",
            "label_count",
            "draft_message_id",
            "callout_count",
            "priority",
            "call_status",
            "last_call_id",
            "last_call_at",
            "last_content_at"
        });
        return projectionMap;
    }

    @Override
    public String getDefaultSortOrder() {
        // Rows with the larger starred value come first, and ties are ordered by the latest
        // last_content_at. So a starred conversation with old content still sorts above an
        // unstarred one with newer content. SQLite treats NULL as the lowest value, so NULLs come
        // last under DESC.
        return "starred DESC, last_content_at DESC";
    }

    @Override
    public String getName() {
        return "group_conversations_view";
    }
}
