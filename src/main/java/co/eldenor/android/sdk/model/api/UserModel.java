/*
 * Local model of a user that extends the server type ApiUser with a password length and a list of
 * avatars, and declares the users table layout through annotations on UserFields. Each constant
 * names a column. Its @Field annotation ties that column to a model property and may add a column
 * default or storage flags.
 */
package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.sdk.dao.api.UserAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiAvatar;
import co.eldenor.client.api.ApiUser;

import java.util.List;

/**
 * Api user model
 */
public class UserModel extends ApiUser implements LocallyStored {
    /**
     * Stored in the local-only password_length column, whose default is -1.
     */
    private Long passwordLength;
    private List<ApiAvatar> avatars;

    public Long getPasswordLength() {
        return passwordLength;
    }

    public void setPasswordLength(Long passwordLength) {
        this.passwordLength = passwordLength;
    }

    public List<ApiAvatar> getAvatars() {
        return avatars;
    }

    public void setAvatars(List<ApiAvatar> avatars) {
        this.avatars = avatars;
    }

    @Override
    public Long getLocalId() {
        // This passes the same table name that getTable returns, so keep the two equal.
        return ApiEntityUtils.getLocalId(this, "users");
    }

    @Override
    public String getTable() {
        return "users";
    }

    @Entity(value = "users", daoParent = UserAccess.class, parentClass = ApiUser.class )
    public interface UserFields extends ServerEntityColumns {
        /**
         * saveLocal = false keeps avatar out of the users table, so no avatar_id column is
         * created.
         */
        @Field(value = "avatar", saveLocal = false)
        String AVATAR_ID = "avatar_id";
        @Field("login")
        String LOGIN = "login";
        @Field("email")
        String EMAIL = "email";
        @Field("status")
        String STATUS = "status";
        @Field(value = "active", columnDefault = "1")
        String ACTIVE = "active";
        @Field("firstName")
        String FIRST_NAME = "first_name";
        @Field("lastName")
        String LAST_NAME = "last_name";
        @Field("mobilePhone")
        String MOBILE_PHONE = "mobile_phone";
        @Field(value = "searchable", columnDefault = "1")
        String SEARCHABLE = "searchable";
        /**
         * Marked localOnly like tag_group_id on tags. -1 is the stored default and is also what
         * initDefaults supplies.
         */
        @Field(value = "passwordLength", columnDefault = "-1", localOnly = true)
        String PASSWORD_LENGTH = "password_length";
    }
}
