/*
 * Builds the SQL text that creates and removes the database views for messaging data.
 * generateCreateSql appends one CREATE VIEW statement from each private builder to the caller's
 * list, and generateDropSql appends a DROP VIEW IF EXISTS for each view name. Each builder returns
 * a fixed string that joins base tables such as conversations, messages, contacts, users, tags and
 * tag_groups, and a few views select from other views. Neither method clears the list, so new
 * statements follow whatever it already holds, and the caller runs them in list order.
 */
package co.eldenor.android.sdk.database.generator;

import java.util.List;

public class ViewGenerator implements SqlGenerator {

    private static final String T1 = "t1";
    private static final String T1D = T1 + ".";
    private static final String T2 = "t2";
    private static final String T2D = T2 + ".";
    private static final String T3 = "t3";
    private static final String T3D = T3 + ".";
    private static final String T4 = "t4";
    private static final String T4D = T4 + ".";
    private static final String T5 = "t5";
    private static final String T5D = T5 + ".";
    private static final String T6 = "t6";
    private static final String T6D = T6 + ".";
    private static final String T7 = "t7";
    private static final String T7D = T7 + ".";
    private static final String T8 = "t8";
    private static final String T8D = T8 + ".";
    private static final String T9 = "t9";
    private static final String T9D = T9 + ".";
    private static final String T10 = "t10";
    private static final String T10D = T10 + ".";

    /**
     * Statements are appended in a fixed order: active_conversations_view and
     * conversation_messages_view come before group_conversations_view, selected_conversations_view
     * and notification_messages_view, which select from them, so a new view belongs after every
     * view it reads. The created view names carry no schema prefix, whatever schemaName holds.
     */
    @Override
    public void generateCreateSql(List<String> sql, String schemaName) {
        sql.add(createMessagingContactView());
        sql.add(createActiveConversationView());
        sql.add(createClientDetailView());
        sql.add(createConversationAttachmentView());
        sql.add(createConversationMessageView());
        sql.add(createConversationMemberView());
        sql.add(createConversationGroupView());
        sql.add(createActiveGroupView());
        sql.add(createGroupConversationView());
        sql.add(createGroupMemberView());
        sql.add(createContactInviteView());
        sql.add(createMessageRecipientView());
        sql.add(createMessageAttachmentView());
        sql.add(createOrgEnrollmentView());
        sql.add(createNotificationMessagesView());
        sql.add(createMessageTagsView());
        sql.add(createSelectedConversationsView());
        sql.add(createSelectedMessagesView());
        sql.add(createRelatedTagGroups());
        sql.add(createSelectedAttachmentView());
        sql.add(createMessageMentionsView());
        sql.add(createMediaLibraryConversationView());
        sql.add(createCallHistoryView());
        sql.add(createReactionsView());
    }

    @Override
    public void generateDropSql(List<String> sql, String schemaName) {
        // A null schemaName leaves the prefix empty, giving bare names; a value such as main gives
        // statements like DROP VIEW IF EXISTS main.tags_view.
        String qualifiedTable = "";
        if (schemaName != null) {
            qualifiedTable = schemaName + ".";
        }
        // IF EXISTS lets the list run against a database where some or all of these views were
        // never created, without the statement failing.
        String dropString = "DROP VIEW IF EXISTS " + qualifiedTable;
        sql.add(dropString + "messaging_contacts_view");
        sql.add(dropString + "active_conversations_view");
        sql.add(dropString + "client_details_view");
        sql.add(dropString + "conversation_attachments_view");
        sql.add(dropString + "conversation_messages_view");
        sql.add(dropString + "conversation_members_view");
        sql.add(dropString + "conversation_groups_view");
        sql.add(dropString + "group_conversations_view");
        sql.add(dropString + "group_members_view");
        sql.add(dropString + "active_groups_view");
        sql.add(dropString + "contact_invites_view");
        sql.add(dropString + "message_recipients_view");
        sql.add(dropString + "message_attachments_view");
        sql.add(dropString + "org_enrollments_view");
        sql.add(dropString + "notification_messages_view");
        sql.add(dropString + "tags_view");
        sql.add(dropString + "selected_conversations_view");
        sql.add(dropString + "selected_messages_view");
        sql.add(dropString + "related_tag_groups_view");
        sql.add(dropString + "selected_attachments_view");
        sql.add(dropString + "message_mentions_view");
        sql.add(dropString + "media_library_attachments_view");
        sql.add(dropString + "call_history_view");
        sql.add(dropString + "reactions_view");
    }

