/*
 * Reads typed values out of the current row of an Android Cursor: conversations, conversation and
 * group members, groups, users, contacts, messages, attachments, devices, organization enrollments
 * and policy statements. Most getters name one column and the views it may come from. They pass
 * both to getColumnIndex, which calls isCursor to test the cursor's notification URI against those
 * view suffixes, then resolves the column and sends the index through validateColumnIndex. A wrong
 * view and a missing column both raise the same FieldNotFoundException, naming the column. Integer
 * flags become booleans by comparing with 1, and timestamp text is parsed with
 * StringUtils.parseDateIso. A few getters fall back to a second column when the first is blank. No
 * getter moves the cursor, so the caller must position it on a row first.
 */
package co.eldenor.android.messenger.utils;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;

import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.util.StringUtils;

import java.util.Date;

/**
 * Final, with a private constructor and only static methods, so it holds no state between calls
 * and each getter depends only on the cursor passed in.
 */
public final class AccessHelper {

    /**
     * Each constant is compared with String.endsWith against the full notification URI text, so it
     * must equal the trailing text of the URI a view publishes. Several getters list more than one
     * constant when the same column exists in each of those views.
     */
    private static final String URI_SELECTED_CONVERSATIONS = "selected_conversations_view";
    private static final String URI_ACTIVE_CONVERSATIONS = "active_conversations_view";
    private static final String URI_CONVERSATIONS = "conversations";
    private static final String URI_MESSAGES = "messages";
    private static final String URI_USERS = "users";
    private static final String URI_CONTACTS = "contacts";
    private static final String URI_MESSAGING_CONTACTS = "messaging_contacts_view";
    private static final String URI_CONVERSATION_MESSAGES = "conversation_messages_view";
    private static final String URI_MESSAGE_ATTACHMENTS = "message_attachments_view";
    private static final String URI_MEDIA_LIBRARY_CONVERSATIONS = "media_library_attachments_view";
    private static final String URI_CLIENT_DETAILS = "client_details_view";
    private static final String URI_DEVICES = "devices";
    private static final String URI_ORG_ENROLLMENTS = "org_enrollments_view";
    private static final String URI_POLICIES = "policy_statements";
    private static final String URI_CONVERSATION_GROUPS = "conversation_groups_view";
    private static final String URI_CONVERSATION_MEMBERS = "conversation_members_view";
    private static final String URI_GROUP_CONVERSATIONS = "group_conversations_view";
    private static final String URI_ACTIVE_GROUPS = "active_groups_view";
    private static final String URI_GROUP_MEMBERS = "group_members_view";

    private AccessHelper() {
    }

