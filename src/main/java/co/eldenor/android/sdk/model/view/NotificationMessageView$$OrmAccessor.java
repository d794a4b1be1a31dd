/*
 * Describes notification_messages_view to its data-access base class: the view name, a LINK and a
 * FULL column projection, and a three-key default sort. The name and sort also appear in the
 * Entity annotation on NotificationMessageView, so the two must change together.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.NotificationMessageViewAccess;

import java.util.HashMap;
import java.util.Map;

public class NotificationMessageView$$OrmAccessor extends NotificationMessageViewAccess {

    public NotificationMessageView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "notification_messages_view";
    }
    
    /**
     * LINK holds only the four key and timestamp columns. In FULL, the three columns that
     * NotificationMessageView declares come straight after those four. A new map is built per
     * call, and any other ProjectionKind has no entry.
     */
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> _entityFields = new HashMap<ProjectionKind, String[]>();
        _entityFields.put(ProjectionKind.LINK, new String[] { 
            "_id",
            "created_at",
            "updated_at",
            "oid",
        });
        _entityFields.put(ProjectionKind.FULL, new String[] { 
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "conversation_muted",
            "callout_count",
            "member_count",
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
            "callout",
        });
        return _entityFields;
    }

    /**
     * Rows with larger sent values come first. Ties are ordered by created_at and then by sent_at,
     * both ascending.
     */
    @Override
    public String getDefaultSortOrder() {
        return "sent DESC, created_at ASC, sent_at ASC";
    }

}
