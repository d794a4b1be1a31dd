/*
 * Carries one row of reactions_view as a serializable bean with six nullable fields behind plain
 * getters and setters. The nested ReactionViewFields interface holds the @Entity metadata: the
 * view, the VIEW scope, the access class and the ascending _id sort. It also links each property
 * to its column with @Field.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.ReactionViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

/**
 * Row of reactions_view: a reaction tag on a message, with the display name of the reacting
 * user's contact.
 */
public class ReactionView extends BaseViewModel {
    /**
     * Kept fixed so that serialized rows stay compatible; Java serialization rejects a stream with
     * another value.
     */
    private static final long serialVersionUID = 1L;

    private Long messageId;
    /**
     * type and value are free Strings; nothing here limits their values or ties one to the other.
     */
    private String type;
    /**
     * ownerId and userId are separate ids, and either may be null.
     */
    private Long ownerId;
    private Long userId;
    private String value;
    private String displayName;

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Entity(
        value = "reactions_view",
        scope = Scope.VIEW,
        daoParent = ReactionViewAccess.class,
        sort = "_id ASC"
    )
    public interface ReactionViewFields extends ServerEntityColumns {
        @Field("messageId")
        String MESSAGE_ID = "message_id";

        @Field("type")
        String TYPE = "type";

        @Field("ownerId")
        String OWNER_ID = "owner_id";

        @Field("userId")
        String USER_ID = "user_id";

        @Field("value")
        String VALUE = "value";

        @Field("displayName")
        String DISPLAY_NAME = "display_name";
    }
}