    // A cursor without a notification URI is accepted for any view.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isCursor(Cursor c, String ... m) {
        // Cursor.getNotificationUri exists only from API level 19, which the annotation above
        // declares to lint. The null test must come before toString so that a cursor with no URI
        // never reaches the dereference.
        if (null == c.getNotificationUri()) {
            return true;
        }
        // Matching works on the whole URI string, so a URI ending in /active_conversations_view
        // satisfies URI_ACTIVE_CONVERSATIONS. The loop returns on the first suffix that matches,
        // and returns false once all are tried or when no suffixes were passed.
        final String u = c.getNotificationUri().toString();
        for (String n : m) {
            if (u.endsWith(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cursor.getColumnIndex returns -1 for an unknown column, and getColumnIndex below also leaves
     * -1 when the view check fails. Any negative index is turned into a FieldNotFoundException
     * carrying the column name, so callers never hand a negative index to a Cursor read.
     */
    private static void validateColumnIndex(int i, String c) throws FieldNotFoundException {
        if (0 > i) {
            throw new FieldNotFoundException(c);
        }
    }

    /**
     * Starts at -1 so that a cursor from an unlisted view fails exactly like a missing column. For
     * example, asking for last_message_id on a cursor whose URI ends in conversation_members_view
     * skips the lookup, keeps -1 and throws FieldNotFoundException for last_message_id.
     */
    private static int getColumnIndex(Cursor c, String col, String ... s) throws FieldNotFoundException {
        int i = -1;
        if (isCursor(c, s)) {
            i = c.getColumnIndex(col);
        }
        validateColumnIndex(i, col);
        return i;
    }

    /**
     * Unlike the view-specific getters, this skips isCursor and reads _id from any cursor; it
     * throws only when the column is absent. The primitive from getLong is boxed into the returned
     * Long.
     */
    public static Long getLocalId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        int i = c.getColumnIndex(col);
        validateColumnIndex(i, col);
        return c.getLong(i);
    }

    /**
     * Reads the oid text column from any cursor without a view check, in the same way as
     * getLocalId, and throws only when oid is absent.
     */
    public static String getServerId(Cursor c) throws FieldNotFoundException {
        final String col = "oid";
        int i = c.getColumnIndex(col);
        validateColumnIndex(i, col);
        return c.getString(i);
    }

    /**
     * Accepts the plain, active and group conversation views. The other _id getters below differ
     * only in the views they accept, so a cursor's origin decides which of them succeeds.
     */
    public static long getConversationId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        int i = getColumnIndex(c, col, URI_CONVERSATIONS, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getLong(i);
    }

    /**
     * When subject is blank as StringUtils.isBlank judges it, member_names is returned instead.
     * The fallback accepts the same four views as this lookup, so it cannot fail the view check
     * once this one passed, but it still throws if member_names is absent.
     */
    public static String getConversationSubject(Cursor c) throws FieldNotFoundException {
        final String col = "subject";
        final int i = getColumnIndex(c, col, URI_CONVERSATIONS, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS, URI_MEDIA_LIBRARY_CONVERSATIONS);
        final String subj = c.getString(i);
        return StringUtils.isBlank(subj) ? getConversationMemberNames(c) : subj;
    }

    /**
     * Like the other last_message_* getters, this accepts only the active and group conversation
     * views. A cursor on the plain conversations view fails the check and throws even if the
     * column exists.
     */
    public static long getConversationLastMessageId(Cursor c) throws FieldNotFoundException {
        final String col = "last_message_id";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i);
    }

    public static Date getConversationLastMessageAt(Cursor c) throws FieldNotFoundException {
        final String col = "last_message_at";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return StringUtils.parseDateIso(c.getString(i));
    }

    /**
     * Only a stored 1 maps to true; 0, 2 or any other integer reads as false. Every flag getter in
     * this class uses the same test. This one returns a boxed Boolean rather than a primitive.
     */
    public static Boolean getConversationLastMessageExpired(Cursor c) throws FieldNotFoundException {
        final String col = "last_message_expired";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i) == 1;
    }

    public static Date getConversationLastMessageValidUntil(Cursor c) throws FieldNotFoundException {
        final String col = "last_message_valid_until";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return StringUtils.parseDateIso(c.getString(i));
    }

    public static String getConversationLastMessageFrom(Cursor c) throws FieldNotFoundException {
        final String col = "last_message_from";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getString(i);
    }

