/*
 * Mirrors the columns of active_conversations_view as 34 boxed fields, each with a getter that
 * returns the stored value and a setter that replaces it. A nested constants interface ties each
 * Java field name to its column name. The @Entity on that interface names the view, links
 * ActiveConversationViewAccess as the access class and gives the same sort clause that
 * ActiveConversationView$$OrmAccessor returns. No field is checked or derived, so every value is
 * exactly what a setter last stored, or null if none was.
 */
package co.eldenor.android.sdk.model.view;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.view.ActiveConversationViewAccess;
import co.eldenor.android.sdk.model.interfaces.ServerEntityColumns;

import java.util.Date;

/**
 * ActiveConversationView is the read-only interface for the list of active conversations
 * for the authenticated user.
 * <p/>
 * Conversations are sorted with starred ones first, followed by descending last content activity.
 */
public class ActiveConversationView extends BaseViewModel {
    /**
     * Pins the Java serialization version at 1. Otherwise serialization computes one from the
     * class structure, and that value would shift whenever a field is added or removed.
     */
    private static final long serialVersionUID = 1L;

    private String subject;

    /**
     * All fields use wrapper types rather than primitives, so a column with no value can be held
     * as null. Unboxing such a result, as in long n = getMemberCount() while unset, throws
     * NullPointerException.
     */
    private Long ownerUserId;
    private Long ownerContactId;
    /**
     * memberNames is one String, not a list, and memberCount is held apart from it, so nothing
     * here keeps the two in step.
     */
    private String memberNames;
    private Long memberCount;

    private Long unreadCount;
    /**
     * Date fields are stored by reference: the getter returns the same Date instance the setter
     * was given. Mutating that Date after setting or after reading it therefore changes this
     * object's value too.
     */
    private Date latestValidUntil;

    private Long avatarUserId;
    private String avatarStatus;
    private String avatarDisplayName;

    /**
     * The nine last_message_ fields sit at positions 15 to 23 of the FULL projection, from
     * last_message_id through last_message_attachment_count.
     */
    private Long lastMessageId;
    private Date lastMessageAt;
    private Date lastMessageValidUntil;
    /**
     * lastMessageExpired is stored on its own, and nothing in this class compares
     * lastMessageValidUntil with the current time to set it.
     */
    private Boolean lastMessageExpired;
    private String lastMessageFrom;
    private Boolean lastMessageEncrypted;
    private Boolean lastMessageDecrypting;
    private String lastMessagePlainContent;
    private Long lastMessageAttachmentCount;

    /**
     * The Boolean flags below can be TRUE, FALSE or null, so if (getMuted()) throws
     * NullPointerException when unset. Boolean.TRUE.equals(getMuted()) treats null as false.
     */
    private Long selfMemberId;
    private Boolean muted;
    private Boolean hidden;
    private Boolean removed;
    private Boolean moderator;
    private String selfMemberUserOid;

    /**
     * starred is an Integer, not a Boolean, and the sort clause orders it descending, so a larger
     * value ranks ahead of a smaller one. With values 1 and 0, rows holding 1 come first.
     */
    private Integer starred;
    private Integer labelCount;
    private Long draftMessageId;

    /**
     * These three Integers have no range check here, so whatever a setter receives, negatives and
     * null included, is kept as is.
     */
    private Integer calloutCount;
    private Integer priority;
    private Integer callStatus;

    /**
     * lastCallId and lastCallAt are separate from the last_message_ group and sit at FULL
     * positions 36 and 37.
     */
    private Long lastCallId;
    private Date lastCallAt;