    /**
     * Conversations, conversation_members and users are inner-joined, so the view has one row per
     * member of each conversation, and the self_member columns describe that member; filtering on
     * self_member_user_oid narrows it to one user's rows. Last message, sender contact, avatar
     * user and avatar contact are outer-joined, so their columns are NULL when those rows are
     * missing.
     */
    private String createActiveConversationView() {
        // last_content_at takes the later of last call and last message: call at 200 and message
        // at 150 gives 200, and a NULL last_call_at makes the comparison not true, so the message
        // time is used. priority: 1 member gives 4, 5 members give 3, 2 members without subject
        // give 1, 2 with a subject give 2. The preview keeps at most 100 characters, so a
        // 40-character message stays whole.
        return "CREATE VIEW active_conversations_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.subject AS subject,t1.owner_user_id AS owner_user_id,t1.owner_contact_id AS owner_contact_id,t1.member_names AS member_names,t1.member_count AS member_count,t1.unread_count AS unread_count,t1.latest_valid_until AS latest_valid_until,t1.avatar_user_id AS avatar_user_id,t1.last_message_id AS last_message_id,t1.last_message_at AS last_message_at,t1.starred AS starred,t1.draft_message_id AS draft_message_id,t1.label_count AS label_count,t1.callout_count AS callout_count,t1.call_status AS call_status,t1.last_call_id AS last_call_id,t1.last_call_at AS last_call_at, CASE WHEN t1.last_call_at > t1.last_message_at THEN t1.last_call_at ELSE t1.last_message_at END  AS last_content_at,t6.display_name AS last_message_from,t5.encrypted AS last_message_encrypted,t5.decrypting AS last_message_decrypting,substr(t5.plain_content , 1, min(100, length(t5.plain_content))) AS last_message_plain_content,t5.attachment_count AS last_message_attachment_count,t5.valid_until AS last_message_valid_until,t5.expired AS last_message_expired,t2._id AS self_member_id,t2.muted AS muted,t2.hidden AS hidden,t2.removed AS removed,t2.moderator AS moderator,t3.oid AS self_member_user_oid,t7.status AS avatar_status,t8.display_name AS avatar_display_name, CASE WHEN t1.member_count < 2 THEN 4 WHEN t1.member_count > 2 THEN 3 WHEN t1.member_count = 2 AND t1.subject IS NULL THEN 1 ELSE 2 END AS priority FROM conversations t1,conversation_members t2,users t3 LEFT OUTER JOIN messages t5 ON t1.last_message_id = t5._id LEFT OUTER JOIN contacts t6 ON t5.from_contact_id = t6._id LEFT OUTER JOIN users t7 ON t1.avatar_user_id = t7._id LEFT OUTER JOIN contacts t8 ON t1.avatar_user_id = t8.user_id WHERE t1._id = t2.conversation_id AND t2.user_id = t3._id;";
    }

    /**
     * Only membership rows with removed = -1 are kept. The creator's contact is inner-joined, so a
     * group whose creator has no matching contact row does not appear.
     */
    private String createActiveGroupView() {
        return "CREATE VIEW active_groups_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.name AS name,t1.shared AS shared,t1.conversation_count AS conversation_count,t1.member_count AS member_count,t1.created_by_user_id AS created_by_user_id,t2._id AS self_member_id,t2.admin AS self_member_admin,t3.oid AS self_member_user_oid,t4.display_name AS created_by_display_name FROM groups t1,group_members t2,users t3,contacts t4 WHERE t1._id = t2.group_id AND t2.removed = -1 AND t3._id = t2.user_id AND t1.created_by_user_id = t4.user_id;";
    }

    /**
     * The starter is found in two steps, from started_by_user_id to conference_users._id and then
     * its user_id to contacts; both joins are outer, so a call with no known starter still appears
     * with a NULL started_by_display_name.
     */
    private String createCallHistoryView() {
        return "CREATE VIEW call_history_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.started_at AS started_at,t1.finished_at AS finished_at,t1.status AS status,t1.conversation_id AS conversation_id,t3.display_name AS started_by_display_name FROM conference_calls t1 LEFT OUTER JOIN conference_users t2 ON t1.started_by_user_id = t2._id LEFT OUTER JOIN contacts t3 ON t2.user_id = t3.user_id;";
    }

