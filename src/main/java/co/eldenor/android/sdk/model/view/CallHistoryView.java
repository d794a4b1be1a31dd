/*
 * Maps one row of the call history view to a serialisable bean. Through @Entity, the nested fields
 * interface gives the column names, the view name, the access class and the default order, and the
 * accessor repeats these.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.CallHistoryViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

import java.util.Date;

/**
 * Row of call_history_view: one conference call of a conversation, with the display name of the
 * contact who started it (null when that contact is not known).
 */
public class CallHistoryView extends BaseViewModel {
    /**
     * Separate from BaseViewModel's own serialVersionUID; both are 1L.
     */
    private static final long serialVersionUID = 1L;

    /**
     * startedAt drives the default sort, so rows that started later come first in a default query.
     */
    private Date startedAt;
    private Date finishedAt;
    /**
     * Kept as the raw string from the view; no set of allowed values is checked here.
     */
    private String status;
    private Long conversationId;
    private String startedByDisplayName;

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public String getStartedByDisplayName() {
        return startedByDisplayName;
    }

    public void setStartedByDisplayName(String startedByDisplayName) {
        this.startedByDisplayName = startedByDisplayName;
    }

    @Entity(
        value = "call_history_view",
        scope = Scope.VIEW,
        daoParent = CallHistoryViewAccess.class,
        sort = "started_at DESC"
    )
    public interface CallHistoryViewFields extends ServerEntityColumns {
        @Field("startedAt")
        String STARTED_AT = "started_at";

        @Field("finishedAt")
        String FINISHED_AT = "finished_at";

        @Field("status")
        String STATUS = "status";

        @Field("conversationId")
        String CONVERSATION_ID = "conversation_id";

        @Field("startedByDisplayName")
        String STARTED_BY_DISPLAY_NAME = "started_by_display_name";
    }
}
