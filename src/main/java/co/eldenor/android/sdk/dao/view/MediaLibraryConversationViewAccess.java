/*
 * Maps rows of the media_library_attachments_view view to MediaLibraryConversationView objects.
 * The base class reads the shared fields, and this class adds the conversation subject, member
 * names, attachment count, starred value and the last-message and last-content times.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.MediaLibraryConversationView;

public abstract class MediaLibraryConversationViewAccess extends BaseViewModelAccess<MediaLibraryConversationView> {

    public MediaLibraryConversationViewAccess(Context context) {
        super(context, MediaLibraryConversationView.class, "media_library_attachments_view");
    }

    @Override
    public MediaLibraryConversationView fromCursor(String user_oid, MediaLibraryConversationView entity,
                                                   Cursor cursor, boolean loadExtraData) {
        // The base fields are filled first. starred is read as an int rather than a boolean,
        // matching how the setter is called here.
        MediaLibraryConversationView model = super.fromCursor(user_oid, entity, cursor, loadExtraData);
        model.setSubject(this.getString(cursor, "subject"));
        model.setMemberNames(this.getString(cursor, "member_names"));
        model.setAttachmentCount(this.getLong(cursor, "attachment_count"));
        model.setLastMessageAt(this.getTimestamp(cursor, "last_message_at"));
        model.setStarred(this.getInt(cursor, "starred"));
        model.setLastContentAt(this.getTimestamp(cursor, "last_content_at"));
        return model;
    }

}
