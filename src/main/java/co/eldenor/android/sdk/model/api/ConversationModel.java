package co.eldenor.android.sdk.model.api;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Index;
import co.eldenor.android.orm.annotation.Indexes;
import co.eldenor.android.sdk.dao.api.ConversationAccess;
import co.eldenor.android.sdk.model.interfaces.LocallyStored;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;
import co.eldenor.android.sdk.util.ApiEntityUtils;
import co.eldenor.client.api.ApiConversation;

import java.util.Date;

/**
 * Encapsulates the "conversations" SQLite Database table, handling all fields of any Conversation this EldeNor Account knows.
 * This includes the fields of ApiConversation, as well as all the local-only item
 * fields that are internal to the EldeNor App.
 */
public class ConversationModel extends ApiConversation implements LocallyStored {
    /**
     * Everything from here down is local-only state kept for the conversation list and is not part
     * of ApiConversation.
     */
    private Long avatarUserId;
    private Long lastMessageId;
    private Date lastMessageAt;
    private Date latestValidUntil;
    private Integer starred;
    private Integer labelCount;
    private String memberNames;
    private Long memberCount;
    private Long unreadCount;
    private Long draftMessageId;
    private Integer calloutCount;
    private Integer callStatus;
    private Long lastCallId;
    private Date lastCallAt;

    public String getMemberNames() {
        return memberNames;
    }

    public void setMemberNames(String memberNames) {
        this.memberNames = memberNames;
    }

