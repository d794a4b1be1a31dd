/*
 * Extends the API conference user type so it can be kept in the local conference_users table,
 * without adding any local-only field. It reports its table name and resolves its local row id
 * through ApiEntityUtils. The annotated fields interface declares the columns, the foreign keys to
 * users and devices, and one index. ConferenceUserModel$$OrmAccessor turns these into SQL. Status
 * lists the text values used for the status column.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.ConferenceUserAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiConferenceUser;

public class ConferenceUserModel extends ApiConferenceUser implements LocallyStored {
    @Override
    public Long getLocalId() {
        // The local _id is found through ApiEntityUtils from this object and the table name.
        return ApiEntityUtils.getLocalId(this, "conference_users");
    }

    @Override
    public String getTable() {
        return "conference_users";
    }

    /**
     * An inner class holding only compile-time constants, so the values are read as
     * ConferenceUserModel.Status.CREATED without an instance.
     */
    public class Status {
        public static final String CREATED = "created";
        public static final String DELETED = "deleted";
        public static final String FAILED = "failed";
    }

    @Entity(daoParent = ConferenceUserAccess.class,
            parentClass = ApiConferenceUser.class,
            value = "conference_users")
    @Indexes({
            // This one index has no where condition. Its column order, user_id then provider then
            // status, is the order used in the generated CREATE INDEX.
            @Index(
                    columns = {
                            ConferenceUserFields.USER_ID,
                            ConferenceUserFields.PROVIDER,
                            ConferenceUserFields.STATUS,
                    }
            )
    })
    public interface ConferenceUserFields extends ServerEntityColumns {
        // foreignKey names the referenced table, which yields FOREIGN KEY (user_id) REFERENCES
        // users(_id). user is the Java property copied by toParent and fromParent.
        @Field(foreignKey = "users", value = "user")
        public static final String USER_ID = "user_id";

        @Field(foreignKey = "devices", value = "device")
        public static final String DEVICE_ID = "device_id";

        @Field("provider")
        public static final String PROVIDER = "provider";

        @Field("uid")
        public static final String UID = "uid";

        @Field("uuid")
        public static final String UUID = "uuid";

        @Field("sipId")
        public static final String SIP_ID = "sip_id";

        @Field("login")
        public static final String LOGIN = "login";

        @Field("password")
        public static final String PASSWORD = "password";

        @Field("domain")
        public static final String DOMAIN = "domain";

        @Field("accessToken")
        public static final String ACCESS_TOKEN = "access_token";

        @Field("status")
        public static final String STATUS = "status";
    }
}
