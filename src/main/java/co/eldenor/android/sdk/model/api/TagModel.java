/*
 * Local model of a tag that extends the server type ApiTag with a tag-group link, and declares the
 * tags table layout through annotations on TagFields. Each TagFields constant names a column. Its
 * @Field annotation ties that column to a model property and, for relations, to the table it
 * references, and @Indexes lists the indexed columns. Reaction and Types group string constants
 * for reaction names and tag types.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.TagAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.client.api.ApiEntityLink;
import co.eldenor.client.api.ApiTag;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Api tag model
 */
public class TagModel extends ApiTag implements LocallyStored {
    /**
     * Read from the JSON key tag_group and stored in the tag_group_id column, which TagFields
     * marks localOnly.
     */
    @JsonProperty("tag_group")
    private ApiEntityLink<ApiEntity> tagGroup;

    public ApiEntityLink<ApiEntity> getTagGroup() {
        return tagGroup;
    }

    public void setTagGroup(ApiEntityLink<ApiEntity> tagGroup) {
        this.tagGroup = tagGroup;
    }

    /**
     * This passes the same table name that getTable returns, so the two must stay equal.
     */
    @Override
    public Long getLocalId() {
        return ApiEntityUtils.getLocalId(this, "tags");
    }

    @Override
    public String getTable() {
        return "tags";
    }

    @Entity(value = "tags", daoParent = TagAccess.class, parentClass = ApiTag.class)
    @Indexes({@Index(columns = "owner_id"),
            @Index(columns = "user_id"),
            @Index(columns = "group_id"),
            @Index(columns = "conversation_id"),
            @Index(columns = "message_id"),
            @Index(columns = "attachment_id"),
            @Index(columns = "tag_group_id")})
    public interface TagFields extends ServerEntityColumns {
        // localOnly ties this column and the tagGroup property to this model alone, which fits the
        // accessor's conversions to and from ApiTag leaving tagGroup out.
        @Field(value = "tagGroup", foreignKey = "tag_groups", localOnly = true)
        String TAG_GROUP_ID = "tag_group_id";
        @Field(value = "owner", foreignKey = "users")
        String OWNER_ID = "owner_id";
        @Field(value = "user", foreignKey = "users")
        String USER_ID = "user_id";
        @Field(value = "group", foreignKey = "groups")
        String GROUP_ID = "group_id";
        @Field(value = "conversation", foreignKey = "conversations")
        String CONVERSATION_ID = "conversation_id";
        @Field(value = "message", foreignKey = "messages")
        String MESSAGE_ID = "message_id";
        @Field(value = "attachment", foreignKey = "message_attachments")
        String ATTACHMENT_ID = "attachment_id";
        @Field("type")
        String TYPE = "type";
        @Field("value")
        String VALUE = "value";
    }

    public static class Reaction {
        public static final String HEART_EYES = "heart_eyes";
        public static final String JOY = "joy";
        public static final String ASTONISHED = "astonished";
        public static final String CRY = "cry";
        public static final String ANGRY = "angry";
        public static final String THUMBS_UP = "thumbsup";
        public static final String THUMBS_DOWN = "thumbsdown";

        /**
         * Holds all seven reaction names in declaration order; a constant added above must be
         * added here too to appear in the array.
         */
        public static final String[] REACTIONS = new String[] {
            HEART_EYES, JOY, ASTONISHED, CRY, ANGRY, THUMBS_UP, THUMBS_DOWN
        };
    }

    /**
     * Its members are compile-time constants, so TagModel.Types.PIN can be read without an
     * enclosing TagModel instance.
     */
    public class Types {
        public static final String PIN = "pin";
        public static final String STAR = "star";
        public static final String REACTION = "reaction";
        public static final String LABEL = "label";
        public static final String PRIVATE_LABEL = "private_label";
        public static final String SHARED_LABEL = "shared_label";

    }
}
