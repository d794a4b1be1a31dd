/*
 * Locally stored form of a message mention: it inherits all mention data from ApiMessageMention
 * and adds only its table identity through LocallyStored. The annotations on the nested
 * MessageMentionFields declare the columns, foreign keys and indexes of message_mentions, which
 * the accessor class spells out as SQL.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.MessageMentionAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiMessageMention;

public class MessageMentionModel extends ApiMessageMention implements LocallyStored {

    @Override
    public Long getLocalId() {
        // ApiEntityUtils resolves the local row id from this entity and the table name, which must
        // match getTable.
        return ApiEntityUtils.getLocalId(this, "message_mentions");
    }

    @Override
    public String getTable() {
        return "message_mentions";
    }

    @Entity(
            value = "message_mentions",
            parentClass = ApiMessageMention.class,
            daoParent = MessageMentionAccess.class
    )
    @Indexes({
            // Both indexes lead with message_id, so lookups of one message's mentions, ordered by
            // start or narrowed by user, can use them.
            @Index(columns = {MessageMentionFields.MESSAGE_ID, MessageMentionFields.START}),
            @Index(columns = {MessageMentionFields.MESSAGE_ID, MessageMentionFields.USER_ID}),
    })
    public interface MessageMentionFields extends ServerEntityColumns {

        // value is the API property name and the constant is the column; the message property is
        // stored in message_id, a key into messages.
        @Field(foreignKey = "messages", value = "message")
        String MESSAGE_ID = "message_id";

        @Field(foreignKey = "users", value = "user")
        String USER_ID = "user_id";

        @Field("callout")
        String CALLOUT = "callout";

        @Field("start")
        String START = "start";

        @Field("length")
        String LENGTH = "length";

    }
}
