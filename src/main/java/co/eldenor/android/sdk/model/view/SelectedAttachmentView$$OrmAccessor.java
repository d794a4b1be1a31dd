/*
 * Supplies the ORM with fixed metadata for the selected_attachments_view view through the
 * overrides of SelectedAttachmentViewAccess: two column projections, a default sort that puts the
 * newest created_at first, and the view name.
 */
package co.eldenor.android.sdk.model.view;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.view.SelectedAttachmentViewAccess;

import java.util.HashMap;
import java.util.Map;

public class SelectedAttachmentView$$OrmAccessor extends SelectedAttachmentViewAccess {

    public SelectedAttachmentView$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * Builds a new map on each call. LINK holds only the four identity and timestamp columns. FULL
     * adds the 33 columns declared in SelectedAttachmentViewFields, in the same order, for 37 in
     * all.
     */
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        projections.put(ProjectionKind.LINK, new String[]{
                "_id", "created_at", "updated_at", "oid"
        });
        projections.put(ProjectionKind.FULL, new String[]{
                "_id", "created_at", "updated_at", "oid", "message_id", "conversation_id", "from_user_id",
                "from_contact_id", "valid_until", "expired", "sent_at", "from_display_name", "content_available",
                "content_type", "file_name", "file_name_plain", "file_name_content", "file_name_iv", "file_size",
                "encrypted", "decrypting", "decrypt_failed", "uploaded", "uploading", "upload_failed", "downloaded",
                "downloading", "download_failed", "local_file_name", "thumbnail", "conversation_subject",
                "conversation_member_names", "conversation_created_at", "conversation_last_message_at", "star_count",
                "pin_count", "label_count"
        });
        return projections;
    }

    @Override
    public String getDefaultSortOrder() {
        return "created_at DESC";
    }

    @Override
    public String getName() {
        return "selected_attachments_view";
    }

}
