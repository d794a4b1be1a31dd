/*
 * Describes the local SQLite table of conversation memberships to the ORM layer it extends, and
 * converts between the stored model and the plain API type. The schema string, the index map, the
 * column projections and the default map all draw on one set of eleven columns, so a column added
 * or renamed in one place must be matched in the others. toParent and fromParent move the same
 * twelve properties in opposite directions, one setter call each.
 */
package co.eldenor.android.sdk.model.api;

import android.content.Context;

import co.eldenor.android.orm.ProjectionKind;
import co.eldenor.android.sdk.dao.api.ConversationMemberAccess;
import co.eldenor.client.api.ApiConversationMember;

import java.util.HashMap;
import java.util.Map;

public class ConversationMemberModel$$OrmAccessor extends ConversationMemberAccess
{
	/**
	 * Only hands the Android context up to ConversationMemberAccess; this class declares no fields
	 * of its own.
	 */
	public ConversationMemberModel$$OrmAccessor( Context ctx)
	{
		super(ctx);
	}	

	@Override	
	public String getName()
	{
		// Must equal the table literal used in the CREATE TABLE and CREATE INDEX strings below.
		return "conversation_members";
	}
	
  	@Override
  	public String getDefaultSortOrder()
  	{
    	// With AUTOINCREMENT, local ids only grow, so ascending _id returns rows in the order they
    	// were first inserted.
    	return "_id ASC";
  	}
  
	@Override
    public String getTableDefinition()
    {
        String sql = "";
        // The statement is built by plain concatenation and has no IF NOT EXISTS, so running it
        // against a database that already holds the table makes SQLite raise an error, unlike the
        // index statements.
        sql = sql + "CREATE TABLE " + "conversation_members" + "(";
        sql = sql + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql = sql + "created_at" + " TEXT,";
        sql = sql + "updated_at" + " TEXT,";
        // oid holds the server-side id; UNIQUE allows one local row per remote membership, so a
        // second insert with the same oid fails unless the insert resolves conflicts, while
        // several rows may still carry a null oid.
        sql = sql + "oid" + " TEXT UNIQUE,";
        sql = sql + ConversationMemberModel.ConversationMemberFields.CONVERSATION_ID + " INTEGER,";
        sql = sql + ConversationMemberModel.ConversationMemberFields.CONTACT_ID + " INTEGER,";
        sql = sql + ConversationMemberModel.ConversationMemberFields.USER_ID + " INTEGER,";
        // The four flags default to -1 rather than 0 or 1, so a row written without them holds a
        // value distinct from an explicit false; initDefaults must repeat the same -1 values.
        sql = sql + ConversationMemberModel.ConversationMemberFields.MODERATOR + " INTEGER DEFAULT -1,";
        sql = sql + ConversationMemberModel.ConversationMemberFields.REMOVED + " INTEGER DEFAULT -1,";
        sql = sql + ConversationMemberModel.ConversationMemberFields.MUTED + " INTEGER DEFAULT -1,";
        sql = sql + ConversationMemberModel.ConversationMemberFields.HIDDEN + " INTEGER DEFAULT -1,";
        // The FOREIGN KEY clauses use literal column names, so renaming a ConversationMemberFields
        // constant also means editing these strings; SQLite enforces them only when foreign key
        // support is on for the connection.
        sql = sql + "FOREIGN KEY (conversation_id) REFERENCES conversations(_id),";
        sql = sql + "FOREIGN KEY (contact_id) REFERENCES contacts(_id),";
        sql = sql + "FOREIGN KEY (user_id) REFERENCES users(_id)" + ");";
        return sql;
    }
		
