/*
 * Describes message_attachments_view to its data-access base class: the view name, two column
 * projections and a default sort of _id descending. The base class is built with an Android
 * Context and calls these overrides. The view name and sort string also appear in the Entity
 * annotation on MessageAttachmentView, so a change to one must be made in the other.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.MessageAttachmentViewAccess;

import java.util.HashMap;
import java.util.Map;

public class MessageAttachmentView$$OrmAccessor extends MessageAttachmentViewAccess {

    public MessageAttachmentView$$OrmAccessor(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "message_attachments_view";
    }
    
    /**
     * Builds a new map on every call. LINK holds only the four leading key and timestamp columns.
     * FULL starts with the same four, then lists one column per field of MessageAttachmentView in
     * field declaration order. Any other ProjectionKind has no entry, so a lookup for it returns
     * null from the map.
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
            "message_id",
            "conversation_id",
            "from_user_id",
            "from_contact_id",
            "valid_until",
            "expired",
            "sent_at",
            "from_display_name",
            "content_available",
            "content_type",
            "file_name",
            "file_name_plain",
            "file_name_content",
            "file_name_iv",
            "file_size",
            "encrypted",
            "decrypting",
            "decrypt_failed",
            "uploaded",
            "uploading",
            "upload_failed",
            "downloaded",
            "downloading",
            "download_failed",
            "local_file_name",
            "thumbnail",
            "conversation_subject",
            "conversation_member_names",
            "conversation_created_at",
            "conversation_last_message_at",
            "star_count",
            "pin_count",
            "label_count",
        });
        return _entityFields;
    }

    @Override
    public String getDefaultSortOrder() {
        return "_id DESC";
    }

}
