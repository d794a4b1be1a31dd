/*
 * Maps rows of the message_recipients_view view to MessageRecipientView objects. Each row ties one
 * message to one recipient through its message, contact and user ids, along with the delivered and
 * read flags, their timestamps and the recipient's display name.
 */
package co.eldenor.android.sdk.dao.view;

import android.content.Context;
import android.database.Cursor;

import co.eldenor.android.sdk.dao.BaseViewModelAccess;
import co.eldenor.android.sdk.model.view.MessageRecipientView;

public abstract class MessageRecipientViewAccess extends BaseViewModelAccess<MessageRecipientView> {

    public MessageRecipientViewAccess(Context context) {
        super(context, MessageRecipientView.class, "message_recipients_view");
    }

    @Override
    public MessageRecipientView fromCursor(String user_oid, MessageRecipientView entity,
                                           Cursor cursor, boolean loadExtraData) {
        // The base fields are filled first; delivered and read are read as flags, each with its
        // own timestamp column.
        MessageRecipientView model = super.fromCursor(user_oid, entity, cursor, loadExtraData);
        model.setMessageId(this.getPositiveLong(cursor, "message_id"));
        model.setContactId(this.getPositiveLong(cursor, "contact_id"));
        model.setUserId(this.getPositiveLong(cursor, "user_id"));
        model.setDelivered(this.getBoolean(cursor, "delivered"));
        model.setDeliveredAt(this.getTimestamp(cursor, "delivered_at"));
        model.setRead(this.getBoolean(cursor, "read"));
        model.setReadAt(this.getTimestamp(cursor, "read_at"));
        model.setDisplayName(this.getString(cursor, "display_name"));
        return model;
    }

}