    /**
     * The inner join on device_id drops any client with no devices row; the device's model and
     * removed flag are renamed device_model and device_removed so they do not clash with client
     * columns.
     */
    private String createClientDetailView() {
        return "CREATE VIEW client_details_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.owner_id AS owner_id,t1.device_id AS device_id,t1.name AS name,t1.signed_in AS signed_in,t1.synced_at AS synced_at,t2.platform_name AS platform_name,t2.platform_version AS platform_version,t2.app_package AS app_package,t2.app_version AS app_version,t2.model AS device_model,t2.removed AS device_removed FROM clients t1,devices t2 WHERE t1.device_id = t2._id;";
    }

    /**
     * The users table is joined twice, once as owner and once as recipient, so an invite needs
     * both ids to resolve. Names are built as first name, space, last name, so first A and last B
     * give "A B"; a NULL part makes the whole name NULL under SQL concatenation.
     */
    private String createContactInviteView() {
        return "CREATE VIEW contact_invites_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.owner_id AS owner_id,t1.recipient_id AS recipient_id,t1.organization_id AS organization_id,t1.name AS name,t1.email AS email,t1.mobile_phone AS mobile_phone,t1.request AS request,t1.response AS response,t1.status AS status,t1.accepted AS accepted,t1.declined AS declined,t1.cancelled AS cancelled,t1.blocked AS blocked,t2.first_name||' '||t2.last_name AS owner_name,t2.login AS owner_login,t3.first_name||' '||t3.last_name AS recipient_name,t3.login AS recipient_login FROM invites t1,users t2,users t3 WHERE t1.owner_id = t2._id AND t1.recipient_id = t3._id;";
    }

    /**
     * Only attachments whose message reports attachment_count > 0 are listed, and conversation_id
     * comes from that message, since attachments link to messages rather than to conversations.
     */
    private String createConversationAttachmentView() {
        return "CREATE VIEW conversation_attachments_view AS SELECT t1._id AS _id,t1.created_at AS created_at,t1.content_type AS content_type,t1.star_count AS star_count,t1.pin_count AS pin_count,t1.label_count AS label_count,t1.message_id AS message_id,t1.content_available AS content_available,t1.file_name AS file_name,t1.file_name_plain AS file_name_plain,t1.file_size AS file_size,t1.local_file_name AS local_file_name,t1.encrypted AS encrypted,t1.decrypt_failed AS decrypt_failed,t1.uploaded AS uploaded,t1.uploading AS uploading,t1.downloaded AS downloaded,t1.downloading AS downloading,t2.conversation_id AS conversation_id FROM message_attachments t1,messages t2 WHERE t1.message_id = t2._id AND t2.attachment_count > 0;";
    }

    /**
     * The conversations table adds no columns; its inner join only drops links whose conversation
     * row is missing. Links are returned whatever their removed value, unlike
     * group_conversations_view.
     */
    private String createConversationGroupView() {
        return "CREATE VIEW conversation_groups_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.conversation_id AS conversation_id,t1.group_id AS group_id,t1.removed AS removed,t2.name AS name,t2.shared AS shared,t2.member_count AS member_count,t2.created_by_user_id AS created_by_user_id,t3.display_name AS created_by_display_name FROM conversation_groups t1,groups t2,contacts t3,conversations t4 WHERE t1.group_id = t2._id AND t1.conversation_id = t4._id AND t2.created_by_user_id = t3.user_id;";
    }

    /**
     * A member appears only when both its contact and its user row exist, since both joins are
     * inner.
     */
    private String createConversationMemberView() {
        return "CREATE VIEW conversation_members_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.conversation_id AS conversation_id,t1.contact_id AS contact_id,t1.user_id AS user_id,t1.removed AS removed,t1.moderator AS moderator,t2.display_name AS display_name, t3.status AS status,t3.login AS login FROM conversation_members t1,contacts t2,users t3 WHERE t1.contact_id = t2._id AND t1.user_id = t3._id;";
    }

