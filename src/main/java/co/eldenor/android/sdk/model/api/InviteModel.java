/*
 * Gives ApiInvite a local identity in the invites table and declares its columns through
 * InviteFields. These are three foreign keys to users and organizations, contact and message text
 * fields, a status string, and four flags that default to -1. No field is local-only and no index
 * is declared, so the accessor copies every property and returns an empty index map.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.InviteAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiInvite;

public class InviteModel extends ApiInvite implements LocallyStored {

    @Override
    public Long getLocalId() {
        // The table name passed here must stay equal to getTable and to the accessor's getName.
        return ApiEntityUtils.getLocalId(this, "invites");
    }

    @Override
    public String getTable() {
        return "invites";
    }

    /** DB TABLE FIELDS */

    @Entity(
        value = "invites",
        daoParent = InviteAccess.class,
        parentClass = ApiInvite.class
    )
    public interface InviteFields extends ServerEntityColumns {

        /**
         * foreignKey = "users" becomes REFERENCES users(_id) on owner_id. recipient does the same,
         * so both point at the users table.
         */
        @Field(value = "owner", foreignKey = "users")
        String OWNER_ID = "owner_id";
        @Field(value = "recipient", foreignKey = "users")
        String RECIPIENT_ID = "recipient_id";
        @Field(value = "organization", foreignKey = "organizations")
        String ORGANIZATION_ID = "organization_id";
        @Field(value = "name")
        String NAME = "name";
        @Field(value = "email")
        String EMAIL = "email";
        @Field(value = "mobilePhone")
        String MOBILE_PHONE = "mobile_phone";
        @Field(value = "request")
        String REQUEST = "request";
        @Field(value = "response")
        String RESPONSE = "response";
        @Field(value = "status")
        String STATUS = "status";
        /**
         * Each of the four flags carries columnDefault -1, which appears as DEFAULT -1 in the
         * table and as "-1" in the accessor's defaults map.
         */
        @Field(value = "accepted", columnDefault = "-1")
        String ACCEPTED = "accepted";
        @Field(value = "declined", columnDefault = "-1")
        String DECLINED = "declined";
        @Field(value = "cancelled", columnDefault = "-1")
        String CANCELLED = "cancelled";
        @Field(value = "blocked", columnDefault = "-1")
        String BLOCKED = "blocked";
    }
}
