/*
 * Extends the API conference call type so it can be kept in the local conference_calls table. It
 * adds a local-only processState, reports its table name, and looks up its local row id through
 * ApiEntityUtils. The nested fields interface carries annotations that declare each column, its
 * API property, foreign keys and partial indexes. ConferenceCallModel$$OrmAccessor expresses that
 * same schema as SQL. Status lists the text values used for the status column.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.ConferenceCallAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiConferenceCall;

public class ConferenceCallModel extends ApiConferenceCall implements LocallyStored {

    /**
     * processState is read from and written to the process_state column. It is null until set on
     * an object built in Java, while a database insert that omits it stores 0.
     */
    public Integer getProcessState() {
        return processState;
    }

    public void setProcessState(Integer processState) {
        this.processState = processState;
    }

    private Integer processState;

    @Override
    public Long getLocalId() {
        // The local _id is resolved through ApiEntityUtils from this object and the table name,
        // not kept as a field here.
        return ApiEntityUtils.getLocalId(this, "conference_calls");
    }

    @Override
    public String getTable() {
        return "conference_calls";
    }

    /**
     * Status is an inner class, but it holds only compile-time constants, so callers read them as
     * ConferenceCallModel.Status.STARTED without any instance.
     */
    public class Status {
        public static final String CREATED = "created";
        public static final String STARTED = "started";
        public static final String FINISHED = "finished";
        public static final String TERMINATED = "terminated";
        public static final String FAILED = "failed";
    }

    /**
     * value names the table. daoParent and parentClass match the superclass and the parent type
     * used by ConferenceCallModel$$OrmAccessor.
     */
    @Entity(daoParent = ConferenceCallAccess.class,
            parentClass = ApiConferenceCall.class,
            value = "conference_calls")
    @Indexes({
            // Each index carries the condition FINISHED_AT + " IS NULL", which produces the
            // partial "WHERE finished_at IS NULL" indexes in the accessor. Column order is kept as
            // listed.
            @Index(
                    where = ConferenceCallFields.FINISHED_AT + " IS NULL",
                    columns = {
                            ConferenceCallFields.CONVERSATION_ID,
                            ConferenceCallFields.FINISHED_AT,
                            ConferenceCallFields.STATUS,
                            ConferenceCallFields.PROVIDER
                    }
            ),
            @Index(
                    where = ConferenceCallFields.FINISHED_AT + " IS NULL",
                    columns = {
                            ConferenceCallFields.FINISHED_AT,
                            ConferenceCallFields.STARTED_BY_USER_ID,
                            ConferenceCallFields.STATUS,
                            ConferenceCallFields.STARTED_AT
                    }
            ),
            @Index(
                    where = ConferenceCallFields.FINISHED_AT + " IS NULL",
                    columns = {
                            ConferenceCallFields.FINISHED_AT,
                            ConferenceCallFields.STATUS,
                            ConferenceCallFields.STARTED_AT
                    }
            ),
    })
    public interface ConferenceCallFields extends ServerEntityColumns {
        // The annotation value is the Java property name, here conversation. foreignKey names the
        // table referenced, giving FOREIGN KEY (conversation_id) REFERENCES conversations(_id).
        @Field(foreignKey = "conversations", value = "conversation")
        public static final String CONVERSATION_ID = "conversation_id";

        @Field(foreignKey = "conference_users", value = "startedBy")
        public static final String STARTED_BY_USER_ID = "started_by_user_id";

        @Field("provider")
        public static final String PROVIDER = "provider";

        @Field("uid")
        public static final String UID = "uid";

        @Field("uuid")
        public static final String UUID = "uuid";

        @Field("password")
        public static final String PASSWORD = "password";

        @Field("dialIn")
        public static final String DIAL_IN = "dial_in";

        @Field("status")
        public static final String STATUS = "status";

        @Field("startedAt")
        public static final String STARTED_AT = "started_at";

        @Field("finishedAt")
        public static final String FINISHED_AT = "finished_at";

        // localOnly keeps the column out of the toParent and fromParent copies. columnDefault "0"
        // shows up both as DEFAULT 0 in the table and as the entry in initDefaults.
        @Field(
                value = "processState",
                localOnly = true,
                columnDefault = "0"
        )
        public static final String PROCESS_STATE = "process_state";
    }
}