    public static boolean getConversationLastMessageIsDecrypting(Cursor c) throws FieldNotFoundException {
        final String col = "last_message_decrypting";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i) == 1;
    }

    public static String getConversationLastMessagePlainContent(Cursor c) throws FieldNotFoundException {
        final String col = "last_message_plain_content";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getString(i);
    }

    public static long getConversationLastMessageAttachmentCount(Cursor c) throws FieldNotFoundException {
        final String col = "last_message_attachment_count";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i);
    }

    /**
     * A null column short-circuits to null before parsing, so callers get a null Date when no
     * expiry is stored, and getConversationHasExpiringMessages relies on that.
     */
    public static Date getConversationLatestValidUntil(Cursor c) throws FieldNotFoundException {
        final String col = "latest_valid_until";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        String str = c.getString(i);
        return str == null ? null : StringUtils.parseDateIso(str);
    }

    /**
     * Also serves as the blank-subject fallback of getConversationSubject, which is why both
     * accept the same four views.
     */
    public static String getConversationMemberNames(Cursor c) throws FieldNotFoundException {
        final String col = "member_names";
        final int i = getColumnIndex(c, col, URI_CONVERSATIONS, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS, URI_MEDIA_LIBRARY_CONVERSATIONS);
        return c.getString(i);
    }

    public static long getConversationOwnerUserId(Cursor c) throws FieldNotFoundException {
        final String col = "owner_user_id";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i);
    }

    public static long getConversationOwnerContactId(Cursor c) throws FieldNotFoundException {
        final String col = "owner_contact_id";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i);
    }

    public static long getConversationSelfMemberId(Cursor c) throws FieldNotFoundException {
        final String col = "self_member_id";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i);
    }

    public static long getConversationMemberCount(Cursor c) throws FieldNotFoundException {
        final String col = "member_count";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i);
    }

    public static long getConversationUnreadCount(Cursor c) throws FieldNotFoundException {
        final String col = "unread_count";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i);
    }

    /**
     * Reads the same muted column as getConversationMemberIsMuted. On an active conversations
     * cursor both getters pass the view check and return the same value.
     */
    public static boolean getConversationIsMuted(Cursor c) throws FieldNotFoundException {
        final String col = "muted";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i) == 1;
    }

    public static boolean getConversationIsRemoved(Cursor c) throws FieldNotFoundException {
        final String col = "removed";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i) == 1;
    }

    /**
     * Reads the hidden column, so the getter name and the column name differ. On an active
     * conversations cursor getConversationMemberIsArchived reads this same column.
     */
    public static boolean getConversationIsArchived(Cursor c) throws FieldNotFoundException {
        final String col = "hidden";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i) == 1;
    }

    /**
     * True only if latest_valid_until is present and strictly later than the device clock at the
     * moment of the call. For example, a value one hour ahead gives true, while a value equal to
     * or before now, or a null column, gives false. The view check and any exception come from
     * getConversationLatestValidUntil.
     */
    public static boolean getConversationHasExpiringMessages(Cursor c) throws FieldNotFoundException {
        final Date validUntil = getConversationLatestValidUntil(c);
        return validUntil != null && validUntil.after(new Date());
    }

    public static long getConversationAvatarUserId(Cursor c) throws FieldNotFoundException {
        final String col = "avatar_user_id";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i);
    }

    public static String getConversationAvatarStatus(Cursor c) throws FieldNotFoundException {
        final String col = "avatar_status";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getString(i);
    }

    /**
     * Reads avatar_display_name and returns only what StringUtils.toInitials derives from it,
     * never the full name. For the name itself, query the column directly.
     */
    public static String getConversationAvatarInitials(Cursor c) throws FieldNotFoundException {
        final String col = "avatar_display_name";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        final String name = c.getString(i);
        return StringUtils.toInitials(name);
    }

    /**
     * Accepts only the conversation members view, as do the user, contact, removed and status
     * getters below. Rows from group_members_view must go through the getGroupMember* getters
     * instead.
     */
    public static long getConversationMemberId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MEMBERS);
        return c.getLong(i);
    }

    public static long getConversationMemberUserId(Cursor c) throws FieldNotFoundException {
        final String col = "user_id";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MEMBERS);
        return c.getLong(i);
    }

    public static long getConversationMemberContactId(Cursor c) throws FieldNotFoundException {
        final String col = "contact_id";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MEMBERS);
        return c.getLong(i);
    }

    public static boolean getConversationMemberIsRemoved(Cursor c) throws FieldNotFoundException {
        final String col = "removed";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MEMBERS);
        return c.getInt(i) == 1;
    }

    /**
     * Also accepts the active conversations view, so the same call works on a conversation row and
     * reads that view's moderator column. The muted and hidden getters below follow the same rule.
     */
    public static boolean getConversationMemberIsModerator(Cursor c) throws FieldNotFoundException {
        final String col = "moderator";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MEMBERS, URI_ACTIVE_CONVERSATIONS);
        return c.getInt(i) == 1;
    }

    public static boolean getConversationMemberIsMuted(Cursor c) throws FieldNotFoundException {
        final String col = "muted";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MEMBERS, URI_ACTIVE_CONVERSATIONS);
        return c.getInt(i) == 1;
    }

    public static boolean getConversationMemberIsArchived(Cursor c) throws FieldNotFoundException {
        final String col = "hidden";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MEMBERS, URI_ACTIVE_CONVERSATIONS);
        return c.getInt(i) == 1;
    }

    public static String getConversationMemberStatus(Cursor c) throws FieldNotFoundException {
        final String col = "status";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MEMBERS);
        return c.getString(i);
    }

    /**
     * Accepts the active groups and conversation groups views, as do the created-at, name, creator
     * and member-count getters below.
     */
    public static long getGroupId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        int i = getColumnIndex(c, col, URI_ACTIVE_GROUPS, URI_CONVERSATION_GROUPS);
        return c.getInt(i);
    }

    /**
     * A null created_at yields null without calling the parser, the same pattern used by the other
     * null-checked date getters in this class.
     */
    public static Date getGroupCreatedAt(Cursor c) throws FieldNotFoundException {
        final String col = "created_at";
        final int i = getColumnIndex(c, col, URI_ACTIVE_GROUPS, URI_CONVERSATION_GROUPS);
        String str = c.getString(i);
        return str == null ? null : StringUtils.parseDateIso(str);
    }

    public static String getGroupName(Cursor c) throws FieldNotFoundException {
        final String col = "name";
        final int i = getColumnIndex(c, col, URI_ACTIVE_GROUPS, URI_CONVERSATION_GROUPS);
        return c.getString(i);
    }

    public static String getGroupCreatedByDisplayName(Cursor c) throws FieldNotFoundException {
        final String col = "created_by_display_name";
        final int i = getColumnIndex(c, col, URI_ACTIVE_GROUPS, URI_CONVERSATION_GROUPS);
        return c.getString(i);
    }

    public static long getGroupMemberCount(Cursor c) throws FieldNotFoundException {
        final String col = "member_count";
        final int i = getColumnIndex(c, col, URI_ACTIVE_GROUPS, URI_CONVERSATION_GROUPS);
        return c.getLong(i);
    }

    /**
     * Unlike the group getters above, this one and the two self-member getters below accept only
     * active_groups_view, so a conversation groups cursor throws here.
     */
    public static long getGroupConversationCount(Cursor c) throws FieldNotFoundException {
        final String col = "conversation_count";
        final int i = getColumnIndex(c, col, URI_ACTIVE_GROUPS);
        return c.getLong(i);
    }

    public static long getGroupSelfMemberId(Cursor c) throws FieldNotFoundException {
        final String col = "self_member_id";
        final int i = getColumnIndex(c, col, URI_ACTIVE_GROUPS);
        return c.getInt(i);
    }

    public static boolean getGroupSelfMemberIsAdmin(Cursor c) throws FieldNotFoundException {
        final String col = "self_member_admin";
        final int i = getColumnIndex(c, col, URI_ACTIVE_GROUPS);
        return c.getInt(i) == 1;
    }

    public static long getGroupMemberId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        final int i = getColumnIndex(c, col, URI_GROUP_MEMBERS);
        return c.getLong(i);
    }

    public static long getGroupMemberUserId(Cursor c) throws FieldNotFoundException {
        final String col = "user_id";
        final int i = getColumnIndex(c, col, URI_GROUP_MEMBERS);
        return c.getLong(i);
    }

    public static long getGroupMemberContactId(Cursor c) throws FieldNotFoundException {
        final String col = "contact_id";
        final int i = getColumnIndex(c, col, URI_GROUP_MEMBERS);
        return c.getLong(i);
    }

    public static boolean getGroupMemberIsRemoved(Cursor c) throws FieldNotFoundException {
        final String col = "removed";
        final int i = getColumnIndex(c, col, URI_GROUP_MEMBERS);
        return c.getInt(i) == 1;
    }

    public static boolean getGroupMemberIsAdmin(Cursor c) throws FieldNotFoundException {
        final String col = "admin";
        final int i = getColumnIndex(c, col, URI_GROUP_MEMBERS);
        return c.getInt(i) == 1;
    }

    public static String getGroupMemberStatus(Cursor c) throws FieldNotFoundException {
        final String col = "status";
        final int i = getColumnIndex(c, col, URI_GROUP_MEMBERS);
        return c.getString(i);
    }

    /**
     * Returns display_name, or first and last name joined by one space when display_name is blank.
     * Only the first lookup is view-checked.
     */
    public static String getGroupMemberDisplayName(Cursor c) throws FieldNotFoundException {
        final String col = "display_name";
        int i;
        // Repeats the view check of getColumnIndex inline so j can be reused for last_name. If the
        // cursor is not from group_members_view, j stays -1 and the next line throws for
        // display_name.
        int j = -1;
        if (isCursor(c, URI_GROUP_MEMBERS)) {
            j = c.getColumnIndex(col);
        }
        validateColumnIndex(j, col);
        String name = c.getString(j);
        // The fallback columns are resolved without a view check because the view was already
        // confirmed. For example, a blank display_name with first_name A and last_name B returns A
        // B. A missing first_name or last_name throws for that column.
        if (StringUtils.isBlank(name)) {
            i = c.getColumnIndex("first_name");
            j = c.getColumnIndex("last_name");
            validateColumnIndex(i, "first_name");
            validateColumnIndex(j, "last_name");
            name = c.getString(i) + " " + c.getString(j);
        }
        return name;
    }

    /**
     * Accepts only the users view; contact rows must use getContactId or getContactUserId.
     */
    public static long getUserId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        final int i = getColumnIndex(c, col, URI_USERS);
        return c.getLong(i);
    }

    /**
     * Accepts both the contacts view and messaging_contacts_view, as do the user id and approved
     * getters below.
     */
    public static long getContactId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        final int i = getColumnIndex(c, col, URI_CONTACTS, URI_MESSAGING_CONTACTS);
        return c.getLong(i);
    }

    public static long getContactUserId(Cursor c) throws FieldNotFoundException {
        final String col = "user_id";
        final int i = getColumnIndex(c, col, URI_CONTACTS, URI_MESSAGING_CONTACTS);
        return c.getLong(i);
    }

    public static boolean getContactIsApproved(Cursor c) throws FieldNotFoundException {
        final String col = "approved";
        final int i = getColumnIndex(c, col, URI_CONTACTS, URI_MESSAGING_CONTACTS);
        return c.getInt(i) == 1;
    }

    /**
     * Also accepts the conversation members view, so member rows can supply a display name through
     * this contact getter.
     */
    public static String getContactDisplayName(Cursor c) throws FieldNotFoundException {
        final String col = "display_name";
        final int i = getColumnIndex(c, col, URI_CONTACTS, URI_MESSAGING_CONTACTS, URI_CONVERSATION_MEMBERS);
        return c.getString(i);
    }

    /**
     * Accepts only the contacts view. This getter and getContactIsMessagingContact throw on a
     * messaging_contacts_view cursor.
     */
    public static boolean getContactIsAuditContact(Cursor c) throws FieldNotFoundException {
        final String col = "audit_contact";
        final int i = getColumnIndex(c, col, URI_CONTACTS);
        return c.getInt(i) == 1;
    }

    public static boolean getContactIsMessagingContact(Cursor c) throws FieldNotFoundException {
        final String col = "messaging_contact";
        final int i = getColumnIndex(c, col, URI_CONTACTS);
        return c.getInt(i) == 1;
    }

    /**
     * This getter and the last name, email, login, phone and status getters below accept only
     * messaging_contacts_view. A contacts-view cursor throws here even when it carries the column.
     */
    public static String getContactFirstName(Cursor c) throws FieldNotFoundException {
        final String col = "first_name";
        final int i = getColumnIndex(c, col, URI_MESSAGING_CONTACTS);
        return c.getString(i);
    }

    public static String getContactLastName(Cursor c) throws FieldNotFoundException {
        final String col = "last_name";
        final int i = getColumnIndex(c, col, URI_MESSAGING_CONTACTS);
        return c.getString(i);
    }

    public static String getContactEmail(Cursor c) throws FieldNotFoundException {
        final String col = "email";
        final int i = getColumnIndex(c, col, URI_MESSAGING_CONTACTS);
        return c.getString(i);
    }

    public static String getContactLogin(Cursor c) throws FieldNotFoundException {
        final String col = "login";
        final int i = getColumnIndex(c, col, URI_MESSAGING_CONTACTS);
        return c.getString(i);
    }

    public static String getContactMobilePhone(Cursor c) throws FieldNotFoundException {
        final String col = "mobile_phone";
        final int i = getColumnIndex(c, col, URI_MESSAGING_CONTACTS);
        return c.getString(i);
    }

    public static String getContactStatus(Cursor c) throws FieldNotFoundException {
        final String col = "status";
        final int i = getColumnIndex(c, col, URI_MESSAGING_CONTACTS);
        return c.getString(i);
    }

    /**
     * Accepts both the messages table and the conversation messages view. Every other message
     * getter below accepts only the conversation messages view.
     */
    public static long getMessageId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        final int i = getColumnIndex(c, col, URI_MESSAGES, URI_CONVERSATION_MESSAGES);
        return c.getLong(i);
    }

    /**
     * Reads draft_message_id from a conversation row, so it accepts the active and group
     * conversation views rather than any message view.
     */
    public static long getDraftMessageId(Cursor c) throws FieldNotFoundException {
        final String col = "draft_message_id";
        final int i = getColumnIndex(c, col, URI_ACTIVE_CONVERSATIONS, URI_GROUP_CONVERSATIONS);
        return c.getInt(i);
    }

    /**
     * Null-checked like the other date getters, so a row with no created_at yields null rather
     * than reaching parseDateIso.
     */
    public static Date getMessageCreatedAt(Cursor c) throws FieldNotFoundException {
        final String col = "created_at";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        String str = c.getString(i);
        return str == null ? null : StringUtils.parseDateIso(str);
    }

    public static Date getMessageSentAt(Cursor c) throws FieldNotFoundException {
        final String col = "sent_at";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        String str = c.getString(i);
        return str == null ? null : StringUtils.parseDateIso(str);
    }

    public static boolean getMessageIsSent(Cursor c) throws FieldNotFoundException {
        final String col = "sent";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i) == 1;
    }

    public static boolean getMessageSendFailed(Cursor c) throws FieldNotFoundException {
        final String col = "send_failed";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i) == 1;
    }

    /**
     * A null valid_until returns null, which getMessageIsExpiring treats as not expiring.
     */
    public static Date getMessageValidUntil(Cursor c) throws FieldNotFoundException {
        final String col = "valid_until";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        String str = c.getString(i);
        return str == null ? null : StringUtils.parseDateIso(str);
    }

    public static long getMessageFromUserId(Cursor c) throws FieldNotFoundException {
        final String col = "from_user_id";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getLong(i);
    }

    public static long getMessageFromContactId(Cursor c) throws FieldNotFoundException {
        final String col = "from_contact_id";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getLong(i);
    }

    public static String getMessageFromDisplayName(Cursor c) throws FieldNotFoundException {
        final String col = "from_display_name";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getString(i);
    }

    public static String getMessageContent(Cursor c) throws FieldNotFoundException {
        final String col = "plain_content";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getString(i);
    }

    public static boolean getMessageDecryptFailed(Cursor c) throws FieldNotFoundException {
        final String col = "decrypt_failed";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i) == 1;
    }

    public static boolean getMessageIsEncrypted(Cursor c) throws FieldNotFoundException {
        final String col = "encrypted";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i) == 1;
    }

    public static boolean getMessageIsDecrypting(Cursor c) throws FieldNotFoundException {
        final String col = "decrypting";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i) == 1;
    }

    public static boolean getMessageIsUnread(Cursor c) throws FieldNotFoundException {
        final String col = "unread";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i) == 1;
    }

    /**
     * The count getters here and below return the stored integer as is; no range or consistency
     * between them is checked.
     */
    public static int getMessageRecipientsCount(Cursor c) throws FieldNotFoundException {
        final String col = "recipients_count";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i);
    }

    public static int getMessageDeliveredCount(Cursor c) throws FieldNotFoundException {
        final String col = "delivered_count";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i);
    }

    public static int getMessageReadCount(Cursor c) throws FieldNotFoundException {
        final String col = "read_count";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i);
    }

    public static int getMessageAttachmentsCount(Cursor c) throws FieldNotFoundException {
        final String col = "attachment_count";
        final int i = getColumnIndex(c, col, URI_CONVERSATION_MESSAGES);
        return c.getInt(i);
    }

    /**
     * Delegates to the attachment count, so 0 or a negative count reads false and any positive
     * count true. The view check and any exception come from getMessageAttachmentsCount.
     */
    public static boolean getMessageHasAttachments(Cursor c) throws FieldNotFoundException {
        return getMessageAttachmentsCount(c) > 0;
    }

    /**
     * True only when valid_until is present and strictly after the device clock at the call. A
     * message that expired a second ago, or one with no expiry, gives false.
     */
    public static boolean getMessageIsExpiring(Cursor c) throws FieldNotFoundException {
        final Date validUntil = getMessageValidUntil(c);
        return validUntil != null && validUntil.after(new Date());
    }

    /**
     * Returns false when there is no active user context. Because of the short-circuit,
     * from_contact_id is then never read, and a cursor from the wrong view does not throw. With a
     * context present, the result is a plain equality of the two contact ids.
     */
    public static boolean getMessageIsFromSelf(Cursor c) throws FieldNotFoundException {
        final SdkContext context = MainApplication.getActiveUserContext();
        return context != null && context.getSelfContactId() == getMessageFromContactId(c);
    }

    /**
     * Accepts only message_attachments_view, as do all the attachment getters below.
     */
    public static long getAttachmentId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        return c.getLong(i);
    }

    public static long getAttachmentConversationId(Cursor c) throws FieldNotFoundException {
        final String col = "conversation_id";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        return c.getLong(i);
    }

    /**
     * A blank conversation_subject falls back to conversation_member_names. That second lookup is
     * view-checked again and throws if the column is missing, so a row with a subject never needs
     * the member names column.
     */
    public static String getAttachmentConversationSubject(Cursor c) throws FieldNotFoundException {
        final String col = "conversation_subject";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        final String str = c.getString(i);
        return StringUtils.isBlank(str) ? c.getString(getColumnIndex(c, "conversation_member_names", URI_MESSAGE_ATTACHMENTS)) : str;
    }

    public static Date getAttachmentCreatedAt(Cursor c) throws FieldNotFoundException {
        final String col = "created_at";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        String str = c.getString(i);
        return str == null ? null : StringUtils.parseDateIso(str);
    }

    public static boolean getAttachmentIsDownloaded(Cursor c) throws FieldNotFoundException {
        final String col = "downloaded";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        return c.getInt(i) == 1;
    }

    public static boolean getAttachmentUploadFailed(Cursor c) throws FieldNotFoundException {
        final String col = "upload_failed";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        return c.getInt(i) == 1;
    }

    public static boolean getAttachmentDownloadFailed(Cursor c) throws FieldNotFoundException {
        final String col = "download_failed";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        return c.getInt(i) == 1;
    }

    public static boolean getAttachmentContentAvailable(Cursor c) throws FieldNotFoundException {
        final String col = "content_available";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        return c.getInt(i) == 1;
    }

    public static boolean getAttachmentDecryptFailed(Cursor c) throws FieldNotFoundException {
        final String col = "decrypt_failed";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        return c.getInt(i) == 1;
    }

    /**
     * Prefers file_name_plain. Only when it is blank is file_name looked up and returned, through
     * a second view-checked lookup that throws if that column is absent.
     */
    public static String getAttachmentFileName(Cursor c) throws FieldNotFoundException {
        final String col = "file_name_plain";
        final int i = getColumnIndex(c, col, URI_MESSAGE_ATTACHMENTS);
        final String fileName = c.getString(i);
        if (!StringUtils.isBlank(fileName)) {
            return fileName;
        }
        return c.getString(getColumnIndex(c, "file_name", URI_MESSAGE_ATTACHMENTS));
    }

    /**
     * Accepts only the client details view, and boxes the primitive from getLong into the returned
     * Long.
     */
    public static Long getClientId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        int i = getColumnIndex(c, col, URI_CLIENT_DETAILS);
        return c.getLong(i);
    }

    /**
     * Accepts only client_details_view, while the device getters below also accept the devices
     * table.
     */
    public static Long getDeviceId(Cursor c) throws FieldNotFoundException {
        final String col = "device_id";
        final int i = getColumnIndex(c, col, URI_CLIENT_DETAILS);
        return c.getLong(i);
    }

    /**
     * Accepts both the devices table and the client details view. A null updated_at yields null
     * instead of reaching the parser.
     */
    public static Date getDeviceUpdatedAt(Cursor c) throws FieldNotFoundException {
        final String col = "updated_at";
        final int i = getColumnIndex(c, col, URI_DEVICES, URI_CLIENT_DETAILS);
        String str = c.getString(i);
        return str == null ? null : StringUtils.parseDateIso(str);
    }

    public static String getDeviceName(Cursor c) throws FieldNotFoundException {
        final String col = "name";
        int i = getColumnIndex(c, col, URI_DEVICES, URI_CLIENT_DETAILS);
        return c.getString(i);
    }

    public static String getDeviceModel(Cursor c) throws FieldNotFoundException {
        final String col = "device_model";
        int i = getColumnIndex(c, col, URI_DEVICES, URI_CLIENT_DETAILS);
        return c.getString(i);
    }

    public static String getDevicePlatformName(Cursor c) throws FieldNotFoundException {
        final String col = "platform_name";
        int i = getColumnIndex(c, col, URI_DEVICES, URI_CLIENT_DETAILS);
        return c.getString(i);
    }

    public static String getDevicePlatformVersion(Cursor c) throws FieldNotFoundException {
        final String col = "platform_version";
        int i = getColumnIndex(c, col, URI_DEVICES, URI_CLIENT_DETAILS);
        return c.getString(i);
    }

    public static String getDeviceAppVersion(Cursor c) throws FieldNotFoundException {
        final String col = "app_version";
        final int i = getColumnIndex(c, col, URI_DEVICES, URI_CLIENT_DETAILS);
        return c.getString(i);
    }

    /**
     * Accepts only org_enrollments_view, as do the organization and enrollment flag getters below.
     */
    public static Long getOrgEnrollmentId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        final int i = getColumnIndex(c, col, URI_ORG_ENROLLMENTS);
        return c.getLong(i);
    }

    public static Long getOrganizationId(Cursor c) throws FieldNotFoundException {
        final String col = "organization_id";
        final int i = getColumnIndex(c, col, URI_ORG_ENROLLMENTS);
        return c.getLong(i);
    }

    public static String getOrganizationName(Cursor c) throws FieldNotFoundException {
        final String col = "organization_name";
        final int i = getColumnIndex(c, col, URI_ORG_ENROLLMENTS);
        return c.getString(i);
    }

    /**
     * Only a stored 1 counts as accepted. The approved and exclusive getters below use the same
     * test.
     */
    public static boolean getOrgEnrollmentAccepted(Cursor c) throws FieldNotFoundException {
        final String col = "accepted";
        final int i = getColumnIndex(c, col, URI_ORG_ENROLLMENTS);
        return c.getInt(i) == 1;
    }

    public static boolean getOrgEnrollmentApproved(Cursor c) throws FieldNotFoundException {
        final String col = "approved";
        final int i = getColumnIndex(c, col, URI_ORG_ENROLLMENTS);
        return c.getInt(i) == 1;
    }

    public static boolean getOrgEnrollmentExclusive(Cursor c) throws FieldNotFoundException {
        final String col = "exclusive";
        final int i = getColumnIndex(c, col, URI_ORG_ENROLLMENTS);
        return c.getInt(i) == 1;
    }

    /**
     * Accepts only the policy_statements table, as do all the policy getters below. Each reads a
     * raw column without conversion.
     */
    public static Long getPolicyId(Cursor c) throws FieldNotFoundException {
        final String col = "_id";
        final int i = getColumnIndex(c, col, URI_POLICIES);
        return c.getLong(i);
    }

    public static String getPolicyUserOid(Cursor c) throws FieldNotFoundException {
        final String col = "user_oid";
        final int i = getColumnIndex(c, col, URI_POLICIES);
        return c.getString(i);
    }

    public static String getPolicyDeviceOid(Cursor c) throws FieldNotFoundException {
        final String col = "device_oid";
        final int i = getColumnIndex(c, col, URI_POLICIES);
        return c.getString(i);
    }

    public static String getPolicyClientOid(Cursor c) throws FieldNotFoundException {
        final String col = "client_oid";
        final int i = getColumnIndex(c, col, URI_POLICIES);
        return c.getString(i);
    }

    public static String getPolicyName(Cursor c) throws FieldNotFoundException {
        final String col = "name";
        final int i = getColumnIndex(c, col, URI_POLICIES);
        return c.getString(i);
    }

    /**
     * Reads the target column; the getter name differs from the column name it reads.
     */
    public static String getPolicyGroup(Cursor c) throws FieldNotFoundException {
        final String col = "target";
        final int i = getColumnIndex(c, col, URI_POLICIES);
        return c.getString(i);
    }

    public static String getPolicyParameter(Cursor c) throws FieldNotFoundException {
        final String col = "parameter";
        final int i = getColumnIndex(c, col, URI_POLICIES);
        return c.getString(i);
    }

    /**
     * Reads the status column of policy_statements; the messaging contacts, conversation members
     * and group members views each have their own status getter.
     */
    public static String getPolicyStatus(Cursor c) throws FieldNotFoundException {
        final String col = "status";
        final int i = getColumnIndex(c, col, URI_POLICIES);
        return c.getString(i);
    }

}