    /**
     * lastContentAt is the second sort key and only orders rows that tie on starred.
     */
    private Date lastContentAt;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Long getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(Long ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public Long getOwnerContactId() {
        return ownerContactId;
    }

    public void setOwnerContactId(Long ownerContactId) {
        this.ownerContactId = ownerContactId;
    }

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

    public Date getLatestValidUntil() {
        return latestValidUntil;
    }

    public void setLatestValidUntil(Date latestValidUntil) {
        this.latestValidUntil = latestValidUntil;
    }

    public Long getAvatarUserId() {
        return avatarUserId;
    }

    public void setAvatarUserId(Long avatarUserId) {
        this.avatarUserId = avatarUserId;
    }

    public String getAvatarStatus() {
        return avatarStatus;
    }

    public void setAvatarStatus(String avatarStatus) {
        this.avatarStatus = avatarStatus;
    }

    public String getAvatarDisplayName() {
        return avatarDisplayName;
    }

    public void setAvatarDisplayName(String avatarDisplayName) {
        this.avatarDisplayName = avatarDisplayName;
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

    public Date getLastMessageValidUntil() {
        return lastMessageValidUntil;
    }

    public void setLastMessageValidUntil(Date lastMessageValidUntil) {
        this.lastMessageValidUntil = lastMessageValidUntil;
    }

    public Boolean getLastMessageExpired() {
        return lastMessageExpired;
    }

    public void setLastMessageExpired(Boolean lastMessageExpired) {
        this.lastMessageExpired = lastMessageExpired;
    }

    public String getLastMessageFrom() {
        return lastMessageFrom;
    }

    public void setLastMessageFrom(String lastMessageFrom) {
        this.lastMessageFrom = lastMessageFrom;
    }

    public Boolean getLastMessageEncrypted() {
        return lastMessageEncrypted;
    }

    public void setLastMessageEncrypted(Boolean lastMessageEncrypted) {
        this.lastMessageEncrypted = lastMessageEncrypted;
    }

    public Boolean getLastMessageDecrypting() {
        return lastMessageDecrypting;
    }

    public void setLastMessageDecrypting(Boolean lastMessageDecrypting) {
        this.lastMessageDecrypting = lastMessageDecrypting;
    }

    public String getLastMessagePlainContent() {
        return lastMessagePlainContent;
    }

    public void setLastMessagePlainContent(String lastMessagePlainContent) {
        this.lastMessagePlainContent = lastMessagePlainContent;
    }

    public Long getLastMessageAttachmentCount() {
        return lastMessageAttachmentCount;
    }

    public void setLastMessageAttachmentCount(Long lastMessageAttachmentCount) {
        this.lastMessageAttachmentCount = lastMessageAttachmentCount;
    }

    public Long getSelfMemberId() {
        return selfMemberId;
    }

    public void setSelfMemberId(Long selfMemberId) {
        this.selfMemberId = selfMemberId;
    }

    public Boolean getMuted() {
        return muted;
    }

    public void setMuted(Boolean muted) {
        this.muted = muted;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getRemoved() {
        return removed;
    }

    public void setRemoved(Boolean removed) {
        this.removed = removed;
    }

    public Boolean getModerator() {
        return moderator;
    }

    public void setModerator(Boolean moderator) {
        this.moderator = moderator;
    }

    public String getSelfMemberUserOid() {
        return selfMemberUserOid;
    }

    public void setSelfMemberUserOid(String selfMemberUserOid) {
        this.selfMemberUserOid = selfMemberUserOid;
    }

    public Integer getStarred() {
        return starred;
    }

    public void setStarred(Integer starred) {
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

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(Integer callStatus) {
        this.callStatus = callStatus;
    }

    public Long getLastCallId() {
        return lastCallId;
    }

    public void setLastCallId(Long lastCallId) {
        this.lastCallId = lastCallId;
    }

    public Date getLastCallAt() {
        return lastCallAt;
    }

    public void setLastCallAt(Date lastCallAt) {
        this.lastCallAt = lastCallAt;
    }

    public Date getLastContentAt() {
        return lastContentAt;
    }

    public void setLastContentAt(Date lastContentAt) {
        this.lastContentAt = lastContentAt;
    }

    /**
     * The sort attribute repeats the clause returned by
     * ActiveConversationView$$OrmAccessor.getDefaultSortOrder. In SQLite a NULL sorts below every
     * value, so under DESC a row with no last_content_at falls after dated rows that share its
     * starred value.
     */
    @Entity(value = "active_conversations_view",
            daoParent = ActiveConversationViewAccess.class,
            scope = Scope.VIEW,
            sort = "starred DESC, last_content_at DESC"
    )
    public interface ActiveConversationViewFields extends ServerEntityColumns {
        @Field("subject")
        String SUBJECT = "subject";

        @Field("ownerUserId")
        String OWNER_USER_ID = "owner_user_id";

        @Field("ownerContactId")
        String OWNER_CONTACT_ID = "owner_contact_id";

        @Field("memberNames")
        String MEMBER_NAMES = "member_names";

        @Field("memberCount")
        String MEMBER_COUNT = "member_count";

        @Field("unreadCount")
        String UNREAD_COUNT = "unread_count";

        @Field("latestValidUntil")
        String LATEST_VALID_UNTIL = "latest_valid_until";

        @Field("avatarUserId")
        String AVATAR_USER_ID = "avatar_user_id";

        @Field("avatarStatus")
        String AVATAR_STATUS = "avatar_status";

        @Field("avatarDisplayName")
        String AVATAR_DISPLAY_NAME = "avatar_display_name";

        @Field("lastMessageId")
        String LAST_MESSAGE_ID = "last_message_id";

        @Field("lastMessageAt")
        String LAST_MESSAGE_AT = "last_message_at";

        @Field("lastMessageValidUntil")
        String LAST_MESSAGE_VALID_UNTIL = "last_message_valid_until";

        @Field("lastMessageExpired")
        String LAST_MESSAGE_EXPIRED = "last_message_expired";

        @Field("lastMessageFrom")
        String LAST_MESSAGE_FROM = "last_message_from";

        @Field("lastMessageEncrypted")
        String LAST_MESSAGE_ENCRYPTED = "last_message_encrypted";

        @Field("lastMessageDecrypting")
        String LAST_MESSAGE_DECRYPTING = "last_message_decrypting";

        @Field("lastMessagePlainContent")
        String LAST_MESSAGE_PLAIN_CONTENT = "last_message_plain_content";

        @Field("lastMessageAttachmentCount")
        String LAST_MESSAGE_ATTACHMENT_COUNT = "last_message_attachment_count";

        @Field("selfMemberId")
        String SELF_MEMBER_ID = "self_member_id";

        @Field("muted")
        String MUTED = "muted";

        @Field("hidden")
        String HIDDEN = "hidden";

        @Field("removed")
        String REMOVED = "removed";

        @Field("moderator")
        String MODERATOR = "moderator";

        @Field("selfMemberUserOid")
        String SELF_MEMBER_USER_OID = "self_member_user_oid";

        /**
         * STARRED and LAST_CONTENT_AT are the two columns named in the sort clause, so renaming
         * either column means editing that clause in both places too.
         */
        @Field("starred")
        String STARRED = "starred";

        @Field("labelCount")
        String LABEL_COUNT = "label_count";

        @Field("draftMessageId")
        String DRAFT_MESSAGE_ID = "draft_message_id";

        @Field("calloutCount")
        String CALLOUT_COUNT = "callout_count";

        @Field("priority")
        String PRIORITY = "priority";

        @Field("callStatus")
        String CALL_STATUS = "call_status";

        @Field("lastCallId")
        String LAST_CALL_ID = "last_call_id";

        @Field("lastCallAt")
        String LAST_CALL_AT = "last_call_at";

        /**
         * LAST_CONTENT_AT is the last constant and matches the last entry of the FULL array, which
         * keeps both lists in the same order.
         */
        @Field("lastContentAt")
        String LAST_CONTENT_AT = "last_content_at";
    }
}
