/*
 * Describes how conference call records are stored in a local SQLite table named conference_calls.
 * It supplies the column lists for two projection kinds, a default for the local-only
 * process_state column, and the CREATE TABLE and CREATE INDEX statements. It also copies fields
 * both ways between ConferenceCallModel and ApiConferenceCall. Each piece is handed to the
 * ConferenceCallAccess superclass through an overridden method. The column names must stay in step
 * with the constants in ConferenceCallModel.ConferenceCallFields and with the table text below.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ConferenceCallAccess;
import co.eldenor.client.api.ApiConferenceCall;

import java.util.HashMap;
import java.util.Map;

public class ConferenceCallModel$$OrmAccessor extends ConferenceCallAccess {
    public ConferenceCallModel$$OrmAccessor(Context context) {
        super(context);
    }
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        // LINK holds only _id, the two timestamps and oid, the four columns shared by every table
        // in this package. FULL lists all fifteen columns of conference_calls in table order,
        // including the local-only process_state.
        projections.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        projections.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "conversation_id",
            "started_by_user_id",
            "provider",
            "uid",
            "uuid",
            "password",
            "dial_in",
            "started_at",
            "finished_at",
            "status",
            "process_state"
        });
        return projections;
    }
    @Override
    public Map<String, Object> initDefaults() {
        Map<String, Object> defaults = new HashMap<String, Object>();
        // The value is the string "0", while the column is INTEGER. Under SQLite's INTEGER
        // affinity, "0" is stored as the integer 0, matching the DEFAULT 0 in the table
        // definition.
        defaults.put("process_state", "0");
        return defaults;
    }
    @Override
    public String getTableDefinition() {
        String definition = "CREATE TABLE conference_calls(";
        definition += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        definition += "created_at TEXT,";
        definition += "updated_at TEXT,";
        definition += "oid TEXT UNIQUE,";
        definition += "conversation_id INTEGER,";
        definition += "started_by_user_id INTEGER,";
        definition += "provider TEXT,";
        definition += "uid TEXT,";
        definition += "uuid TEXT,";
        definition += "password TEXT,";
        definition += "dial_in TEXT,";
        definition += "started_at TEXT,";
        definition += "finished_at TEXT,";
        definition += "status TEXT,";
        // A row inserted without process_state gets 0, which is what a freshly synced call starts
        // with.
        definition += "process_state INTEGER DEFAULT 0,";
        definition += "FOREIGN KEY (conversation_id) REFERENCES conversations(_id),";
        definition += "FOREIGN KEY (started_by_user_id) REFERENCES conference_users(_id)";
        definition += ");";
        return definition;
    }
    @Override
    public Map<String, String> getIndexDefinitions() {
        Map<String, String> definitions = new HashMap<String, String>();
        // Every index is partial, so only rows with finished_at IS NULL are in it. SQLite can use
        // such an index only for queries whose WHERE clause implies finished_at IS NULL. Inside
        // these indexes finished_at is always NULL, so as a leading column it narrows nothing. IF
        // NOT EXISTS lets the statements run again on an existing database without error. The map
        // key repeats the index name.
        definitions.put("at_orm_conference_calls_conversation_id_finished_at_status_provider_idx", "CREATE INDEX IF NOT EXISTS at_orm_conference_calls_conversation_id_finished_at_status_provider_idx ON conference_calls(conversation_id,finished_at,status,provider) WHERE finished_at IS NULL");
        definitions.put("at_orm_conference_calls_finished_at_started_by_user_id_status_started_at_idx", "CREATE INDEX IF NOT EXISTS at_orm_conference_calls_finished_at_started_by_user_id_status_started_at_idx ON conference_calls(finished_at,started_by_user_id,status,started_at) WHERE finished_at IS NULL");
        definitions.put("at_orm_conference_calls_finished_at_status_started_at_idx", "CREATE INDEX IF NOT EXISTS at_orm_conference_calls_finished_at_status_started_at_idx ON conference_calls(finished_at,status,started_at) WHERE finished_at IS NULL");
        return definitions;
    }
    @Override
    public ApiConferenceCall toParent(ConferenceCallModel from) {
        // A null input returns null. Otherwise fifteen properties are copied one setter at a time,
        // from ref through status. processState, declared only on ConferenceCallModel, is left
        // out, so it does not travel to the API type.
        ApiConferenceCall to = null;
        if (from != null) {
            to = new ApiConferenceCall();
            to.setRef(from.getRef());
            to.setCreatedAt(from.getCreatedAt());
            to.setUpdatedAt(from.getUpdatedAt());
            to.setId(from.getId());
            to.setDestroy(from.getDestroy());
            to.setConversation(from.getConversation());
            to.setStartedBy(from.getStartedBy());
            to.setProvider(from.getProvider());
            to.setUid(from.getUid());
            to.setUuid(from.getUuid());
            to.setPassword(from.getPassword());
            to.setDialIn(from.getDialIn());
            to.setStartedAt(from.getStartedAt());
            to.setFinishedAt(from.getFinishedAt());
            to.setStatus(from.getStatus());
        }
        return to;
    }
    @Override
    public ConferenceCallModel fromParent(ApiConferenceCall from) {
        // This is the reverse copy of the same fifteen properties. The new model's processState
        // stays null here, even though the database column would default to 0.
        ConferenceCallModel to = null;
        if (from != null) {
            to = new ConferenceCallModel();
            to.setRef(from.getRef());
            to.setCreatedAt(from.getCreatedAt());
            to.setUpdatedAt(from.getUpdatedAt());
            to.setId(from.getId());
            to.setDestroy(from.getDestroy());
            to.setConversation(from.getConversation());
            to.setStartedBy(from.getStartedBy());
            to.setProvider(from.getProvider());
            to.setUid(from.getUid());
            to.setUuid(from.getUuid());
            to.setPassword(from.getPassword());
            to.setDialIn(from.getDialIn());
            to.setStartedAt(from.getStartedAt());
            to.setFinishedAt(from.getFinishedAt());
            to.setStatus(from.getStatus());
        }
        return to;
    }
    @Override
    public String getDefaultSortOrder() {
        // Without an explicit order, rows come back in _id order, which for an AUTOINCREMENT key
        // is insertion order.
        return "_id ASC";
    }
    @Override
    public String getName() {
        // This must equal the table name in getTableDefinition and the value returned by
        // ConferenceCallModel.getTable.
        return "conference_calls";
    }
}