	@Override
    public Map<String, String> getIndexDefinitions()
    {
        // Keys are the index names, so one statement can be found by name; HashMap gives no fixed
        // iteration order, so the order in which the indexes are walked is not defined.
        Map<String, String> indexes = new HashMap<String, String>();
        
        // The composite index leads with conversation_id, so it serves lookups by conversation
        // alone or by conversation, user and hidden together, but not by user_id alone.
        indexes.put( "at_orm_conversation_members_conversation_id_user_id_hidden_idx" , "CREATE INDEX IF NOT EXISTS " + "at_orm_conversation_members_conversation_id_user_id_hidden_idx" + " ON " + "conversation_members" + "(" + ConversationMemberModel.ConversationMemberFields.CONVERSATION_ID + "," + ConversationMemberModel.ConversationMemberFields.USER_ID + "," + ConversationMemberModel.ConversationMemberFields.HIDDEN + ")");
        indexes.put( "at_orm_conversation_members_contact_id_idx" , "CREATE INDEX IF NOT EXISTS " + "at_orm_conversation_members_contact_id_idx" + " ON " + "conversation_members" + "(" + ConversationMemberModel.ConversationMemberFields.CONTACT_ID + ")");
        indexes.put( "at_orm_conversation_members_removed_hidden_idx" , "CREATE INDEX IF NOT EXISTS " + "at_orm_conversation_members_removed_hidden_idx" + " ON " + "conversation_members" + "(" + ConversationMemberModel.ConversationMemberFields.REMOVED + "," + ConversationMemberModel.ConversationMemberFields.HIDDEN + ")");
                
        return indexes;
    }

	@Override
  	public Map<ProjectionKind, String[]> initProjections()
  	{
    	Map<ProjectionKind, String[]> projections = new HashMap<ProjectionKind, String[]>();
    
	    // LINK carries only the four id and timestamp columns, enough to identify a row without
	    // reading its membership data.
	    projections.put(ProjectionKind.LINK, new String[] {
            "_id", // local id
         	"created_at", // created_at
            "updated_at", // updated_at
            "oid", // id from the relay
	    });
    
	    // FULL lists all eleven columns in the same order as the table definition.
	    projections.put(ProjectionKind.FULL, new String[] {
            "_id", // local id
            "created_at", // created_at
            "updated_at", // updated_at
            "oid", // id from the relay
            "conversation_id", // id of Conversation to which this Conversation Member belongs
            "contact_id", // id of Contact of a contact user who is a relay member of this Conversation 
            "user_id", // id of relay non-contact user who is a relay member of this Conversation 
            "moderator", // true/false value indicating if this member is a moderator
            "removed", // true/false indicating if this membership is removed or processing
            "muted", //true/false indicating if the membership set muted
            "hidden", //true/false indicating if membership set hidden

        });

    	return projections;
  	}

  	@Override
  	public Map<String, Object> initDefaults()
  	{
	    Map<String, Object> defaults = new HashMap<String,Object>();
        // Values are strings equal to the schema's DEFAULT -1 clauses; change both together.
        defaults.put("moderator", "-1");
        defaults.put("removed", "-1");
        defaults.put("muted", "-1");
        defaults.put("hidden", "-1");
	    return defaults;
  	}

    @Override
    public ApiConversationMember toParent(ConversationMemberModel object)
    {
        // A null model yields null rather than an empty ApiConversationMember; a property added to
        // both types needs a line here and in fromParent.
        if( object != null) {
            ApiConversationMember parent = new ApiConversationMember();
            parent.setRef(object.getRef());
            parent.setCreatedAt(object.getCreatedAt());
            parent.setUpdatedAt(object.getUpdatedAt());
            parent.setId(object.getId());
            parent.setDestroy(object.getDestroy());
            parent.setConversation(object.getConversation());
            parent.setContact(object.getContact());
            parent.setUser(object.getUser());
            parent.setModerator(object.getModerator());
            parent.setRemoved(object.getRemoved());
            parent.setMuted(object.getMuted());
            parent.setHidden(object.getHidden());
            return parent;
        }
        return null;
    }

    @Override
    public ConversationMemberModel fromParent(ApiConversationMember parent)
    {
        // Mirror of toParent: null in gives null out, and the same twelve properties are set in
        // reverse.
        if( parent != null){
            ConversationMemberModel object = new ConversationMemberModel();
            object.setRef(parent.getRef());
            object.setCreatedAt(parent.getCreatedAt());
            object.setUpdatedAt(parent.getUpdatedAt());
            object.setId(parent.getId());
            object.setDestroy(parent.getDestroy());
            object.setConversation(parent.getConversation());
            object.setContact(parent.getContact());
            object.setUser(parent.getUser());
            object.setModerator(parent.getModerator());
            object.setRemoved(parent.getRemoved());
            object.setMuted(parent.getMuted());
            object.setHidden(parent.getHidden());
            return object;
        }
        return null;
    }
}
