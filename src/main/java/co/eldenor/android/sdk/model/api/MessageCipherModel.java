/*
 * Stores one message cipher as both an ApiMessageCipher and a row of message_ciphers, adding only
 * the LocallyStored lookup methods. Its nested fields interface names the columns, two of them
 * foreign keys, and declares the message_id index.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.MessageCipherAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiMessageCipher;

public class MessageCipherModel extends ApiMessageCipher implements LocallyStored {
    @Override
    public Long getLocalId() {
        return ApiEntityUtils.getLocalId(this, "message_ciphers");
    }

    @Override
    public String getTable() {
        return "message_ciphers";
    }

    /**
     * Table name, DAO base class and parent type here must agree with the accessor's getName and
     * the model's getTable.
     */
    @Entity(value = "message_ciphers",
            daoParent = MessageCipherAccess.class,
            parentClass = ApiMessageCipher.class)
    @Indexes(value = {
            @Index(columns = {MessageCipherFields.MESSAGE_ID })
    })
    public interface MessageCipherFields extends ServerEntityColumns {
        @Field(foreignKey = "messages", value = "message")
        String MESSAGE_ID = "message_id";
        // key_id points at keys._id through foreignKey, and value names the "key" property it maps
        // to.
        @Field(foreignKey = "keys", value = "key")
        String KEY_ID = "key_id";
        @Field(value = "content")
        String CONTENT = "content";
        @Field(value = "algorithm")
        String ALGORITHM = "algorithm";
    }

    public MessageCipherModel() {

    }
}