    public Long getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Long memberCount) {
        this.memberCount = memberCount;
    }

    public Long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Long unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Long getAvatarUserId() {
        return avatarUserId;
    }

    public void setAvatarUserId(Long avatarUserId) {
        this.avatarUserId = avatarUserId;
    }

    public Long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(Long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public Date getLastMessageAt() {
        return lastMessageAt;
    }

    public void setLastMessageAt(Date lastMessageAt) {
        this.lastMessageAt = lastMessageAt;
    }

    public Date getLatestValidUntil() {
        return latestValidUntil;
    }

    public void setLatestValidUntil(Date latestValidUntil) {
        this.latestValidUntil = latestValidUntil;
    }

    /**
     * Unlike the other local fields, attachmentCount has no column in ConversationFields, so it is
     * never written to or read from the "conversations" table.
     */
    private Long attachmentCount;

    public Long getAttachmentCount()
    {
        return attachmentCount;
    }

    public void setAttachmentCount(Long attachmentCount)
    {
        this.attachmentCount = attachmentCount;
    }

    public Integer getStarred()
    {
        return starred;
    }

    public void setStarred(Integer starred)
    {
        this.starred = starred;
    }

    public Integer getLabelCount() {
        return labelCount;
    }

    public void setLabelCount(Integer labelCount) {
        this.labelCount = labelCount;
    }

    public Long getDraftMessageId() {
        return draftMessageId;
    }

    public void setDraftMessageId(Long draftMessageId) {
        this.draftMessageId = draftMessageId;
    }

    public Integer getCalloutCount() {
        return calloutCount;
    }

    public void setCalloutCount(Integer calloutCount) {
        this.calloutCount = calloutCount;
    }

    public Integer getCallStatus()
    {
        return callStatus;
    }

    public void setCallStatus(Integer callStatus)
    {
        this.callStatus = callStatus;
    }

    public Long getLastCallId()
    {
        return lastCallId;
    }

    public void setLastCallId(Long lastCallId)
    {
        this.lastCallId = lastCallId;
    }

    public Date getLastCallAt()
    {
        return lastCallAt;
    }

    public void setLastCallAt(Date lastCallAt)
    {
        this.lastCallAt = lastCallAt;
    }

    /**
     * Resolves the local row id through the shared helper, keyed by the same table name getTable
     * reports.
     */
    @Override
    public Long getLocalId()
    {
        return ApiEntityUtils.getLocalId(this, "conversations");
    }

    @Override
    public String getTable() {
        return "conversations";
    }

    /**
     * Column-Name and Default Value constants for the "conversations" table within the local SQLite Database
     */
    @Entity(value = "conversations",
            parentClass = ApiConversation.class,
            nested = { "members", "groups" },
            daoParent = ConversationAccess.class
             )
    @Indexes({
                    // The indexes below back the conversation list: lookup by last message,
                    // recency order, starred first, unread totals and existing drafts.
                    @Index(columns = ConversationFields.LAST_MESSAGE_ID),
                    @Index(columns = ConversationFields.LAST_MESSAGE_AT + " DESC"),
                    @Index(columns = ConversationFields.STARRED + " DESC",
                           where = ConversationFields.STARRED + " = 1"),
                    @Index(columns = {ConversationFields.STARRED + " DESC", ConversationFields.LAST_MESSAGE_AT + " DESC"}),
                    @Index(columns = {ConversationFields.UNREAD_COUNT, ConversationFields.MEMBER_COUNT, ConversationFields.CALLOUT_COUNT},
                           where = ConversationFields.UNREAD_COUNT + " > 0"),
                    @Index(columns = ConversationFields.DRAFT_MESSAGE_ID + " DESC",
                           where = "NOT " + ConversationFields.DRAFT_MESSAGE_ID + " = -1")})
    public interface ConversationFields extends ServerEntityColumns
    {
        /** Subject or Title of this Conversation */
        @Field(value = "subject")
        String SUBJECT = "subject";
        
        /** This Conversation's Owner Contact reference ID in the "contacts" table */
        @Field(value = "ownerContact", foreignKey = "contacts")
        String OWNER_CONTACT_ID = "owner_contact_id";
        
        /** This Conversation's Owner non-Contact's reference ID in the "users" table */
        @Field(value = "ownerUser", foreignKey = "users")
        String OWNER_USER_ID = "owner_user_id";

        /** This Conversation's Members as a string list of their formatted name fields */
        @Field(value = "memberNames", localOnly = true)
        String MEMBER_NAMES = "member_names";

        /** This Conversations' Group Members count as a long field **/
        @Field(value = "memberCount", columnDefault = "0", localOnly = true)
        String MEMBER_COUNT = "member_count";

        /** This Conversation's unread message count field. */
        @Field(value = "unreadCount", columnDefault = "0", localOnly = true)
        String UNREAD_COUNT = "unread_count";
        
        /** Reference ID in the "users" table of the User whose avatar represents this Conversation */
        @Field(value = "avatarUserId", foreignKey = "users", localOnly = true)
        String AVATAR_USER_ID = "avatar_user_id";
        
        /** This Conversations' last message id field.  Is the last message in the Conversation. */
        @Field(value = "lastMessageId", localOnly = true, foreignKey = "messages")
        String LAST_MESSAGE_ID = "last_message_id";

        /** This Conversations' last message at field. **/
        @Field(value = "lastMessageAt", localOnly = true)
        String LAST_MESSAGE_AT = "last_message_at";

        /** This Conversations' Latest Valid Until field. **/
        @Field(value = "latestValidUntil", localOnly = true)
        String LATEST_VALID_UNTIL = "latest_valid_until";

        /** This Conversation is starred. 0/1 field. **/
        @Field(value = "starred", columnDefault = "0", localOnly = true)
        String STARRED = "starred";

        /** This Conversation label count. **/
        @Field(value = "labelCount", columnDefault = "0", localOnly = true)
        String LABEL_COUNT = "label_count";

        /** This Conversation's Draft Message Id. -1 means no draft message exists.**/
        @Field(value = "draftMessageId", columnDefault = "-1", localOnly = true)
        String DRAFT_MESSAGE_ID = "draft_message_id";

        /** This Conversation has callout count available. **/
        @Field(value = "calloutCount", columnDefault = "0", localOnly = true)
        String CALLOUT_COUNT = "callout_count";

        /** This Conversation call status. **/
        @Field(value = "callStatus", columnDefault = "0", localOnly = true)
        String CALL_STATUS = "call_status";

        /** This Conversations' last call id field. **/
        @Field(value = "lastCallId", localOnly = true, foreignKey = "conference_calls")
        String LAST_CALL_ID = "last_call_id";

        /** This Conversations' last call at field. **/
        @Field(value = "lastCallAt", localOnly = true)
        String LAST_CALL_AT = "last_call_at";

        /** Owner is not stored in the local database. **/
        @Field(value = "owner", saveLocal = false)
        String OWNER = "owner";
    }
        
}
