/*
 * Lets an ApiConversationGroup be stored locally in conversation_groups, a table whose rows each
 * reference one conversation and one group. The nested interface pairs columns with API properties
 * and declares the index and the removed default. The overrides report the table name.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.ConversationGroupAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiConversationGroup;

public class ConversationGroupModel extends ApiConversationGroup implements LocallyStored {

    /**
     * No sort attribute is set here, and the accessor's default sort for this table is _id ASC.
     */
    @Entity(value = "conversation_groups", daoParent = ConversationGroupAccess.class, parentClass = ApiConversationGroup.class)
    @Indexes({
            // Column order matters: group_id first matches the accessor's index, which serves
            // lookups by group_id alone.
            @Index(columns = { "group_id", "conversation_id" }),
    })
    public interface ConversationGroupFields extends ServerEntityColumns {
        @Field(value = "conversation", foreignKey = "conversations") String CONVERSATION_ID = "conversation_id";
        @Field(value = "group", foreignKey = "groups") String GROUP_ID = "group_id";
        // The -1 default appears both in the table SQL and in the accessor's defaults map.
        @Field(value = "removed", columnDefault = "-1") String REMOVED = "removed";
    }

    @Override
    public Long getLocalId() {
        // Passes the same name that getTable returns.
        return ApiEntityUtils.getLocalId(this, "conversation_groups");
    }

    @Override
    public String getTable() {
        return "conversation_groups";
    }

}
