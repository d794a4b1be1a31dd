/*
 * Maps UserModel onto a local SQLite table named users and converts it to and from the server type
 * ApiUser. Its overrides of UserAccess supply the read projections, default column values, the
 * CREATE TABLE statement, an empty set of indexes and the two conversion methods. Defaults appear
 * twice, once as DEFAULT clauses in the schema and once in initDefaults, and both must match the
 * columnDefault values on UserModel.UserFields.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.UserAccess;
import co.eldenor.client.api.ApiUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Orm model accessor
 */
public class UserModel$$OrmAccessor extends UserAccess {

    /**
     * Default constructor
     *
     * @param context context
     */
    public UserModel$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * Init projections
     */
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        // FULL lists 13 columns in table order. There is no avatar column because that field is
        // marked saveLocal = false in UserFields.
        final HashMap<ProjectionKind, String[]> map = new HashMap<>();
        map.put(ProjectionKind.LINK, new String[] { "_id", "created_at", "updated_at", "oid" });
        map.put(ProjectionKind.FULL, new String[] { "_id", "created_at", "updated_at", "oid", "login", "email", "status", "active", "first_name", "last_name", "mobile_phone", "searchable", "password_length" });
        return map;
    }

    /**
     * Init defaults
     */
    @Override
    public Map<String, Object> initDefaults() {
        // The values are strings that match the columnDefault annotations. active and searchable
        // default to 1 and password_length to -1, mirroring the DEFAULT clauses in
        // getTableDefinition.
        final HashMap<String, Object> map = new HashMap<>();
        map.put("active", "1");
        map.put("searchable", "1");
        map.put("password_length", "-1");
        return map;
    }

    /**
     * Get create table statement
     */
    @Override
    public String getTableDefinition() {
        // After the four shared columns, every name comes from UserFields, so renaming one of
        // those constants renames its column. The password_length line has no trailing comma
        // because it is the last entry.
        String sql = "CREATE TABLE users(";
        sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "created_at TEXT,";
        sql += "updated_at TEXT,";
        sql += "oid TEXT UNIQUE,";
        sql += UserModel.UserFields.LOGIN + " TEXT,";
        sql += UserModel.UserFields.EMAIL + " TEXT,";
        sql += UserModel.UserFields.STATUS + " TEXT,";
        sql += UserModel.UserFields.ACTIVE + " INTEGER DEFAULT 1,";
        sql += UserModel.UserFields.FIRST_NAME + " TEXT,";
        sql += UserModel.UserFields.LAST_NAME + " TEXT,";
        sql += UserModel.UserFields.MOBILE_PHONE + " TEXT,";
        sql += UserModel.UserFields.SEARCHABLE + " INTEGER DEFAULT 1,";
        sql += UserModel.UserFields.PASSWORD_LENGTH + " INTEGER DEFAULT -1";
        sql += ");";
        return sql;
    }

    /**
     * Get create index statements
     */
    @Override
    public Map<String, String> getIndexDefinitions() {
        // No column of users is indexed, so an empty map is returned rather than null.
        final Map<String, String> map = new HashMap<>();
        return map;
    }

    /**
     * Convert user model to parent
     */
    @Override
    public ApiUser toParent(UserModel entity) {
        // A null input gives null. passwordLength and avatars are not copied, so a model passed
        // through ApiUser loses both, while avatar is copied even though it has no column.
        ApiUser parent = null;
        if (entity != null) {
            parent = new ApiUser();
            parent.setRef(entity.getRef());
            parent.setCreatedAt(entity.getCreatedAt());
            parent.setUpdatedAt(entity.getUpdatedAt());
            parent.setId(entity.getId());
            parent.setDestroy(entity.getDestroy());
            parent.setLogin(entity.getLogin());
            parent.setEmail(entity.getEmail());
            parent.setStatus(entity.getStatus());
            parent.setActive(entity.getActive());
            parent.setFirstName(entity.getFirstName());
            parent.setLastName(entity.getLastName());
            parent.setMobilePhone(entity.getMobilePhone());
            parent.setSearchable(entity.getSearchable());
            parent.setAvatar(entity.getAvatar());
        }
        return parent;
    }

    /**
     * Convert user from parent to model
     */
    @Override
    public UserModel fromParent(ApiUser entity) {
        // This mirrors toParent: a null input gives null, and the new model's passwordLength and
        // avatars stay null.
        UserModel model = null;
        if (entity != null) {
            model = new UserModel();
            model.setRef(entity.getRef());
            model.setCreatedAt(entity.getCreatedAt());
            model.setUpdatedAt(entity.getUpdatedAt());
            model.setId(entity.getId());
            model.setDestroy(entity.getDestroy());
            model.setLogin(entity.getLogin());
            model.setEmail(entity.getEmail());
            model.setStatus(entity.getStatus());
            model.setActive(entity.getActive());
            model.setFirstName(entity.getFirstName());
            model.setLastName(entity.getLastName());
            model.setMobilePhone(entity.getMobilePhone());
            model.setSearchable(entity.getSearchable());
            model.setAvatar(entity.getAvatar());
        }
        return model;
    }

    /**
     * Get default sort order
     */
    @Override
    public String getDefaultSortOrder() {
        // Ascending _id returns users in local insertion order.
        return "_id ASC";
    }

    /**
     * get model name
     */
    @Override
    public String getName() {
        // This must equal the CREATE TABLE name and the value returned by UserModel.getTable.
        return "users";
    }
}