    /**
     * Both joins are outer, so every message appears; a sender with no contact row gives a NULL
     * from_display_name, and the conversations join adds no columns.
     */
    private String createConversationMessageView() {
        return "CREATE VIEW conversation_messages_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.conversation_id AS conversation_id,t1.sent AS sent,t1.sent_at AS sent_at,t1.send_failed AS send_failed,t1.valid_until AS valid_until,t1.expired AS expired,t1.attachment_count AS attachment_count,t1.recipients_count AS recipients_count,t1.delivered_count AS delivered_count,t1.read_count AS read_count,t1.plain_content AS plain_content,t1.encrypted AS encrypted,t1.decrypting AS decrypting,t1.decrypt_failed AS decrypt_failed,t1.unread AS unread,t1.from_contact_id AS from_contact_id,t1.from_user_id AS from_user_id,t1.starred AS starred,t1.pinned AS pinned,t1.callout AS callout,t2.display_name AS from_display_name FROM messages t1 LEFT OUTER JOIN contacts t2 ON t1.from_contact_id = t2._id LEFT OUTER JOIN conversations t3 ON t1.conversation_id = t3._id;";
    }

    /**
     * Every active_conversations_view column is kept and group_id is added, using only links with
     * removed = -1; a conversation in two groups appears once per group.
     */
    private String createGroupConversationView() {
        return "CREATE VIEW group_conversations_view AS SELECT t1.*, t2.group_id AS group_id FROM active_conversations_view t1,conversation_groups t2 WHERE t1._id = t2.conversation_id AND t2.removed = -1;";
    }

    /**
     * Every member needs a users row, while the contact is joined only when it is a messaging
     * contact or has audit_contact = -1; otherwise display_name and contact_id are NULL.
     */
    private String createGroupMemberView() {
        return "CREATE VIEW group_members_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.group_id AS group_id,t1.admin AS admin,t1.removed AS removed,t1.user_id AS user_id,t2.first_name AS first_name,t2.last_name AS last_name,t2.status AS status,t3.display_name AS display_name,t3._id AS contact_id FROM group_members t1 INNER JOIN users t2 ON t1.user_id = t2._id LEFT OUTER JOIN contacts t3 ON t1.user_id = t3.user_id AND (t3.messaging_contact = 1 OR t3.audit_contact = -1);";
    }

    /**
     * The subquery sums attachment_count per conversation over messages that have attachments, so
     * messages with 2 and 3 attachments give 5. The inner join then drops conversations with no
     * attachments. last_content_at is chosen as in active_conversations_view.
     */
    private String createMediaLibraryConversationView(){
        return "CREATE VIEW media_library_attachments_view AS SELECT t1._id AS _id, t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.subject AS subject, t1.member_names AS member_names,t1.starred AS starred, t1.last_message_at AS last_message_at,  CASE WHEN t1.last_call_at > t1.last_message_at THEN t1.last_call_at ELSE t1.last_message_at END  AS last_content_at,t3.attachment_count FROM conversations AS t1 JOIN (SELECT t2.conversation_id, SUM(t2.attachment_count) AS attachment_count FROM messages AS t2 WHERE t2.attachment_count > 0 GROUP BY t2.conversation_id) AS t3 ON t3.conversation_id = t1._id;";
    }


    private String createMessageAttachmentView() {
        // All five tables are inner-joined, so an attachment appears only when its message, sender
        // contact, conversation and that conversation's last message all exist.
        // conversation_last_message_at uses the last message's created_at and falls back to its
        // sent_at only when created_at is NULL.
        return "CREATE VIEW message_attachments_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.message_id AS message_id,t1.star_count AS star_count,t1.pin_count AS pin_count,t1.label_count AS label_count,t2.conversation_id AS conversation_id,t2.from_contact_id AS from_contact_id,t2.from_user_id AS from_user_id,t2.valid_until AS valid_until,t2.expired AS expired,t2.sent_at AS sent_at,t3.display_name AS from_display_name,t1.content_available AS content_available,t1.content_type AS content_type,t1.file_name AS file_name,t1.file_name_plain AS file_name_plain,t1.file_name_content AS file_name_content,t1.file_name_iv AS file_name_iv,t1.file_size AS file_size,t1.encrypted AS encrypted,t1.decrypting AS decrypting,t1.decrypt_failed AS decrypt_failed,t1.uploaded AS uploaded,t1.uploading AS uploading,t1.upload_failed AS upload_failed,t1.downloaded AS downloaded,t1.downloading AS downloading,t1.download_failed AS download_failed,t1.local_file_name AS local_file_name,t1.thumbnail AS thumbnail,t4.subject AS conversation_subject,t4.member_names AS conversation_member_names,t4.created_at AS conversation_created_at,CASE WHEN t5.created_at IS NOT NULL THEN t5.created_at ELSE t5.sent_at END  AS conversation_last_message_at FROM message_attachments t1,messages t2,contacts t3,conversations t4,messages t5 WHERE t1.message_id = t2._id AND t2.from_contact_id = t3._id AND t2.conversation_id = t4._id AND t4.last_message_id = t5._id;";
    }

