package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.TagViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

/**
 * Row of tags_view: a pin, star, label or reaction tag on a conversation, message or attachment.
 * The value is the tag group's value when the tag belongs to a group.
 */
public class TagView extends BaseViewModel {
    private static final long serialVersionUID = 1L;

    private Long ownerId;
    private Long conversationId;
    private Long messageId;
    private Long attachmentId;
    private String type;
    private String value;
    private Long tagGroupId;

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(Long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getTagGroupId() {
        return tagGroupId;
    }

    public void setTagGroupId(Long tagGroupId) {
        this.tagGroupId = tagGroupId;
    }

    @Entity(
        value = "tags_view",
        scope = Scope.VIEW,
        daoParent = TagViewAccess.class,
        sort = "_id ASC"
    )
    public interface TagViewFields extends ServerEntityColumns {
        // tags_view selects the tag's owner_id under the name owner_oid; it holds the owner's
        // local user id, not a server id.
        @Field("ownerId")
        String OWNER_OID = "owner_oid";

        @Field("conversationId")
        String CONVERSATION_ID = "conversation_id";

        @Field("messageId")
        String MESSAGE_ID = "message_id";

        @Field("attachmentId")
        String ATTACHMENT_ID = "attachment_id";

        @Field("type")
        String TYPE = "type";

        @Field("value")
        String VALUE = "value";

        @Field("tagGroupId")
        String TAG_GROUP_ID = "tag_group_id";
    }
}
