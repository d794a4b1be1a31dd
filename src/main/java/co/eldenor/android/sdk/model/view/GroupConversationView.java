/*
 * Extends the active conversation row with one Long, the id of the linked group, so every getter
 * of ActiveConversationView also works on group rows.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.GroupConversationViewAccess;

/**
 * Active conversation row linked to a group: group_conversations_view selects every column of
 * active_conversations_view plus the group id, for links that are not removed.
 */
public class GroupConversationView extends ActiveConversationView {
    private static final long serialVersionUID = 1L;

    /**
     * Read from group_id; null when that column is null.
     */
    private Long groupId;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /**
     * Only the view's own column is named here; the others come from ActiveConversationViewFields.
     */
    @Entity(
        value = "group_conversations_view",
        daoParent = GroupConversationViewAccess.class,
        inheritsFrom = ActiveConversationView.class,
        sort = "starred DESC, last_content_at DESC",
        scope = Scope.VIEW
    )
    public interface GroupConversationViewFields extends ActiveConversationViewFields {
        @Field("groupId")
        String GROUP_ID = "group_id";
    }
}