    private String createOrgEnrollmentView() {
        // The inner join keeps only enrollments whose organization row exists and adds its name.
        return "CREATE VIEW org_enrollments_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.user_id AS user_id,t1.organization_id AS organization_id,t1.exclusive AS exclusive,t1.accepted AS accepted,t1.approved AS approved,t2.name AS organization_name FROM org_enrollments t1,organizations t2 WHERE t1.organization_id = t2._id;";
    }


    /**
     * Each message row is joined to the member of its conversation whose contact has owner_id =
     * user_id, which supplies conversation_muted. The subquery counts callout mentions per user
     * and message and is matched to that contact's owner. Two callout mentions of the owner on a
     * message give 2, and a message with none gets 0 through IFNULL.
     */
    private String createNotificationMessagesView() {
        return "CREATE VIEW notification_messages_view AS SELECT t1.*, t2.muted AS conversation_muted, t3.member_count AS member_count,IFNULL(t5.callout_count, 0) AS callout_count FROM conversation_messages_view t1,conversation_members t2,conversations t3,contacts t4 LEFT OUTER JOIN (SELECT user_id,message_id,count(*) callout_count FROM message_mentions WHERE callout = 1 GROUP BY user_id, message_id HAVING callout_count > 0) AS t5 ON t4.owner_id = t5.user_id AND t5.message_id = t1._id WHERE t1.conversation_id = t3._id AND t2.conversation_id = t3._id AND t2.contact_id = t4._id AND t4.owner_id = t4.user_id;";
    }

    /**
     * Each mention row is paired with its message to add conversation_id; a mention whose message
     * row is missing is left out.
     */
    private String createMessageMentionsView() {
        return "CREATE VIEW message_mentions_view AS SELECT t1.conversation_id AS conversation_id,t2.message_id AS message_id,t2.start AS start,t2.length AS length,t2.callout AS callout,t2.user_id AS user_id,t2._id AS _id,t2.oid AS oid,t2.created_at AS created_at,t2.updated_at AS updated_at FROM messages t1,message_mentions t2 WHERE t1._id = t2.message_id;";
    }

    /**
     * The messages join adds no columns and only requires the recipient's message to exist;
     * display_name comes from the recipient's contact.
     */
    private String createMessageRecipientView() {
        return "CREATE VIEW message_recipients_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.message_id AS message_id,t1.contact_id AS contact_id,t1.user_id AS user_id,t1.delivered AS delivered,t1.delivered_at AS delivered_at,t1.read AS read,t1.read_at AS read_at,t2.display_name AS display_name FROM message_recipients t1,contacts t2,messages t3 WHERE t1.contact_id = t2._id AND t1.message_id = t3._id;";
    }

    /**
     * Only the six listed tag types are returned. When the tag belongs to a tag group, the group's
     * value replaces the tag's own, and an ungrouped tag keeps its value through IFNULL.
     */
    private String createMessageTagsView() {
        return "CREATE VIEW tags_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.conversation_id AS conversation_id,t1.message_id AS message_id,t1.attachment_id AS attachment_id,t1.type AS type,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.owner_id AS owner_oid,t1.tag_group_id AS tag_group_id,IFNULL(t2.value, t1.value) AS value FROM tags t1 LEFT OUTER JOIN tag_groups t2 ON t1.tag_group_id = t2._id WHERE t1.type IN ('pin', 'star', 'shared_label', 'private_label', 'label', 'reaction');";
    }

