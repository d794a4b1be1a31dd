/*
 * Makes ApiMessageRecipient storable in the message_recipients table. getLocalId and getTable tie
 * an instance to that table. The nested MessageRecipientFields interface names each column, the
 * API property it maps to, its foreign table or default, and the table's two indexes.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.MessageRecipientAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiMessageRecipient;

public class MessageRecipientModel extends ApiMessageRecipient implements LocallyStored {

    /**
     * Looks up the local row key through ApiEntityUtils by table name; the string must stay equal
     * to getTable and to the accessor's getName.
     */
    @Override
    public Long getLocalId() {
        return ApiEntityUtils.getLocalId(this, "message_recipients");
    }

    @Override
    public String getTable() {
        return "message_recipients";
    }

    @Entity(value = "message_recipients", parentClass = ApiMessageRecipient.class,
            daoParent = MessageRecipientAccess.class)
    @Indexes({
        // These two @Index entries match the two statements in the accessor's getIndexDefinitions;
        // the second is limited to rows where read = -1.
        @Index(columns = {MessageRecipientFields.MESSAGE_ID}),
        @Index(columns = {MessageRecipientFields.READ, MessageRecipientFields.MESSAGE_ID, MessageRecipientFields.USER_ID},
               where = MessageRecipientFields.READ + " = -1")
    })
    public interface MessageRecipientFields extends ServerEntityColumns {

        @Field(value = "message", foreignKey = "messages")
        String MESSAGE_ID = "message_id";

        @Field(value = "contact", foreignKey = "contacts")
        String CONTACT_ID = "contact_id";

        @Field(value = "user", foreignKey = "users")
        String USER_ID = "user_id";

        @Field(value = "read", columnDefault = "-1")
        String READ = "read";

        @Field(value = "readAt")
        String READ_AT = "read_at";

        @Field(value = "delivered", columnDefault = "-1")
        String DELIVERED = "delivered";

        @Field(value = "deliveredAt")
        String DELIVERED_AT = "delivered_at";

    }

}
