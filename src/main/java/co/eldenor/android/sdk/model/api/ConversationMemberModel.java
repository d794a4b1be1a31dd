package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.ConversationMemberAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiConversationMember;

/**
 * Encapsulates the "conversation_members" SQLite Database table, handling all fields of any Member of a Conversation this EldeNor
 * Account of any Contact of that User knows. Also acts as a join table to track live State information about the Membership
 * itself, such as if this member has been removed from or muted within that Conversation.
 */
public class ConversationMemberModel extends ApiConversationMember implements LocallyStored
{

    /**
     * Resolves the local row id through the shared helper, keyed by the same table name this class
     * reports from getTable.
     */
    @Override
    public Long getLocalId()
    {
        return ApiEntityUtils.getLocalId(this, "conversation_members");
    }

    @Override
    public String getTable()
    {
        return "conversation_members";
    }

    /**
     * Column-Name constants for the "conversation_members" table within the local SQLite Database
     */
    @Entity(value = "conversation_members",
            parentClass = ApiConversationMember.class,
            daoParent = ConversationMemberAccess.class
                )
    @Indexes({
                    // Column order matters: this index serves lookups by conversation, then user,
                    // then hidden state, and a query that skips conversation_id cannot use it.
                    @Index(columns = {ConversationMemberFields.CONVERSATION_ID, ConversationMemberFields.USER_ID, ConversationMemberFields.HIDDEN}),
                    @Index(columns = ConversationMemberFields.CONTACT_ID),
                    @Index(columns = {ConversationMemberFields.REMOVED, ConversationMemberFields.HIDDEN})
            })
    public interface ConversationMemberFields extends ServerEntityColumns
    {
        /** Column for storing a foreign key reference id in the "conversations" table (Conversation._id) */
        @Field(value = "conversation", foreignKey = "conversations")
        String CONVERSATION_ID = "conversation_id";

        /** Column for storing a foreign key reference id in the "contacts" table (Contact._id) */
        @Field(value = "contact", foreignKey = "contacts")
        String CONTACT_ID = "contact_id";

        /** Column for storing a foreign key reference id in the "users" table (User._id) */
        @Field(value = "user", foreignKey = "users")
        String USER_ID = "user_id";

        /** Does this ConversationMember have Moderator privileges within that Conversation? */
        @Field(value = "moderator", columnDefault = "-1")
        String MODERATOR = "moderator";

        /** Has this ConversationMember already been Removed from that Conversation? */
        @Field(value = "removed", columnDefault = "-1")
        String REMOVED = "removed";

        /** Has this ConversationMember Muted notifications from this Conversation? */
        @Field(value = "muted", columnDefault = "-1")
        String MUTED = "muted";

        /** Is this ConversationMember Hidden from appearing in the Member List of this Conversation? */
        @Field(value = "hidden", columnDefault = "-1")
        String HIDDEN = "hidden";

    }

}