    /**
     * A conversation is kept when its tags in selected groups number at least the count of
     * selected groups: with 3 selected groups, 3 such tags keep it and 2 drop it. With no group
     * selected the subquery has no rows, so the view is empty.
     */
    private String createSelectedConversationsView() {
        return "CREATE VIEW selected_conversations_view AS SELECT t1.*FROM active_conversations_view t1 JOIN (SELECT t3.conversation_id, count(t3._id)FROM tags t3 JOIN tag_groups t4 ON t3.tag_group_id = t4._id WHERE t4.selected = 1 AND t3.conversation_id NOT NULL GROUP BY t3.conversation_id HAVING count(t3._id) >= (SELECT count(*) FROM tag_groups t5 WHERE t5.selected = 1)) t2 ON t1._id = t2.conversation_id;";
    }


    /**
     * Uses the same selected-group count rule as selected_conversations_view, but counts only tags
     * on the message itself, since attachment_id must be NULL. The sender contact and conversation
     * are inner-joined, so a message missing either does not appear.
     */
    private String createSelectedMessagesView() {
        return "CREATE VIEW selected_messages_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.conversation_id AS conversation_id,t1.sent AS sent,t1.sent_at AS sent_at,t1.send_failed AS send_failed,t1.valid_until AS valid_until,t1.expired AS expired,t1.attachment_count AS attachment_count,t1.recipients_count AS recipients_count,t1.delivered_count AS delivered_count,t1.read_count AS read_count,t1.plain_content AS plain_content,t1.encrypted AS encrypted,t1.decrypting AS decrypting,t1.decrypt_failed AS decrypt_failed,t1.unread AS unread,t1.from_contact_id AS from_contact_id,t1.from_user_id AS from_user_id,t3.display_name AS from_display_name,t2.subject AS conversation_subject FROM messages t1,conversations t2,contacts t3,(SELECT t5.message_id,count(t5._id) FROM tag_groups t4,tags t5 WHERE t4.selected = 1 AND t5.tag_group_id = t4._id AND t5.message_id NOT NULL  AND t5.attachment_id IS NULL GROUP BY t5.message_id HAVING count(t5._id) >= (SELECT count(*) FROM tag_groups t6 WHERE t6.selected = 1)) AS t7 WHERE t7.message_id = t1._id AND t1.from_contact_id = t3._id AND t1.conversation_id = t2._id;";
    }

    /**
     * For items (message, conversation, attachment, user or group) that carry tags from every
     * selected group, this counts the tags from unselected groups on those same items, per group,
     * type and value. NULL ids are mapped to 0 on both sides because NULL = NULL is not true, so
     * without this, items with an empty id column would never match.
     */
    private String createRelatedTagGroups() {
        // Example with 2 selected groups: a message tagged once in each qualifies in t4; if it
        // also has a tag in unselected group G whose group type is label with value x, it adds 1
        // to the count for (G, label, x). Type and value are read from tag_groups, not from the
        // tag. With no group selected t4 is empty, and so is the view.
        return "CREATE VIEW related_tag_groups_view AS SELECT t7.tag_group_id AS _id,t7.type AS type,t7.value AS value,count(*) AS count FROM ( SELECT IFNULL(t1.message_id, 0) AS message_id,IFNULL(t1.conversation_id, 0) AS conversation_id,IFNULL(t1.attachment_id, 0) AS attachment_id,IFNULL(t1.user_id, 0) AS user_id,IFNULL(t1.group_id, 0) AS group_id,count(t1._id) AS count FROM tags t1,tag_groups t2 WHERE t1.tag_group_id = t2._id AND t2.selected = 1 GROUP BY t1.message_id,t1.conversation_id,t1.attachment_id,t1.user_id,t1.group_id HAVING count(t1._id) >= (SELECT count(*) FROM tag_groups t3 WHERE t3.selected = 1)) AS t4,(SELECT IFNULL(t5.message_id, 0) AS message_id,IFNULL(t5.conversation_id, 0) AS conversation_id,IFNULL(t5.attachment_id, 0) AS attachment_id,IFNULL(t5.user_id, 0) AS user_id,IFNULL(t5.group_id, 0) AS group_id,t5._id,t5.tag_group_id,t6.type,t6.value FROM tags t5,tag_groups t6 WHERE t5.tag_group_id = t6._id AND NOT t6.selected = 1 ) AS t7 WHERE t7.message_id = t4.message_id AND t7.conversation_id = t4.conversation_id AND t7.attachment_id = t4.attachment_id AND t7.user_id = t4.user_id AND t7.group_id = t4.group_id GROUP BY t7.tag_group_id,t7.type,t7.value;";
    }

