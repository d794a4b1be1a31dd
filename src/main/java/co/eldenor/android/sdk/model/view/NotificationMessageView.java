/*
 * Extends the conversation message row with three notification values: whether the conversation is
 * muted, a callout count and a member count, each with a plain getter and setter. The nested
 * fields interface maps them to columns, builds on ConversationMessageViewFields and names
 * ConversationMessageView as the parent entity.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.NotificationMessageViewAccess;

public class NotificationMessageView extends ConversationMessageView {
    private static final long serialVersionUID = 1l;
    
    private Boolean conversationMuted;
    /**
     * calloutCount is an Integer while memberCount is a Long. Both are boxed, so either may be
     * null and must be checked before unboxing.
     */
    private Integer calloutCount;
    private Long memberCount;

    public Boolean getConversationMuted() {
        return conversationMuted;
    }

    public void setConversationMuted(Boolean conversationMuted) {
        this.conversationMuted = conversationMuted;
    }

    public Integer getCalloutCount() {
        return calloutCount;
    }

    public void setCalloutCount(Integer calloutCount) {
        this.calloutCount = calloutCount;
    }

    public Long getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Long memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * The view name and sort must match getName and getDefaultSortOrder in
     * NotificationMessageView$$OrmAccessor.
     */
    @Entity(
        value = "notification_messages_view",
        daoParent = NotificationMessageViewAccess.class,
        inheritsFrom = ConversationMessageView.class,
        sort = "sent DESC, created_at ASC, sent_at ASC",
        scope = Scope.VIEW
    )
    public interface NotificationMessageViewFields extends ConversationMessageViewFields {
        @Field("conversationMuted")
        String CONVERSATION_MUTED = "conversation_muted";
    
        @Field("calloutCount")
        String CALLOUT_COUNT = "callout_count";
    
        @Field("memberCount")
        String MEMBER_COUNT = "member_count";

    }

}
