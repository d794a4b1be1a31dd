/*
 * Describes how conference caller records are stored in the local SQLite table conference_callers.
 * It provides the projection column lists, an empty defaults map, the CREATE TABLE statement and
 * three plain composite indexes. It also copies fields both ways between ConferenceCallerModel and
 * ApiConferenceCaller. Each part goes to the ConferenceCallerAccess superclass through an
 * override. Its column names mirror ConferenceCallerModel.ConferenceCallerFields.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ConferenceCallerAccess;
import co.eldenor.client.api.ApiConferenceCaller;

import java.util.HashMap;
import java.util.Map;

public class ConferenceCallerModel$$OrmAccessor extends ConferenceCallerAccess {
    public ConferenceCallerModel$$OrmAccessor(Context context) {
        super(context);
    }
    @Override
    public Map<ProjectionKind, String[]> initProjections() {
        Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
        // FULL lists all eleven table columns, ending with the local-only caller_event_type. LINK
        // has just the four shared identity and timestamp columns.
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
            "call_id",
            "user_id",
            "client_id",
            "joined_at",
            "left_at",
            "status",
            "caller_event_type"
        });
        return projections;
    }
    @Override
    public Map<String, Object> initDefaults() {
        // The map is empty because no field of ConferenceCallerFields declares a columnDefault.
        // caller_event_type therefore has no DEFAULT and stays NULL when not given.
        Map<String, Object> defaults = new HashMap<String, Object>();
        return defaults;
    }
    @Override
    public String getTableDefinition() {
        // call_id references conference_calls, so a caller row points at a row of the call table
        // from ConferenceCallModel. user_id points at conference_users and client_id at clients.
        // oid is UNIQUE, while NULL oids may repeat.
        String definition = "CREATE TABLE conference_callers(";
        definition += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        definition += "created_at TEXT,";
        definition += "updated_at TEXT,";
        definition += "oid TEXT UNIQUE,";
        definition += "call_id INTEGER,";
        definition += "user_id INTEGER,";
        definition += "client_id INTEGER,";
        definition += "joined_at TEXT,";
        definition += "left_at TEXT,";
        definition += "status TEXT,";
        definition += "caller_event_type TEXT,";
        definition += "FOREIGN KEY (call_id) REFERENCES conference_calls(_id),";
        definition += "FOREIGN KEY (user_id) REFERENCES conference_users(_id),";
        definition += "FOREIGN KEY (client_id) REFERENCES clients(_id)";
        definition += ");";
        return definition;
    }
    @Override
    public Map<String, String> getIndexDefinitions() {
        Map<String, String> definitions = new HashMap<String, String>();
        // Unlike the call indexes, these have no WHERE clause and cover every row. Through the
        // leftmost-prefix rule, (call_id,user_id) serves lookups by call_id alone or by both
        // columns, but not by user_id alone. The separate user_id index covers that case.
        definitions.put("at_orm_conference_callers_call_id_user_id_idx", "CREATE INDEX IF NOT EXISTS at_orm_conference_callers_call_id_user_id_idx ON conference_callers(call_id,user_id)");
        definitions.put("at_orm_conference_callers_client_id_status_idx", "CREATE INDEX IF NOT EXISTS at_orm_conference_callers_client_id_status_idx ON conference_callers(client_id,status)");
        definitions.put("at_orm_conference_callers_user_id_status_idx", "CREATE INDEX IF NOT EXISTS at_orm_conference_callers_user_id_status_idx ON conference_callers(user_id,status)");
        return definitions;
    }
    @Override
    public ApiConferenceCaller toParent(ConferenceCallerModel from) {
        // A null input gives null. Otherwise eleven properties are copied, ref through status.
        // callerEventType, held only on the model, is not passed to the API type.
        ApiConferenceCaller to = null;
        if (from != null) {
            to = new ApiConferenceCaller();
            to.setRef(from.getRef());
            to.setCreatedAt(from.getCreatedAt());
            to.setUpdatedAt(from.getUpdatedAt());
            to.setId(from.getId());
            to.setDestroy(from.getDestroy());
            to.setCall(from.getCall());
            to.setUser(from.getUser());
            to.setClient(from.getClient());
            to.setJoinedAt(from.getJoinedAt());
            to.setLeftAt(from.getLeftAt());
            to.setStatus(from.getStatus());
        }
        return to;
    }
    @Override
    public ConferenceCallerModel fromParent(ApiConferenceCaller from) {
        // This reverses the same eleven setters. callerEventType on the returned model stays null.
        ConferenceCallerModel to = null;
        if (from != null) {
            to = new ConferenceCallerModel();
            to.setRef(from.getRef());
            to.setCreatedAt(from.getCreatedAt());
            to.setUpdatedAt(from.getUpdatedAt());
            to.setId(from.getId());
            to.setDestroy(from.getDestroy());
            to.setCall(from.getCall());
            to.setUser(from.getUser());
            to.setClient(from.getClient());
            to.setJoinedAt(from.getJoinedAt());
            to.setLeftAt(from.getLeftAt());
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
        // This must match the table name in getTableDefinition and ConferenceCallerModel.getTable.
        return "conference_callers";
    }
}
