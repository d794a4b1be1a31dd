/*
 * Supplies ConversationMessageViewAccess with fixed strings for conversation_messages_view: the
 * LINK and FULL column lists, the default ORDER BY clause and the view name. Each string matches
 * the @Entity annotation and constants in ConversationMessageView.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.ConversationMessageViewAccess;

import java.util.HashMap;
import java.util.Map;

public class ConversationMessageView$$OrmAccessor
extends ConversationMessageViewAccess
{
    public ConversationMessageView$$OrmAccessor(Context context) {
        super(context);
    }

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
            "from_contact_id",
            "from_user_id",
            "plain_content",
            "encrypted",
            "decrypting",
            "decrypt_failed",
            "unread",
            "sent",
            "sent_at",
            "send_failed",
            "recipients_count",
            "delivered_count",
            "read_count",
            "attachment_count",
            "valid_until",
            "expired",
            "from_display_name",
            "starred",
            "pinned",
            "callout"
        });

        return projectionMap;
    }

    /**
     * Rows are ordered by sent descending, then created_at ascending, then sent_at ascending. Two
     * rows with the same sent value therefore come lower created_at first, and sent_at breaks only
     * the ties that remain after that.
     */
    public String getDefaultSortOrder() {
        return "sent DESC, created_at ASC, sent_at ASC";
    }

    public String getName() {
        return "conversation_messages_view";
    }
}
