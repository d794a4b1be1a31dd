/*
 * Fills in the overridden members of ActiveConversationViewAccess for active_conversations_view:
 * two column lists keyed by ProjectionKind, a default sort clause and the view name. The Context
 * goes unchanged to the parent constructor. Every override returns constants, and this class keeps
 * no state, so the calls can come in any order. These strings repeat those on
 * ActiveConversationView.ActiveConversationViewFields, so changing one side alone leaves the two
 * disagreeing.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.ActiveConversationViewAccess;

import java.util.HashMap;
import java.util.Map;

public class ActiveConversationView$$OrmAccessor extends ActiveConversationViewAccess {
    /**
     * Create an instance of {@link co.eldenor.android.sdk.dao.view.ActiveConversationViewAccess}.
     *
     * @param context The context.
     */
    public ActiveConversationView$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // Each call builds a new map and new arrays, so edits a caller makes to a returned array
        // do not reach later calls.
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        // LINK holds just the four base columns, and the FULL list opens with the same four.
        projections.put(ProjectionKind.LINK, new String[]{
                "_id",
                "created_at",
                "updated_at",
                "oid"
        });
        // FULL is those four followed by all 34 view columns in the order of the constants, 38
        // names in all.
        projections.put(ProjectionKind.FULL, new String[]{
                "_id",
                "created_at",
                "updated_at",
                "oid",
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
        return projections;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultSortOrder() {
        // A row with starred 1 and an old last_content_at still comes before one with starred 0
        // and a newer value.
        return "starred DESC, last_content_at DESC";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "active_conversations_view";
    }
}
