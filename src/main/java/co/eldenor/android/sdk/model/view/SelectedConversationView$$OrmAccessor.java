/*
 * Supplies the ORM with fixed metadata for the selected_conversations_view view: two column
 * projections, the view name, and a default order that puts starred conversations first and,
 * within each group, the most recent last message first.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.SelectedConversationViewAccess;

import java.util.HashMap;
import java.util.Map;

public class SelectedConversationView$$OrmAccessor extends SelectedConversationViewAccess {

    public SelectedConversationView$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * LINK keeps the four identity and timestamp columns. FULL adds the 27 declared in
     * SelectedConversationViewFields, in the same order, for 31 in all.
     */
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        projections.put(ProjectionKind.LINK, new String[]{
                "_id", "created_at", "updated_at", "oid"
        });
        projections.put(ProjectionKind.FULL, new String[]{
                "_id", "created_at", "updated_at", "oid", "subject", "owner_user_id", "owner_contact_id",
                "member_names", "member_count", "unread_count", "latest_valid_until", "avatar_user_id", "avatar_status",
                "avatar_display_name", "last_message_id", "last_message_at", "last_message_valid_until",
                "last_message_expired", "last_message_from", "last_message_encrypted", "last_message_decrypting",
                "last_message_plain_content", "last_message_attachment_count", "self_member_id", "muted", "hidden",
                "removed", "moderator", "self_member_user_oid", "starred", "label_count"
        });
        return projections;
    }

    /**
     * For example, A (starred 0, last message 10:00), B (starred 1, 09:00) and C (starred 1,
     * 11:00) sort as C, B, A.
     */
    @Override
    public String getDefaultSortOrder() {
        return "starred DESC, last_message_at DESC";
    }

    @Override
    public String getName() {
        return "selected_conversations_view";
    }

}
