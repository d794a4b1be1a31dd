/*
 * Supplies the data-access base class with everything it needs to store message recipients in the
 * message_recipients table: link and full column lists, per-column defaults, the CREATE TABLE and
 * CREATE INDEX statements, and field-by-field conversion between MessageRecipientModel and the
 * ApiMessageRecipient it extends. The column names here match the constants in
 * MessageRecipientModel.MessageRecipientFields. The defaults map repeats the DEFAULT clauses of
 * the table statement. A column that is added, renamed or given a new default therefore has to
 * change in the projections, defaults, table statement and both conversions together.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.MessageRecipientAccess;
import co.eldenor.client.api.ApiMessageRecipient;

import java.util.HashMap;
import java.util.Map;

public class MessageRecipientModel$$OrmAccessor extends MessageRecipientAccess {

    public MessageRecipientModel$$OrmAccessor(Context context) {
        super(context);
    }

    /**
     * LINK holds just the four shared columns (local _id, the two timestamps and the server oid),
     * as in the other accessors here; FULL adds the recipient's own columns in the same order as
     * the table statement.
     */
    @Override
    public Map<ProjectionKind,String[]> initProjections() {
        Map<ProjectionKind,String[]> projectionMap = new HashMap<ProjectionKind,String[]>();
        projectionMap.put(ProjectionKind.LINK, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid"
        });
        projectionMap.put(ProjectionKind.FULL, new String[]{
            "_id",
            "created_at",
            "updated_at",
            "oid",
            "message_id",
            "contact_id",
            "user_id",
            "delivered",
            "delivered_at",
            "read",
            "read_at"
        });
        return projectionMap;
    }
    
    @Override
    public Map<String,Object> initDefaults() {
        Map<String,Object> map = new HashMap<String,Object>();
        
        // Keys are column names and values the string form of each DEFAULT clause in
        // getTableDefinition; only delivered and read have one, both -1.
        map.put("delivered", "-1");
        map.put("read", "-1");
        
        return map;
    }
    
    @Override
    public String getTableDefinition() {
        // Builds the statement by appending one clause per step; every clause but the last ends
        // with a comma, so a clause appended after the final FOREIGN KEY needs a comma added to
        // that line.
        String projection = "CREATE TABLE message_recipients(";
        projection = projection + "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        
        projection = projection + "created_at TEXT,";

        projection = projection + "updated_at TEXT,";

        projection = projection + "oid TEXT UNIQUE,";
        
        projection = projection + "message_id INTEGER,";
        projection = projection + "contact_id INTEGER,";
        projection = projection + "user_id INTEGER,";
        
        projection = projection + "delivered INTEGER DEFAULT -1,";
        projection = projection + "delivered_at TEXT,";
        
        projection = projection + "read INTEGER DEFAULT -1,";
        projection = projection + "read_at TEXT,";
        
        // message_id, contact_id and user_id are INTEGER columns that hold the local _id of rows
        // in messages, contacts and users, not server oids.
        projection = projection + "FOREIGN KEY (message_id) REFERENCES messages(_id),";
        
        projection = projection + "FOREIGN KEY (contact_id) REFERENCES contacts(_id),";
        
        projection = projection + "FOREIGN KEY (user_id) REFERENCES users(_id)";

        
        projection = projection + ");";
        
        return projection;
    }
    
    @Override
    public Map<String,String> getIndexDefinitions() {
        Map<String,String> map = new HashMap<String,String>();
        
        String index;        
        index = "CREATE INDEX IF NOT EXISTS at_orm_message_recipients_message_id_idx ON ";
        index += "message_recipients(message_id)";
        // Each map key is the same as the index name inside its statement.
        map.put("at_orm_message_recipients_message_id_idx", index);
        
        // Partial index: it covers only rows whose read flag still holds the default -1, keyed by
        // read, message and user, so rows already given another read value are not indexed.
        index = "CREATE INDEX IF NOT EXISTS at_orm_message_recipients_read_message_id_user_id_idx ON ";
        index += "message_recipients(read,message_id,user_id) WHERE read = -1";
        map.put("at_orm_message_recipients_read_message_id_user_id_idx", index);
        
        return map;
    }
    
    /**
     * Builds a fresh ApiMessageRecipient and copies all twelve values into it, so the result is
     * the plain API type rather than the model; a null entity gives null.
     */
    @Override
    public ApiMessageRecipient toParent(MessageRecipientModel entity) {
        ApiMessageRecipient parent = null;
        if (entity != null) {
            parent = new ApiMessageRecipient();
            parent.setRef(entity.getRef());
            parent.setCreatedAt(entity.getCreatedAt());
            parent.setUpdatedAt(entity.getUpdatedAt());
            parent.setId(entity.getId());
            parent.setDestroy(entity.getDestroy());
            parent.setMessage(entity.getMessage());
            parent.setContact(entity.getContact());
            parent.setUser(entity.getUser());
            parent.setDelivered(entity.getDelivered());
            parent.setDeliveredAt(entity.getDeliveredAt());
            parent.setRead(entity.getRead());
            parent.setReadAt(entity.getReadAt());
        }
        return parent;
    }
        
    /**
     * Inverse of toParent, with the same rule that a null parent gives null.
     */
    @Override
    public MessageRecipientModel fromParent(ApiMessageRecipient parent) {
        MessageRecipientModel entity = null;
        if (parent != null) {
            entity = new MessageRecipientModel();
            entity.setRef(parent.getRef());
            entity.setCreatedAt(parent.getCreatedAt());
            entity.setUpdatedAt(parent.getUpdatedAt());
            entity.setId(parent.getId());
            entity.setDestroy(parent.getDestroy());
            entity.setMessage(parent.getMessage());
            entity.setContact(parent.getContact());
            entity.setUser(parent.getUser());
            entity.setDelivered(parent.getDelivered());
            entity.setDeliveredAt(parent.getDeliveredAt());
            entity.setRead(parent.getRead());
            entity.setReadAt(parent.getReadAt());
        }
        return entity;
    }
    
    /**
     * Ascending _id, which under AUTOINCREMENT keys is insertion order.
     */
    @Override
    public String getDefaultSortOrder() {
        return "_id ASC";
    }
    
    @Override
    public String getName() {
        return "message_recipients";
    }

}
