/*
 * Tells the ORM layer it extends how the local conversations table is laid out, and translates
 * between the stored ConversationModel and the plain ApiConversation. The schema, six index
 * statements, the LINK and FULL projections and the default values draw on one set of twenty-one
 * columns, many of them local-only counters and pointers to contacts, users, messages and
 * conference calls. Several indexes are partial, so they hold only rows that meet a condition and
 * serve only queries that imply it.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ConversationAccess;
import co.eldenor.client.api.ApiConversation;

import java.util.HashMap;
import java.util.Map;

public class ConversationModel$$OrmAccessor extends ConversationAccess
{
	/**
	 * Hands the context to ConversationAccess; this class declares no fields.
	 */
	public ConversationModel$$OrmAccessor( Context ctx)
	{
		super(ctx);
	}	

	@Override	
	public String getName()
	{
		// Must equal the table literal in the CREATE TABLE and CREATE INDEX strings below.
		return "conversations";
	}
	
  	@Override
  	public String getDefaultSortOrder()
  	{
    	// Ascending AUTOINCREMENT ids give rows in the order they were first inserted.
    	return "_id ASC";
  	}
  
	@Override
    public String getTableDefinition()
    {
        String sql = "";
        // No IF NOT EXISTS here, so running this on a database that already has the table makes
        // SQLite raise an error.
        sql = sql + "CREATE TABLE " + "conversations" + "(";
        sql = sql + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql = sql + "created_at" + " TEXT,";
        sql = sql + "updated_at" + " TEXT,";
        // UNIQUE keeps one row per server id; rows with a null oid are not limited by it.
        sql = sql + "oid" + " TEXT UNIQUE,";
        sql = sql + ConversationModel.ConversationFields.SUBJECT + " TEXT,";
        sql = sql + ConversationModel.ConversationFields.OWNER_CONTACT_ID + " INTEGER,";
        sql = sql + ConversationModel.ConversationFields.OWNER_USER_ID + " INTEGER,";
        // From member_names on, the columns back ConversationModel's own fields marked localOnly,
        // not properties of ApiConversation.
        sql = sql + ConversationModel.ConversationFields.MEMBER_NAMES + " TEXT,";
        // Counters default to 0 so a new row reads as empty; dates such as last_message_at are
        // kept as TEXT.
        sql = sql + ConversationModel.ConversationFields.MEMBER_COUNT + " INTEGER DEFAULT 0,";
        sql = sql + ConversationModel.ConversationFields.UNREAD_COUNT + " INTEGER DEFAULT 0,";
        sql = sql + ConversationModel.ConversationFields.AVATAR_USER_ID + " INTEGER,";
        sql = sql + ConversationModel.ConversationFields.LAST_MESSAGE_ID + " INTEGER,";
        sql = sql + ConversationModel.ConversationFields.LAST_MESSAGE_AT + " TEXT,";
        sql = sql + ConversationModel.ConversationFields.LATEST_VALID_UNTIL + " TEXT,";
        sql = sql + ConversationModel.ConversationFields.STARRED + " INTEGER DEFAULT 0,";
        sql = sql + ConversationModel.ConversationFields.LABEL_COUNT + " INTEGER DEFAULT 0,";
        // -1 is the no-draft marker, and the partial draft index below leaves those rows out.
        sql = sql + ConversationModel.ConversationFields.DRAFT_MESSAGE_ID + " INTEGER DEFAULT -1,";
        sql = sql + ConversationModel.ConversationFields.CALLOUT_COUNT + " INTEGER DEFAULT 0,";
        sql = sql + ConversationModel.ConversationFields.CALL_STATUS + " INTEGER DEFAULT 0,";
        sql = sql + ConversationModel.ConversationFields.LAST_CALL_ID + " INTEGER,";
        sql = sql + ConversationModel.ConversationFields.LAST_CALL_AT + " TEXT,";
        // The FOREIGN KEY clauses use literal column names, so renaming a ConversationFields
        // constant also means editing these strings.
        sql = sql + "FOREIGN KEY (owner_contact_id) REFERENCES contacts(_id),";
        sql = sql + "FOREIGN KEY (owner_user_id) REFERENCES users(_id),";
        sql = sql + "FOREIGN KEY (avatar_user_id) REFERENCES users(_id),";
        sql = sql + "FOREIGN KEY (last_message_id) REFERENCES messages(_id),";
        sql = sql + "FOREIGN KEY (last_call_id) REFERENCES conference_calls(_id)" + ");";
        return sql;
    }
		
	@Override
    public Map<String, String> getIndexDefinitions()
    {
        Map<String, String> indexes = new HashMap<String, String>();
        
        indexes.put( "at_orm_conversations_last_message_id_idx" , "CREATE INDEX IF NOT EXISTS " + "at_orm_conversations_last_message_id_idx" + " ON " + "conversations" + "(" + ConversationModel.ConversationFields.LAST_MESSAGE_ID + ")");
        indexes.put( "at_orm_conversations_last_message_at_idx" , "CREATE INDEX IF NOT EXISTS " + "at_orm_conversations_last_message_at_idx" + " ON " + "conversations" + "(" + ConversationModel.ConversationFields.LAST_MESSAGE_AT + " DESC" + ")");
        // Partial index: only rows with starred = 1 are stored, so a row at the default 0 is left
        // out, and SQLite can use it only for queries whose WHERE clause implies starred = 1.
        indexes.put( "at_orm_conversations_starred_idx" , "CREATE INDEX IF NOT EXISTS " + "at_orm_conversations_starred_idx" + " ON " + "conversations" + "(" + ConversationModel.ConversationFields.STARRED + " DESC" + ")" + " WHERE " + ConversationModel.ConversationFields.STARRED + " = 1");
        // Sorts starred then last message date, both descending, so starred = 1 rows precede 0 and
        // within each group the latest message comes first; unlike the index above it covers every
        // row.
        indexes.put( "at_orm_conversations_starred_last_message_at_idx" , "CREATE INDEX IF NOT EXISTS " + "at_orm_conversations_starred_last_message_at_idx" + " ON " + "conversations" + "(" + ConversationModel.ConversationFields.STARRED + " DESC" + "," + ConversationModel.ConversationFields.LAST_MESSAGE_AT + " DESC" + ")");
        // Only rows with unread_count above 0 enter this index: a row with unread_count 3 is
        // indexed and one at the default 0 is not, so a query must include unread_count > 0 or a
        // stronger condition for SQLite to pick it.
        indexes.put( "at_orm_conversations_unread_count_member_count_callout_count_idx" , "CREATE INDEX IF NOT EXISTS " + "at_orm_conversations_unread_count_member_count_callout_count_idx" + " ON " + "conversations" + "(" + ConversationModel.ConversationFields.UNREAD_COUNT + "," + ConversationModel.ConversationFields.MEMBER_COUNT + "," + ConversationModel.ConversationFields.CALLOUT_COUNT + ")" + " WHERE " + ConversationModel.ConversationFields.UNREAD_COUNT + " > 0");
        // The condition NOT draft_message_id = -1 excludes a row at the default -1 and includes a
        // row with draft id 42; a null draft_message_id makes the condition null, so that row is
        // excluded too.
        indexes.put( "at_orm_conversations_draft_message_id_idx" , "CREATE INDEX IF NOT EXISTS " + "at_orm_conversations_draft_message_id_idx" + " ON " + "conversations" + "(" + ConversationModel.ConversationFields.DRAFT_MESSAGE_ID + " DESC" + ")" + " WHERE " + "NOT " + ConversationModel.ConversationFields.DRAFT_MESSAGE_ID + " = -1");
                
        return indexes;
    }

	@Override
  	public Map<ProjectionKind, String[]> initProjections()
  	{
    	Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
    
	    // LINK carries only the four id and timestamp columns, enough to identify a row without
	    // reading its data.
	    projections.put(ProjectionKind.LINK, new String[] {
            "_id", // local id
            "created_at", // created_at
            "updated_at", // updated_at
            "oid", // id from the relay
	    });
    
	    // FULL lists all twenty-one columns in the same order as the table definition.
	    projections.put(ProjectionKind.FULL, new String[] {
            "_id", // local id
            "created_at", // created_at
            "updated_at", // updated_at
            "oid", // id from the relay
            "subject", // subject
            "owner_contact_id", // id of Owner Contact (lookup in "contacts" table)
            "owner_user_id", // id of Owner non-Contact User (lookup in "users" table)
            "member_names",
            "member_count",
            "unread_count",
            "avatar_user_id", // user id that should be used to get the Conversation's Avatar (lookup in "users" table)
            "last_message_id", //The local id of the last message.
            "last_message_at", //The date of the last message.
            "latest_valid_until",
            "starred",
            "label_count",
            "draft_message_id",
            "callout_count",
            "call_status",
            "last_call_id",
            "last_call_at",

        });

    	return projections;
  	}

  	@Override
  	public Map<String, Object> initDefaults()
  	{
	    Map<String, Object> defaults = new HashMap<String,Object>();
        // Values mirror the schema's DEFAULT clauses as strings, draft_message_id being the one -1
        // among zeros; columns without a DEFAULT, such as subject, get no entry.
        defaults.put("member_count", "0");
        defaults.put("unread_count", "0");
        defaults.put("starred", "0");
        defaults.put("label_count", "0");
        defaults.put("draft_message_id", "-1");
        defaults.put("callout_count", "0");
        defaults.put("call_status", "0");
	    return defaults;
  	}

    @Override
    public ApiConversation toParent(ConversationModel object)
    {
        // A null model gives null. Only ApiConversation properties are copied, so local-only
        // values such as starred, unreadCount and draftMessageId do not reach the API object.
        if( object != null) {
            ApiConversation parent = new ApiConversation();
            parent.setRef(object.getRef());
            parent.setCreatedAt(object.getCreatedAt());
            parent.setUpdatedAt(object.getUpdatedAt());
            parent.setId(object.getId());
            parent.setDestroy(object.getDestroy());
            parent.setSubject(object.getSubject());
            // The table has no owner column and ConversationFields marks owner with saveLocal =
            // false, yet it is copied here, so it survives this conversion but has nowhere to be
            // stored.
            parent.setOwner(object.getOwner());
            parent.setOwnerContact(object.getOwnerContact());
            parent.setOwnerUser(object.getOwnerUser());
            // members and groups are the properties the Entity annotation on ConversationFields
            // lists as nested; each is handed straight to the setter.
            parent.setMembers(object.getMembers());
            parent.setGroups(object.getGroups());
            return parent;
        }
        return null;
    }

    @Override
    public ConversationModel fromParent(ApiConversation parent)
    {
        // A null API object gives null. The new model's local-only fields, such as unreadCount,
        // draftMessageId and lastCallAt, are not set here and stay null until assigned separately.
        if( parent != null){
            ConversationModel object = new ConversationModel();
            object.setRef(parent.getRef());
            object.setCreatedAt(parent.getCreatedAt());
            object.setUpdatedAt(parent.getUpdatedAt());
            object.setId(parent.getId());
            object.setDestroy(parent.getDestroy());
            object.setSubject(parent.getSubject());
            object.setOwner(parent.getOwner());
            object.setOwnerContact(parent.getOwnerContact());
            object.setOwnerUser(parent.getOwnerUser());
            object.setMembers(parent.getMembers());
            object.setGroups(parent.getGroups());
            return object;
        }
        return null;
    }
}
