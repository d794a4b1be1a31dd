/*
 * Describes how conference user records are stored in the local SQLite table conference_users. It
 * gives the projection column lists, an empty defaults map, the CREATE TABLE statement with
 * foreign keys to users and devices, and one composite index. It also copies fields both ways
 * between ConferenceUserModel and ApiConferenceUser. The superclass ConferenceUserAccess receives
 * each part through an override. The names match ConferenceUserModel.ConferenceUserFields.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ConferenceUserAccess;
import co.eldenor.client.api.ApiConferenceUser;

import java.util.HashMap;
import java.util.Map;

public class ConferenceUserModel$$OrmAccessor extends ConferenceUserAccess {
    public ConferenceUserModel$$OrmAccessor(Context context) {
        super(context);
    }
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        projections.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        // FULL lists all fifteen columns. None of them is local-only, so every column except _id
        // corresponds to a property copied by toParent and fromParent.
        projections.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "user_id",
            "device_id",
            "provider",
            "uid",
            "uuid",
            "sip_id",
            "login",
            "domain",
            "password",
            "access_token",
            "status"
        });
        return projections;
    }
    @Override
    public Map<String, Object> initDefaults() {
        // No field of ConferenceUserFields declares a columnDefault, so the map is empty and unset
        // columns stay NULL.
        Map<String, Object> defaults = new HashMap<String, Object>();
        return defaults;
    }
    @Override
    public String getTableDefinition() {
        // This table is the target of the started_by_user_id key in conference_calls and the
        // user_id key in conference_callers. user_id here points on to users and device_id to
        // devices. oid is UNIQUE, while NULL oids may repeat.
        String definition = "CREATE TABLE conference_users(";
        definition += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        definition += "created_at TEXT,";
        definition += "updated_at TEXT,";
        definition += "oid TEXT UNIQUE,";
        definition += "user_id INTEGER,";
        definition += "device_id INTEGER,";
        definition += "provider TEXT,";
        definition += "uid TEXT,";
        definition += "uuid TEXT,";
        definition += "sip_id TEXT,";
        definition += "login TEXT,";
        definition += "domain TEXT,";
        definition += "password TEXT,";
        definition += "access_token TEXT,";
        definition += "status TEXT,";
        definition += "FOREIGN KEY (user_id) REFERENCES users(_id),";
        definition += "FOREIGN KEY (device_id) REFERENCES devices(_id)";
        definition += ");";
        return definition;
    }
    @Override
    public Map<String, String> getIndexDefinitions() {
        Map<String, String> definitions = new HashMap<String, String>();
        // One full composite index. Through the leftmost-prefix rule, it serves lookups by
        // user_id, by user_id with provider, or by all three columns, but not by provider or
        // status alone.
        definitions.put("at_orm_conference_users_user_id_provider_status_idx", "CREATE INDEX IF NOT EXISTS at_orm_conference_users_user_id_provider_status_idx ON conference_users(user_id,provider,status)");
        return definitions;
    }
    @Override
    public ApiConferenceUser toParent(ConferenceUserModel from) {
        // A null input returns null. Otherwise sixteen properties are copied, ref through status.
        // The model has no extra local field, so both directions carry the same set.
        ApiConferenceUser to = null;
        if (from != null) {
            to = new ApiConferenceUser();
            to.setRef(from.getRef());
            to.setCreatedAt(from.getCreatedAt());
            to.setUpdatedAt(from.getUpdatedAt());
            to.setId(from.getId());
            to.setDestroy(from.getDestroy());
            to.setUser(from.getUser());
            to.setDevice(from.getDevice());
            to.setProvider(from.getProvider());
            to.setUid(from.getUid());
            to.setUuid(from.getUuid());
            to.setSipId(from.getSipId());
            to.setLogin(from.getLogin());
            to.setDomain(from.getDomain());
            to.setPassword(from.getPassword());
            to.setAccessToken(from.getAccessToken());
            to.setStatus(from.getStatus());
        }
        return to;
    }
    @Override
    public ConferenceUserModel fromParent(ApiConferenceUser from) {
        // This mirrors toParent setter for setter, so a round trip through both methods keeps
        // these sixteen properties.
        ConferenceUserModel to = null;
        if (from != null) {
            to = new ConferenceUserModel();
            to.setRef(from.getRef());
            to.setCreatedAt(from.getCreatedAt());
            to.setUpdatedAt(from.getUpdatedAt());
            to.setId(from.getId());
            to.setDestroy(from.getDestroy());
            to.setUser(from.getUser());
            to.setDevice(from.getDevice());
            to.setProvider(from.getProvider());
            to.setUid(from.getUid());
            to.setUuid(from.getUuid());
            to.setSipId(from.getSipId());
            to.setLogin(from.getLogin());
            to.setDomain(from.getDomain());
            to.setPassword(from.getPassword());
            to.setAccessToken(from.getAccessToken());
            to.setStatus(from.getStatus());
        }
        return to;
    }
    @Override
    public String getDefaultSortOrder() {
        // Rows default to ascending _id, which is insertion order for an AUTOINCREMENT key.
        return "_id ASC";
    }
    @Override
    public String getName() {
        // This must equal the table name in getTableDefinition and ConferenceUserModel.getTable,
        // and the name the other two tables use in their REFERENCES clauses.
        return "conference_users";
    }
}