    /**
     * Same columns and joins as message_attachments_view, plus the selected-group filter: tags are
     * grouped by attachment_id, only tags with a message_id are counted, and an attachment is kept
     * when its count reaches the number of selected groups.
     */
    private String createSelectedAttachmentView() {
        return "CREATE VIEW selected_attachments_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.message_id AS message_id,t1.star_count AS star_count,t1.pin_count AS pin_count,t1.label_count AS label_count,t2.conversation_id AS conversation_id,t2.from_contact_id AS from_contact_id,t2.from_user_id AS from_user_id,t2.valid_until AS valid_until,t2.expired AS expired,t2.sent_at AS sent_at,t3.display_name AS from_display_name,t1.content_available AS content_available,t1.content_type AS content_type,t1.file_name AS file_name,t1.file_name_plain AS file_name_plain,t1.file_name_content AS file_name_content,t1.file_name_iv AS file_name_iv,t1.file_size AS file_size,t1.encrypted AS encrypted,t1.decrypting AS decrypting,t1.decrypt_failed AS decrypt_failed,t1.uploaded AS uploaded,t1.uploading AS uploading,t1.upload_failed AS upload_failed,t1.downloaded AS downloaded,t1.downloading AS downloading,t1.download_failed AS download_failed,t1.local_file_name AS local_file_name,t1.thumbnail AS thumbnail,t4.subject AS conversation_subject,t4.member_names AS conversation_member_names,t4.created_at AS conversation_created_at,CASE WHEN t5.created_at IS NOT NULL THEN t5.created_at ELSE t5.sent_at END  AS conversation_last_message_at FROM message_attachments t1 INNER JOIN messages t2 ON t1.message_id = t2._id,contacts t3,conversations t4,messages t5,(SELECT t7.attachment_id,count(t7._id) FROM tag_groups t6,tags t7 WHERE t6.selected = 1 AND t7.tag_group_id = t6._id AND t7.message_id NOT NULL GROUP BY t7.attachment_id HAVING count(t7._id) >= (SELECT count(*) FROM tag_groups t8 WHERE t8.selected = 1)) AS t9 WHERE t1.message_id = t2._id AND t2.from_contact_id = t3._id AND t2.conversation_id = t4._id AND t4.last_message_id = t5._id AND t9.attachment_id = t1._id;";
    }

    /**
     * Only contacts flagged messaging_contact = 1 appear. The users table is joined twice: as
     * owner for owner_oid and as the contact's user for the name, login, status, email and phone
     * columns.
     */
    private String createMessagingContactView() {
        return "CREATE VIEW messaging_contacts_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.owner_id AS owner_id,t1.user_id AS user_id,t1.approved AS approved,t1.display_name AS display_name,t2.oid AS owner_oid,t3.first_name AS first_name,t3.last_name AS last_name,t3.login AS login,t3.status AS status,t3.email AS email,t3.mobile_phone AS mobile_phone FROM contacts t1,users t2,users t3 WHERE t1.messaging_contact = 1 AND t1.owner_id = t2._id AND t1.user_id = t3._id;";
    }

    /**
     * Only tags of type reaction are listed; display_name is the contact whose user_id equals the
     * tag's owner_id, and it is NULL when no such contact exists.
     */
    private String createReactionsView() {
        return "CREATE VIEW reactions_view AS SELECT t1._id AS _id,t1.oid AS oid,t1.created_at AS created_at,t1.updated_at AS updated_at,t1.message_id AS message_id,t1.type AS type,t1.owner_id AS owner_id,t1.user_id AS user_id,t1.value AS value,t2.display_name AS display_name FROM tags t1 LEFT OUTER JOIN contacts t2 ON t1.owner_id = t2.user_id WHERE t1.type = 'reaction';";
    }
}
