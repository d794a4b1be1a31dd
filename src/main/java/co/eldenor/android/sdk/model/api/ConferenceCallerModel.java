/*
 * Extends the API conference caller type so it can be kept in the local conference_callers table.
 * It adds a local-only callerEventType, and its local id lookup goes through ApiEntityUtils. The
 * annotated fields interface declares the columns, the foreign keys to calls, users and clients,
 * and three full indexes. ConferenceCallerModel$$OrmAccessor turns these into SQL. Status holds
 * the text values of the status column.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.ConferenceCallerAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiConferenceCaller;

public class ConferenceCallerModel extends ApiConferenceCaller implements LocallyStored {

    /**
     * The value lives in the caller_event_type column. It has no default, so it is null unless set
     * here or read back from a row.
     */
    public String getCallerEventType() {
        return callerEventType;
    }

    public void setCallerEventType(String callerEventType) {
        this.callerEventType = callerEventType;
    }

    private String callerEventType;

    @Override
    public Long getLocalId() {
        // The local _id is looked up through ApiEntityUtils using this object and the table name.
        return ApiEntityUtils.getLocalId(this, "conference_callers");
    }

    @Override
    public String getTable() {
        return "conference_callers";
    }

    /**
     * Unlike the Status classes of the call and user models, this one is a static nested class.
     * All six values are plain strings compared against the status column.
     */
    public static class Status {
        public static final String CREATED = "created";
        public static final String ACCEPTED = "accepted";
        public static final String JOINED = "joined";
        public static final String LEFT = "left";
        public static final String REJECTED = "rejected";
        public static final String FAILED = "failed";
    }

    @Entity(daoParent = ConferenceCallerAccess.class,
            parentClass = ApiConferenceCaller.class,
            value = "conference_callers")
    @Indexes({
        // None of these indexes has a where condition, so each becomes a full index over the
        // listed columns in the given order. The trailing commas inside the arrays are legal in
        // Java annotations.
        @Index(
                columns = {
                        ConferenceCallerFields.CALL_ID,
                        ConferenceCallerFields.USER_ID
                }
        ),
        @Index(
                columns = {
                        ConferenceCallerFields.CLIENT_ID,
                        ConferenceCallerFields.STATUS,
                }
        ),
        @Index(
                columns = {
                        ConferenceCallerFields.USER_ID,
                        ConferenceCallerFields.STATUS
                }
        ),
    })
    public interface ConferenceCallerFields extends ServerEntityColumns {
        // foreignKey names the referenced table, giving FOREIGN KEY (call_id) REFERENCES
        // conference_calls(_id). call is the Java property copied by toParent and fromParent.
        @Field(foreignKey = "conference_calls", value = "call")
        public static final String CALL_ID = "call_id";

        @Field(foreignKey = "conference_users", value = "user")
        public static final String USER_ID = "user_id";

        @Field(foreignKey = "clients", value = "client")
        public static final String CLIENT_ID = "client_id";

        @Field("joinedAt")
        public static final String JOINED_AT = "joined_at";

        @Field("leftAt")
        public static final String LEFT_AT = "left_at";

        @Field("status")
        public static final String STATUS = "status";

        // localOnly without columnDefault makes a column that is not copied to or from
        // ApiConferenceCaller. It has no DEFAULT and no initDefaults entry.
        @Field(
            value = "callerEventType",
            localOnly = true
        )
        public static final String CALLER_EVENT_TYPE = "caller_event_type";
    }
}
