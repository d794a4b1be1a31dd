/*
 * Builds the SQL text for a set of database triggers that keep derived columns in step with their
 * source tables, and appends each statement to a list the caller passes in; nothing is executed
 * here. Derived values include counts, starred and pinned flags, last-message and last-call
 * pointers, member names and an avatar user. generateCreateSql and generateDropSql each run a
 * fixed sequence of per-feature helpers. Most helpers fill one body template with NEW or OLD and
 * wrap it in createTriggerSql or dropTriggerSql, which add the optional database qualifier.
 * Trigger names are a stem constant plus "insert", "update" or "delete", so a create helper and
 * its drop helper must build identical names. The six count triggers come from CountTrigger
 * objects held in one lazily built static array.
 */
package co.eldenor.android.sdk.database.generator;

import java.util.List;

public final class TriggerGenerator implements SqlGenerator {
    /**
     * Table aliases for the two-table joins in the member-name and avatar statements; the D
     * variants already carry the dot, so callers append a column name straight after them.
     */
    private static final String T1 = "t1";
    private static final String T1D = "t1.";
    private static final String T2 = "t2";
    private static final String T2D = "t2.";
    /**
     * Trigger-name stems. Each one is shared by a create helper and its drop helper, so renaming a
     * stem in only one place leaves triggers that the drop SQL no longer removes.
     */
    private static final String MESSAGE_CLEAR_UNREAD_STEM = "update_message_clear_unread_on_message_recipient_";
    private static final String CONVO_LABEL_COUNT_VALUE_CHANGED_STEM = "update_conversation_label_count_on_tag_";
    private static final String ATTACHMENT_LABEL_COUNT_VALUE_CHANGED_STEM = "update_attachment_label_count_on_tag_";
    private static final String ATTACHMENT_STAR_COUNT_VALUE_CHANGED_STEM = "update_attachment_star_count_on_tag_";
    private static final String ATTACHMENT_PIN_COUNT_VALUE_CHANGED_STEM = "update_attachment_pin_count_on_tag_";
    private static final String ATTACHMENT_DECRYPT_FAILED_VALUE_CHANGED_STEM = "update_attachment_decrypt_failed_";
    private static final String CONVO_STARRED_VALUE_CHANGED_STEM = "update_conversation_starred_on_tag_";
    private static final String MESSAGE_STARRED_VALUE_CHANGED_STEM = "update_message_starred_on_tag_";
    private static final String MESSAGE_PINNED_VALUE_CHANGED_STEM = "update_message_pinned_on_tag_";
    private static final String CONVO_UPDATE_CALL_STATUS_CHANGE_STEM = "update_call_status_";
    private static final String CONVO_CALLOUT_COUNT_CHANGE_STEM = "update_callout_count_";
    private static final String CONVO_LAST_MESSAGE_ID_STEM = "update_conversation_last_message_on_message_";
    private static final String CONVO_LAST_MESSAGE_AT_STEM = "update_conversation_last_message_at_on_conversation_last_message_id_";
    private static final String CONVO_LATEST_VALID_UNTIL_STEM = "update_conversation_latest_valid_until_on_message_";
    private static final String CONVO_LAST_CALL_ID_STEM = "update_conversation_last_call_id_";
    private static final String CONVO_LAST_CALL_DELETE_STEM = "update_conversation_last_call_";
    private static final String CONVO_MEMBERS_VIEW_CHANGE_STEM = "update_conversation_member_names_on_conversation_members_view_display_name_";
    private static final String CONVO_MEMBER_CHANGE_STEM = "update_conversation_member_names_on_conversation_member_";
    private static final String CONTACT_DISPLAY_NAME_STEM = "update_conversation_members_view_display_name_on_contact_display_name_";
    /**
     * Lazily filled by getCountTriggers and reused by every later create or drop call, so the
     * count trigger definitions are built at most once per class load.
     */
    private static CountTrigger[] sCountTriggers;

    @Override
    public void generateCreateSql(List<String> sql, final String dbName) {
        // Count triggers are added first, ahead of the hand-written features, and the drop method
        // below keeps the same feature order.
        generateCreateCountTriggersSql(sql, dbName);
        generateCreateConversationMemberChangeTriggersSql(sql, dbName);
        generateCreateConversationLastMessageIdTriggersSql(sql, dbName);
        generateCreateConversationLastMessageAtTriggersSql(sql, dbName);
        generateCreateConversationLatestValidUntilTriggersSql(sql, dbName);
        generateCreateMessageClearUnreadTriggersSql(sql, dbName);
        generateCreateConversationStarredTriggersSql(sql, dbName);
        generateCreateMessageStarredTriggersSql(sql, dbName);
        generateCreateMessagePinnedTriggersSql(sql, dbName);
        generateCreateConversationLabelCountTriggersSql(sql, dbName);
        generateCreateAttachmentLabelCountTriggersSql(sql, dbName);
        generateCreateAttachmentStarCountTriggersSql(sql, dbName);
        generateCreateAttachmentPinCountTriggersSql(sql, dbName);
        generateCreateMessageAttachmentDecryptFailedTrigger(sql, dbName);
        generateCreateCalloutCountTriggersSql(sql, dbName);
        generateCreateCallStatusCountTriggersSql(sql, dbName);
        generateCreateConversationLastCallIdTriggersSql(sql, dbName);
        generateCreateConversationLastCallDeleteTriggersSql(sql, dbName);
    }

    @Override
    public void generateDropSql(List<String> sql, final String dbName) {
        generateDropCountTriggersSql(sql, dbName);
        generateDropConversationMemberChangeTriggersSql(sql, dbName);
        generateDropConversationLastMessageIdTriggersSql(sql, dbName);
        generateDropConversationLastMessageAtTriggersSql(sql, dbName);
        generateDropConversationLatestValidUntilTriggersSql(sql, dbName);
        generateDropMessageClearUnreadTriggersSql(sql, dbName);
        generateDropStarredConversationTriggersSql(sql, dbName);
        generateDropMessageStarredTriggersSql(sql, dbName);
        generateDropMessagePinnedTriggersSql(sql, dbName);
        generateDropConversationLabelCountTriggersSql(sql, dbName);
        generateDropAttachmentLabelCountTriggersSql(sql, dbName);
        generateDropAttachmentStarCountTriggersSql(sql, dbName);
        generateDropAttachmentPinCountTriggersSql(sql, dbName);
        generateDropMessageAttachmentDecryptFailedTriggersSql(sql, dbName);
        generateDropCalloutCountTriggersSql(sql, dbName);
        generateDropCallStatusCountTriggersSql(sql, dbName);
        generateDropConversationLastCallIdTriggersSql(sql, dbName);
        generateDropConversationLastCallDeleteTriggersSql(sql, dbName);
    }

    private void generateCreateCountTriggersSql(List<String> sql, final String dbName) {
        // Both loops use the same shared array, so the create and drop statements for count
        // triggers always describe the same set of triggers.
        final CountTrigger[] countTriggers = getCountTriggers();
        for (final CountTrigger trigger : countTriggers) {
            trigger.generateCreateSql(sql, dbName);
        }
    }

    private void generateDropCountTriggersSql(List<String> sql, final String dbName) {
        final CountTrigger[] countTriggers = getCountTriggers();
        for (final CountTrigger trigger : countTriggers) {
            trigger.generateDropSql(sql, dbName);
        }
    }

    // Built once and shared by all instances.
    private synchronized CountTrigger[] getCountTriggers() {
        // The array is filled on the first create or drop call rather than during class loading,
        // and the same array is returned after that.
        if (sCountTriggers == null) {
            // Six count definitions. Each names the table and column to update, the table whose
            // rows are counted and the column that links them; ignoringIf and withQualifier pass
            // one more column name that CountTrigger applies. The messages attachment_count and
            // cipher_count entries supply the cipher_count updates that the decrypt-failed trigger
            // listens for.
            sCountTriggers = new CountTrigger[]{
                    CountTrigger.newTrigger()
                            .updating("groups", "member_count")
                            .withCountOf("group_members")
                            .linkedBy("group_id")
                            .ignoringIf("removed")
                            .build(),
                    CountTrigger.newTrigger()
                            .updating("groups", "conversation_count")
                            .withCountOf("conversation_groups")
                            .linkedBy("group_id")
                            .ignoringIf("removed")
                            .build(),
                    CountTrigger.newTrigger()
                            .updating("messages", "attachment_count")
                            .withCountOf("message_attachments")
                            .linkedBy("message_id")
                            .build(),
                    CountTrigger.newTrigger()
                            .updating("messages", "cipher_count")
                            .withCountOf("message_ciphers")
                            .linkedBy("message_id")
                            .build(),
                    CountTrigger.newTrigger()
                            .updating("conversations", "unread_count")
                            .withCountOf("messages")
                            .linkedBy("conversation_id")
                            .withQualifier("unread")
                            .build(),
                    CountTrigger.newTrigger()
                            .updating("conversations", "member_count")
                            .withCountOf("conversation_members")
                            .linkedBy("conversation_id")
                            .ignoringIf("removed")
                            .build()
            };
        }
        return sCountTriggers;
    }

    private void generateCreateConversationMemberChangeTriggersSql(List<String> sql, final String dbName) {
        // Short local aliases for the member table, the contacts table and the members view. They
        // appear in the trigger events and in the contact-name body below.
        final String cm = "conversation_members";
        final String c = "contacts";
        final String cv = "conversation_members_view";

        // Both bodies are built once and reused by several triggers. The member-name body always
        // refers to NEW, so it can only serve triggers whose NEW row has a conversation_id.
        final String updateConversationMemberNamesSql = generateUpdateConversationMemberNamesSql();
        final String updateConversationAvatarUserSql = generateUpdateAvatarUserSql(true);

        String tn = CONVO_MEMBER_CHANGE_STEM;
        // Adding a member, or changing a member's removed column, recomputes both member_names and
        // avatar_user_id for that conversation. The two statements run in order inside one trigger
        // body.
        sql.add(createTriggerSql(dbName, tn + "insert", "AFTER INSERT ON " + cm,
                updateConversationMemberNamesSql + updateConversationAvatarUserSql));
        sql.add(createTriggerSql(dbName, tn + "update", "AFTER UPDATE OF removed ON " + cm,
                updateConversationMemberNamesSql + updateConversationAvatarUserSql));

        tn = CONVO_MEMBERS_VIEW_CHANGE_STEM;
        // An INSTEAD OF trigger replaces the update on the view, so it recomputes member_names
        // only and changes no view rows itself.
        sql.add(createTriggerSql(dbName, tn + "update",
                "INSTEAD OF UPDATE OF display_name ON " + cv,
                updateConversationMemberNamesSql));

        tn = CONTACT_DISPLAY_NAME_STEM;
        final String pid = "contact_id";
        // Renaming a contact pushes the new name into every members-view row for that contact.
        // That update then fires the INSTEAD OF trigger above, which refreshes member_names for
        // each affected conversation.
        sql.add(createTriggerSql(dbName, tn + "update",
                "AFTER UPDATE OF display_name ON " + c,
                "UPDATE " + cv + " SET display_name = NEW.display_name WHERE " + pid + " = NEW._id;"));
    }

    private void generateDropConversationMemberChangeTriggersSql(List<String> sql, final String dbName) {
        // Drops the four triggers in the reverse of their creation order.
        sql.add(dropTriggerSql(dbName, CONTACT_DISPLAY_NAME_STEM + "update"));
        sql.add(dropTriggerSql(dbName, CONVO_MEMBERS_VIEW_CHANGE_STEM + "update"));
        sql.add(dropTriggerSql(dbName, CONVO_MEMBER_CHANGE_STEM + "update"));
        sql.add(dropTriggerSql(dbName, CONVO_MEMBER_CHANGE_STEM + "insert"));
    }

    /**
     * Builds one UPDATE that sets conversations.avatar_user_id. With reference true, it is a
     * trigger body keyed on NEW.conversation_id and limited to that conversation by a WHERE
     * clause. With reference false, the subquery is tied to conversations._id and there is no
     * WHERE, so every conversation is recomputed in one statement. The subquery joins the
     * conversation's members that have removed equal to -1 with their contacts, and flags a row as
     * is_self when owner_id equals user_id.
     */
    public String generateUpdateAvatarUserSql(final boolean reference) {
        final String cm = "conversation_members";
        final String c = "contacts";
        final String conv = "conversations";
        final String AUID = "avatar_user_id";
        final String TAID = "_id";
        final String REMOVED = "removed";
        final String ONE = "-1";
        final String OWN = "owner_id";
        final String UID = "user_id";

        // Picks the conversation key: a trigger row value, or the outer table's own column in the
        // bulk form.
        String conversationId = reference ? "NEW.conversation_id" : (conv + "." + TAID);

        // Decides when no single avatar user is chosen. Three members give COUNT 3, so the result
        // is NULL. Two members where neither is self give COUNT 2 and SUM 0, which is also NULL.
        // Two members with one self give SUM 1, so the ELSE branch supplies a user_id.
        final String trueClause = new StringBuilder()
                .append("(")
                .append("(COUNT(1) > 2)")
                .append(" OR ")
                .append("(COUNT(1) = 2 AND SUM(is_self) = 0)")
                .append(")").toString();

        // The inner ORDER BY puts self rows (value 0) ahead of the others (value 1) before the
        // outer aggregate reads the derived table.
        return new StringBuilder()
                .append("UPDATE ")
                .append(conv)
                .append(" SET ")
                .append(AUID)
                .append(" = (SELECT CASE WHEN ")
                .append(trueClause)
                .append(" THEN NULL ELSE user_id END FROM (")
                .append("SELECT")
                .append(" " + T2 + "." + UID + " AS user_id")
                .append(", CASE WHEN ")
                .append(T2).append(".").append(OWN)
                .append(" != ")
                .append(T2).append(".").append(UID)
                .append(" THEN 0 ELSE 1 END AS is_self")
                .append(" FROM ")
                .append(cm).append(" " + T1)
                .append(",")
                .append(c).append(" " + T2)
                .append(" WHERE ")
                .append(T1D).append("conversation_id")
                .append(" = ").append(conversationId).append(" AND ")
                .append(T1D).append(REMOVED)
                .append(" = ").append(ONE)
                .append(" AND ")
                .append(T1D).append("contact_id")
                .append(" = ").append(T2D).append("_id")
                .append(" ORDER BY CASE ")
                .append("WHEN ")
                .append(T2).append(".").append(OWN)
                .append(" = ").append(T2).append(".").append(UID)
                .append(" THEN 0 ELSE 1 END)) ")
                .append((!reference) ? "" : ("WHERE " + conv + "." + TAID + " = NEW.conversation_id"))
                .append(";")
                .toString();
    }

    /**
     * Keeps conversations.starred in step with tags of type 'star' that point at a conversation.
     * Each tag insert or delete re-checks whether any such tag is left.
     */
    private void generateCreateConversationStarredTriggersSql(List<String> sql, final String dbName) {
        final String t = "tags";
        final String c = "conversations";
        final String cid = "_id";
        final String col = "conversation_id";
        final String type = "type";
        final String STAR = "star";
        final String starred = "starred";

        // Tags whose conversation_id is NULL fire neither trigger, so tags that belong only to
        // messages or attachments leave conversation flags alone.
        final String insertTriggerWhen = "AFTER INSERT ON " + t + String.format(" WHEN %1$s.%2$s NOT NULL", "NEW", col);
        final String deleteTriggerWhen = "AFTER DELETE ON " + t + String.format(" WHEN %1$s.%2$s NOT NULL", "OLD", col);

        // The template holds %1$s where the trigger row goes. EXISTS gives 1 or 0, so the column
        // is recomputed from scratch each time instead of being toggled.
        final StringBuilder updateTriggerSqlBuilder = new StringBuilder()
                .append("UPDATE ").append(c)
                .append(" SET ").append(starred).append(" = EXISTS ")
                .append("(SELECT 1 ").append(starred)
                .append(" FROM ").append(t)
                .append(" WHERE ")
                .append(t).append(".").append(col)
                .append(" = %1$s.").append(col)
                .append("  AND ").append(t).append(".").append(type)
                .append(" = '").append(STAR).append("'")
                .append(" LIMIT 1")
                .append(")")
                .append(" WHERE ").append(c).append(".").append(cid)
                .append(" = %1$s.").append(col).append(";");

        // The same template is filled twice. An insert reads the new tag's conversation_id and a
        // delete reads the removed tag's. The SQL must contain no other % character, or
        // String.format will misread it.
        final String insertTriggerSql = String.format(updateTriggerSqlBuilder.toString(), "NEW");
        final String deleteTriggerSql = String.format(updateTriggerSqlBuilder.toString(), "OLD");

        final String tn = CONVO_STARRED_VALUE_CHANGED_STEM;
        sql.add(createTriggerSql(dbName, tn + "insert", insertTriggerWhen, insertTriggerSql));
        sql.add(createTriggerSql(dbName, tn + "delete", deleteTriggerWhen, deleteTriggerSql));
    }

    private void generateDropStarredConversationTriggersSql(List<String> sql, final String dbName) {
        final String tn = CONVO_STARRED_VALUE_CHANGED_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }

    /**
     * Keeps conversations.label_count equal to the number of tags on the conversation whose type
     * is 'label', 'private_label' or 'shared_label'.
     */
    private void generateCreateConversationLabelCountTriggersSql(List<String> sql, final String dbName) {
        final String t = "tags";
        final String c = "conversations";
        final String cid = "_id";
        final String col = "conversation_id";
        final String type = "type";
        final String LABEL = "label";
        final String PLABEL = "private_label";
        final String SLABEL = "shared_label";
        final String label_count = "label_count";

        final String insertTriggerWhen = "AFTER INSERT ON " + t + String.format(" WHEN %1$s.%2$s NOT NULL", "NEW", col);
        final String deleteTriggerWhen = "AFTER DELETE ON " + t + String.format(" WHEN %1$s.%2$s NOT NULL", "OLD", col);
        final String countClause = "COUNT(1)";
        // COUNT(1) yields a single aggregate row, so LIMIT 1 does not cap the number. Three
        // matching tags store 3, and removing one of them stores 2.
        final String updateTriggerSql = "UPDATE " + c +
                " SET " + label_count + " = " +
                "(SELECT " + countClause + " " +
                " FROM " + t +
                " WHERE " + t + "." + col +
                " = %1$s." + col + " " +

                " AND (" +
                t + "." + type +
                " = '" + LABEL + "'" +
                " OR " + t + "." + type +
                " = '" + PLABEL + "'" +
                " OR " + t + "." + type +
                " = '" + SLABEL + "' " +
                ")" +

                "LIMIT 1" +
                ") " +
                "WHERE " + c + "." + cid + " = %1$s." + col + ";";

        final String insertTriggerSql = String.format(updateTriggerSql, "NEW");
        final String deleteTriggerSql = String.format(updateTriggerSql, "OLD");

        final String tn = CONVO_LABEL_COUNT_VALUE_CHANGED_STEM;
        sql.add(createTriggerSql(dbName, tn + "insert", insertTriggerWhen, insertTriggerSql));
        sql.add(createTriggerSql(dbName, tn + "delete", deleteTriggerWhen, deleteTriggerSql));
    }

    private void generateDropConversationLabelCountTriggersSql(List<String> sql, final String dbName) {
        final String tn = CONVO_LABEL_COUNT_VALUE_CHANGED_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }

    /**
     * Keeps conversations.last_message_id pointing at the first message of the conversation under
     * the ORDER BY below. If a delete removes the last remaining message, the subquery finds no
     * row and the column becomes NULL.
     */
    private void generateCreateConversationLastMessageIdTriggersSql(List<String> sql, final String dbName) {
        final String m = "messages";
        final String c = "conversations";
        final String cid = "_id";
        final String mcid = "conversation_id";
        final String lmid = "last_message_id";
        final String created_at = "created_at";
        final String sent_at = "sent_at";
        final String sent = "sent";

        // Rows sort by sent ascending first, then by the newer created_at, then by the newer
        // sent_at. For example, a message with sent -1 is chosen ahead of one with sent 1 whatever
        // their timestamps.
        final String updateTriggerSql = "UPDATE " + c +
                " SET " + lmid + " = " +
                "(" +
                "SELECT " +
                cid +
                " FROM " + m +
                " WHERE " + m + "." + mcid +
                " = %1$s." + mcid + " " +
                "ORDER BY " +
                sent + " ASC," +
                created_at + " DESC," +
                sent_at + " DESC" +
                " LIMIT 1" +
                ") " +
                "WHERE " + c + "." + cid + " = %1$s." + mcid + ";";

        final String insertTriggerSql = String.format(updateTriggerSql, "NEW");
        final String deleteTriggerSql = String.format(updateTriggerSql, "OLD");

        final String tn = CONVO_LAST_MESSAGE_ID_STEM;
        sql.add(createTriggerSql(dbName, tn + "insert", "AFTER INSERT ON " + m, insertTriggerSql));
        // The update trigger fires only when sent, created_at or sent_at change, and uses the NEW
        // row's conversation. Changing only a message's conversation_id does not fire it.
        sql.add(createTriggerSql(dbName, tn + "update", "AFTER UPDATE OF " +
                sent + "," + created_at + "," + sent_at + " ON " + m, insertTriggerSql));
        // A delete recomputes from the conversation of the removed row, because no NEW row exists
        // then.
        sql.add(createTriggerSql(dbName, tn + "delete", "AFTER DELETE ON " + m, deleteTriggerSql));
    }

    private void generateDropConversationLastMessageIdTriggersSql(List<String> sql, final String dbName) {
        final String tn = CONVO_LAST_MESSAGE_ID_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
        sql.add(dropTriggerSql(dbName, tn + "update"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }

    /**
     * Runs after last_message_id changes on a conversation, including changes made by the triggers
     * above. It raises last_message_at to the chosen message's created_at, or its sent_at if
     * created_at is NULL.
     */
    private void generateCreateConversationLastMessageAtTriggersSql(List<String> sql, final String dbName) {
        final String m = "messages";
        final String c = "conversations";
        final String cid = "_id";
        final String sent_at = "sent_at";
        final String created_at = "created_at";
        final String lma = "last_message_at";
        final String lmi = "last_message_id";

        // Inside this subquery, created_at and sent_at refer to the messages row, because messages
        // is the innermost table.
        final String lastMessageCreatedAtSql = "SELECT" +
                " COALESCE(" + created_at + "," + sent_at + ")" +
                " FROM " + m +
                " WHERE " + m + "." + cid + " = NEW." + lmi;

        // Never moves last_message_at backwards.
        final String updateLastMessageAtSql = "UPDATE " + c +
                " SET " + lma + " = " +
                "MAX(" +
                "COALESCE(" + lma + "," + created_at + ")," +
                "(" + lastMessageCreatedAtSql + ")" +
                ") " +
                "WHERE " + c + "." + cid + " = NEW." + cid + ";";

        final String lastMessageAtStem = CONVO_LAST_MESSAGE_AT_STEM;
        // The WHEN clause skips the update when last_message_id has just been cleared to NULL, so
        // last_message_at keeps its old value. In the MAX expression above, the unqualified
        // created_at is the conversation's own, and it stands in for last_message_at while that
        // column is still NULL.
        sql.add(createTriggerSql(dbName, lastMessageAtStem + "update",
                "AFTER UPDATE OF " + lmi + " ON " + c + " WHEN NEW." + lmi + " IS NOT NULL",
                updateLastMessageAtSql));
    }

    private void generateDropConversationLastMessageAtTriggersSql(List<String> sql, final String dbName) {
        sql.add(dropTriggerSql(dbName, CONVO_LAST_MESSAGE_AT_STEM + "update"));
    }

    /**
     * Keeps conversations.latest_valid_until equal to the largest non-NULL valid_until among the
     * conversation's messages.
     */
    private void generateCreateConversationLatestValidUntilTriggersSql(List<String> sql, final String dbName) {
        final String m = "messages";
        final String c = "conversations";
        final String cid = "_id";
        final String mcid = "conversation_id";
        final String col = "valid_until";
        final String lvu = "latest_valid_until";
        // The guards fire insert and update only when the new value is non-NULL, and delete only
        // when the removed value was non-NULL. Setting valid_until to NULL therefore does not
        // recompute the conversation.
        final String newValidUntilIsNotNull = String.format("%1$s.%2$s IS NOT NULL", "NEW", col);
        final String oldValidUntilIsNotNull = String.format("%1$s.%2$s IS NOT NULL", "OLD", col);
        final String insertTriggerWhen = "AFTER INSERT ON " + m + " WHEN " + newValidUntilIsNotNull;
        final String updateTriggerWhen = "AFTER UPDATE OF " + col + " ON " + m + " WHEN " + newValidUntilIsNotNull;
        final String deleteTriggerWhen = "AFTER DELETE ON " + m + " WHEN " + oldValidUntilIsNotNull;

        // MAX over zero remaining rows gives NULL. For example, deleting the only message with a
        // valid_until clears the column.
        final String updateTriggerSql = "UPDATE " + c +
                " SET " + lvu + " = " +
                "(" +
                "SELECT " +
                "MAX(" + col + ")" +
                " FROM " + m +
                " WHERE " + m + "." + mcid +
                " = %1$s." + mcid +
                " AND " + m + "." + col +
                " IS NOT NULL" +
                ") " +
                "WHERE " + c + "." + cid + " = %1$s." + mcid + ";";

        final String insertTriggerSql = String.format(updateTriggerSql, "NEW");
        final String deleteTriggerSql = String.format(updateTriggerSql, "OLD");

        final String tn = CONVO_LATEST_VALID_UNTIL_STEM;
        sql.add(createTriggerSql(dbName, tn + "insert", insertTriggerWhen, insertTriggerSql));
        // The update trigger reuses the NEW-filled body, because the row that changed is the new
        // one.
        sql.add(createTriggerSql(dbName, tn + "update", updateTriggerWhen, insertTriggerSql));
        sql.add(createTriggerSql(dbName, tn + "delete", deleteTriggerWhen, deleteTriggerSql));
    }

    private void generateDropConversationLatestValidUntilTriggersSql(List<String> sql, final String dbName) {
        final String tn = CONVO_LATEST_VALID_UNTIL_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
        sql.add(dropTriggerSql(dbName, tn + "update"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }

    /**
     * When a recipient row switches read from -1 to 1, its message gets unread = -1. Any other
     * transition, such as 1 back to -1, leaves messages.unread unchanged.
     */
    private void generateCreateMessageClearUnreadTriggersSql(List<String> sql, final String dbName) {
        final String m = "messages";
        final String mr = "message_recipients";
        final String col = "read";
        final String READ = "1";
        final String UNREAD = "-1";
        final String UNREAD_CHECK = "unread";
        final String mid = "message_id";
        final String cid = "_id";

        final String updateTriggerWhen = "AFTER UPDATE OF " + col + " ON " + mr + " WHEN " +
                "OLD." + col + " = " + UNREAD +
                " AND " + "NEW." + col + " = " + READ;
        // Writing messages.unread can in turn fire the callout-count update trigger, which listens
        // to that column.
        final String updateTriggerSql = "UPDATE " + m +
                " SET " + UNREAD_CHECK + " = -1" +
                " WHERE " + m + "." + cid +
                " = " + "NEW." + mid + ";";

        final String tn = MESSAGE_CLEAR_UNREAD_STEM;
        sql.add(createTriggerSql(dbName, tn + "update", updateTriggerWhen, updateTriggerSql));
    }

    private void generateDropMessageClearUnreadTriggersSql(List<String> sql, final String dbName) {
        final String tn = MESSAGE_CLEAR_UNREAD_STEM;
        sql.add(dropTriggerSql(dbName, tn + "update"));
    }

    /**
     * Keeps messages.starred in step with 'star' tags on the message, through the shared helper
     * below.
     */
    private void generateCreateMessageStarredTriggersSql(List<String> sql, final String dbName) {
        final String STAR = "star";
        final String mcol = "starred";
        final String tn = MESSAGE_STARRED_VALUE_CHANGED_STEM;
        generateCreateMessageTypeTriggersSql(sql, dbName, mcol, STAR, tn);
    }

    private void generateDropMessageStarredTriggersSql(List<String> sql, final String dbName) {
        final String tn = MESSAGE_STARRED_VALUE_CHANGED_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }

    /**
     * Keeps messages.pinned in step with 'pin' tags on the message, through the same helper.
     */
    private void generateCreateMessagePinnedTriggersSql(List<String> sql, final String dbName) {
        final String PIN = "pin";
        final String mcol = "pinned";
        final String tn = MESSAGE_PINNED_VALUE_CHANGED_STEM;
        generateCreateMessageTypeTriggersSql(sql, dbName, mcol, PIN, tn);
    }

    private void generateDropMessagePinnedTriggersSql(List<String> sql, final String dbName) {
        final String tn = MESSAGE_PINNED_VALUE_CHANGED_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }

    /**
     * Creates an insert and a delete trigger on tags that set messages.<mcol> to 1 or 0. The value
     * depends on whether any tag of the given type with no attachment_id is left for the message.
     * tablePrefix is the trigger-name stem; the matching drop methods remove the same two
     * suffixes.
     */
    private void generateCreateMessageTypeTriggersSql(List<String> sql, final String dbName,
                                                      final String mcol, final String type, final String tablePrefix) {
        final String m = "messages";
        final String cid = "_id";
        final String t = "tags";
        final String col = "message_id";
        final String count_col = "attachment_id";
        final String tcol = "type";
        final String TYPE = type;

        // Tags with a NULL message_id fire neither trigger.
        final String updateTriggerWhen = "AFTER INSERT ON " + t +
                String.format(" WHEN %1$s.%2$s NOT NULL", "NEW", col);
        final String deleteTriggerWhen = "AFTER DELETE ON " + t +
                String.format(" WHEN %1$s.%2$s NOT NULL", "OLD", col);

        // Only tags on the message itself count, not tags on its attachments.
        final String triggerSql = "UPDATE " + m + " SET " + mcol + " = EXISTS " +
                "(SELECT 1 " + mcol +
                " FROM " + t +
                " WHERE " + t + "." + col +
                " = %1$s." + col + " " +

                " AND " + t + "." + tcol +
                " = '" + TYPE + "' " +

                " AND " + t + "." + count_col +
                " IS NULL LIMIT 1) WHERE " + m + "." + cid + " = %1$s." + col + ";";

        // The insert trigger reads the new tag's message_id and the delete trigger reads the
        // removed tag's.
        final String insertTriggerSql = String.format(triggerSql, "NEW");
        final String deleteTriggerSql = String.format(triggerSql, "OLD");

        final String tn = tablePrefix;
        sql.add(createTriggerSql(dbName, tn + "insert", updateTriggerWhen, insertTriggerSql));
        sql.add(createTriggerSql(dbName, tn + "delete", deleteTriggerWhen, deleteTriggerSql));
    }

    private void generateCreateAttachmentLabelCountTriggersSql(List<String> sql, final String dbName) {
        final String LABEL = "label";
        final String ATTACHMENT_LABEL_COUNT = "label_count";
        final String tablePrefix = ATTACHMENT_LABEL_COUNT_VALUE_CHANGED_STEM;
        generateCreateAttachmentCountTriggersSql(sql, dbName, ATTACHMENT_LABEL_COUNT, LABEL, tablePrefix);
    }

    private void generateCreateAttachmentStarCountTriggersSql(List<String> sql, final String dbName) {
        final String STAR = "star";
        final String ATTACHMENT_STAR_COUNT = "star_count";
        final String tablePrefix = ATTACHMENT_STAR_COUNT_VALUE_CHANGED_STEM;
        generateCreateAttachmentCountTriggersSql(sql, dbName, ATTACHMENT_STAR_COUNT, STAR, tablePrefix);
    }

    private void generateCreateAttachmentPinCountTriggersSql(List<String> sql, final String dbName) {
        final String PIN = "pin";
        final String ATTACHMENT_PIN_COUNT = "pin_count";
        final String tablePrefix = ATTACHMENT_PIN_COUNT_VALUE_CHANGED_STEM;
        generateCreateAttachmentCountTriggersSql(sql, dbName, ATTACHMENT_PIN_COUNT, PIN, tablePrefix);
    }

    private void generateDropAttachmentLabelCountTriggersSql(List<String> sql, final String dbName) {
        final String tn = ATTACHMENT_LABEL_COUNT_VALUE_CHANGED_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }

    private void generateDropAttachmentStarCountTriggersSql(List<String> sql, final String dbName) {
        final String tn = ATTACHMENT_STAR_COUNT_VALUE_CHANGED_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }

    private void generateDropAttachmentPinCountTriggersSql(List<String> sql, final String dbName) {
        final String tn = ATTACHMENT_PIN_COUNT_VALUE_CHANGED_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }

    /**
     * Creates an insert and a delete trigger on tags that store, in message_attachments.<mcol>,
     * how many tags of the given type the attachment has. Label, star and pin counts all go
     * through here with different columns, types and stems.
     */
    private void generateCreateAttachmentCountTriggersSql(List<String> sql, final String dbName,
                                                          final String mcol, final String type, final String triggerPrefix) {
        final String ma = "message_attachments";
        final String cid = "_id";
        final String t = "tags";
        final String col = "attachment_id";
        final String tcol = "type";
        final String TYPE = type;

        final String countClause = "COUNT(1)";

        final String updateTriggerWhen = "AFTER INSERT ON " + t +
                String.format(" WHEN %1$s.%2$s NOT NULL", "NEW", col);
        final String deleteTriggerWhen = "AFTER DELETE ON " + t +
                String.format(" WHEN %1$s.%2$s NOT NULL", "OLD", col);

        // COUNT with LIMIT 1 still returns the full count, since the aggregate is a single row. An
        // attachment with two 'star' tags gets star_count 2.
        final String triggerSql = "UPDATE " + ma + " SET " + mcol + " = " +
                "(SELECT " + countClause +
                "  FROM " + t +
                " WHERE " + t + "." + col +
                " = %1$s." + col +

                " AND " + t + "." + tcol +
                " = '" + TYPE + "'" +

                " LIMIT 1) WHERE " + ma + "." + cid + " = %1$s." + col + ";";

        final String insertTriggerSql = String.format(triggerSql, "NEW");
        final String deleteTriggerSql = String.format(triggerSql, "OLD");

        final String tn = triggerPrefix;
        // Tags with a NULL attachment_id are filtered out by the WHEN clauses, so message-level
        // tags leave these counts alone.
        sql.add(createTriggerSql(dbName, tn  + "insert", updateTriggerWhen, insertTriggerSql));
        sql.add(createTriggerSql(dbName, tn  + "delete", deleteTriggerWhen, deleteTriggerSql));
    }

    /**
     * Keeps conversations.callout_count equal to the number of the conversation's messages with
     * both callout = 1 and unread = 1.
     */
    private void generateCreateCalloutCountTriggersSql(List<String> sql, final String dbName) {
        final String m = "messages";
        final String c = "conversations";
        final String cid = "_id";
        final String col = "conversation_id";
        final String unread = "unread";
        final String callout = "callout";
        final String callout_count = "callout_count";

        // Qualified column names used to build the WHEN conditions that compare the old and new
        // rows.
        final String newUnread = String.format("%1$s.%2$s", "NEW", unread);
        final String oldUnread = String.format("%1$s.%2$s", "OLD", unread);
        final String newCallout = String.format("%1$s.%2$s", "NEW", callout);
        final String oldCallout = String.format("%1$s.%2$s", "OLD", callout);

        final String countClause = "COUNT(1)";
        // Recounts only when unread or callout really changed value. A change to or from NULL
        // makes the comparison NULL, and then the WHEN condition does not fire.
        final String updateTriggerWhen = "AFTER UPDATE OF " + unread + ", " + callout + " ON " + m +
                " WHEN NOT " + oldUnread + " = " + newUnread +
                " OR NOT " + oldCallout + " = " + newCallout;
        // A delete can lower the count only when the removed message was counted, so other deletes
        // skip the recount.
        final String deleteTriggerWhen = "AFTER DELETE ON " + m +
                " WHEN " + oldUnread + " = 1 AND " + oldCallout + " = 1";

        final String triggerSql = "UPDATE " + c +
                " SET " + callout_count + " = " +
                "(SELECT " + countClause +
                "  FROM " + m +
                " WHERE " + m + "." + col +
                " = %1$s." + col +
                " AND " + m + "." + callout +
                " = 1 " +
                " AND " + m + "." + unread +
                " = 1" +
                " LIMIT 1" +
                ") WHERE " + c + "." + cid + " = %1$s." + col + ";";

        final String createTriggerSql = String.format(triggerSql, "NEW");
        final String deleteTriggerSql = String.format(triggerSql, "OLD");

        final String tn = CONVO_CALLOUT_COUNT_CHANGE_STEM;
        // The update body uses NEW. A message whose conversation_id changes is recounted only in
        // its new conversation.
        sql.add(createTriggerSql(dbName, tn + "update", updateTriggerWhen, createTriggerSql));
        sql.add(createTriggerSql(dbName, tn + "delete", deleteTriggerWhen, deleteTriggerSql));
    }

    private void generateDropCalloutCountTriggersSql(List<String> sql, final String dbName) {
        final String tn = CONVO_CALLOUT_COUNT_CHANGE_STEM;
        sql.add(dropTriggerSql(dbName, tn + "update"));
        sql.add(dropTriggerSql(dbName, tn + "delete"));
    }

    /**
     * When a message's cipher_count is updated while both its attachment_count and cipher_count
     * are positive, every attachment of that message gets decrypt_failed = -1.
     */
    private void generateCreateMessageAttachmentDecryptFailedTrigger(List<String> sql, final String dbName) {
        final String m = "messages";
        final String a_count = "attachment_count";
        final String c_count = "cipher_count";
        final String decrypt_failed = "decrypt_failed";
        final String ma = "message_attachments";
        final String mid = "message_id";
        final String cid = "_id";

        // Only updates that list cipher_count fire this trigger. Inserting a message with both
        // counts already positive does not fire it.
        final String updateTriggerWhen = "AFTER UPDATE OF " + c_count + " ON " + m +
                " WHEN NEW." + a_count + " > 0" +
                " AND NEW." + c_count + " > 0";

        final String updateTriggerSql = "UPDATE " + ma +
                " SET " + decrypt_failed + " = -1" +
                " WHERE " + ma + "." + mid + " = " + "NEW." + cid + ";";

        final String tn = ATTACHMENT_DECRYPT_FAILED_VALUE_CHANGED_STEM;
        sql.add(createTriggerSql(dbName, tn + "update", updateTriggerWhen, updateTriggerSql));
    }

    private void generateDropMessageAttachmentDecryptFailedTriggersSql(List<String> sql, final String dbName) {
        final String tn = ATTACHMENT_DECRYPT_FAILED_VALUE_CHANGED_STEM;
        sql.add(dropTriggerSql(dbName, tn + "update"));
    }

    /**
     * Keeps conversations.call_status equal to the number of the conversation's conference calls
     * that have no finished_at and have status 'started'.
     */
    private void generateCreateCallStatusCountTriggersSql(List<String> sql, final String dbName) {
        final String c = "conversations";
        final String cc = "conference_calls";
        final String cid = "_id";
        final String col = "conversation_id";
        final String finished_at = "finished_at";
        final String status = "status";
        final String STARTED = "started";
        final String call_status = "call_status";

        // Updates fire only for changes to finished_at or status. For example, setting finished_at
        // on a started call lowers the count by one.
        final String updateTriggerWhen = "AFTER UPDATE OF " + finished_at + ", " + status + " ON " + cc;

        final String insertTriggerWhen = "AFTER INSERT ON " + cc;
        final String deleteTriggerWhen = "AFTER DELETE ON " + cc;

        // Counts unfinished, started calls of the conversation.
        final String updateCallStatusSql = "UPDATE " + c +
                " SET " + call_status + " = " +
                "(SELECT COUNT(1) " +
                " FROM " + cc +
                " WHERE " + cc + "." + col +
                " = %1$s." + col +
                " AND " + cc + "." + finished_at +
                " IS NULL" +
                " AND " + cc + "." + status +
                " == '" + STARTED + "'"+
                " LIMIT 1" +
                ") WHERE " + c + "." + cid + " = %1$s." + col + ";";

        final String newUpdateTriggerSql = String.format(updateCallStatusSql, "NEW");
        final String oldUpdateTriggerSql = String.format(updateCallStatusSql, "OLD");

        final String tn = CONVO_UPDATE_CALL_STATUS_CHANGE_STEM;
        // Insert and update use the NEW row's conversation, and delete uses the removed row's.
        sql.add(createTriggerSql(dbName, tn + "update", updateTriggerWhen, newUpdateTriggerSql));
        sql.add(createTriggerSql(dbName, tn + "insert", insertTriggerWhen, newUpdateTriggerSql));
        sql.add(createTriggerSql(dbName, tn + "delete", deleteTriggerWhen, oldUpdateTriggerSql));
    }

    private void generateDropCallStatusCountTriggersSql(List<String> sql, final String dbName) {
        final String tn = CONVO_UPDATE_CALL_STATUS_CHANGE_STEM;
        sql.add(dropTriggerSql(dbName, tn + "update"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
        sql.add(dropTriggerSql(dbName, tn + "delete"));
    }

    /**
     * On each call insert, and on each update of a call's created_at, the call becomes the
     * conversation's last call when its created_at sorts after the stored last_call_at.
     */
    private void generateCreateConversationLastCallIdTriggersSql(List<String> sql, final String dbName) {
        final String cc = "conference_calls";
        final String c = "conversations";
        final String cid = "_id";
        final String conid = "conversation_id";
        final String created_at = "created_at";
        final String ccid = "last_call_id";
        final String cca = "last_call_at";

        // Only a newer call replaces the conversation's last call.
        final String updateCallStatusSql = "UPDATE " + c +

                " SET " + ccid + " = " + " %1$s." + cid + ", " + cca + " = %1$s." + created_at +
                " WHERE " + c + "." + cid + " = %1$s." + conid +
                " AND ifnull(" + c + "." + cca + ",'') < %1$s." + created_at +
                ";";


        // Only a NEW form is built, because neither trigger here handles deletes. Deletes are
        // covered by the last-call-delete trigger.
        final String newUpdateTriggerSql = String.format(updateCallStatusSql, "NEW");

        final String tn = CONVO_LAST_CALL_ID_STEM;
        sql.add(createTriggerSql(dbName, tn + "insert", "AFTER INSERT ON " + cc, newUpdateTriggerSql));
        // An update that moves the current last call's created_at earlier fails the comparison, so
        // last_call_at keeps its previous value.
        sql.add(createTriggerSql(dbName, tn + "update", "AFTER UPDATE OF " + created_at + "  ON " + cc, newUpdateTriggerSql));
    }

    private void generateDropConversationLastCallIdTriggersSql(List<String> sql, final String dbName) {
        final String tn = CONVO_LAST_CALL_ID_STEM;
        sql.add(dropTriggerSql(dbName, tn + "update"));
        sql.add(dropTriggerSql(dbName, tn + "insert"));
    }


    /**
     * When the recorded last call is deleted, clears both last_call_id and last_call_at. Deleting
     * any other call leaves them alone. The columns stay NULL until another call is inserted or
     * its created_at is updated.
     */
    private void generateCreateConversationLastCallDeleteTriggersSql(List<String> sql, final String dbName) {

        final String cc = "conference_calls";
        final String c = "conversations";
        final String cid = "_id";
        final String conid = "conversation_id";
        final String ccid = "last_call_id";
        final String cca = "last_call_at";

        // Matching on both conversation_id and last_call_id ensures only the conversation that
        // pointed at the deleted call is changed.
        final String updateCallStatusSql = "UPDATE " + c +

                " SET " + ccid + " = " + "NULL," + cca + " = NULL" +

                " WHERE " + c + "." + cid + " = %1$s." + conid +

                " AND " + c + "." + ccid + " = %1$s." + cid +

                ";";

        final String oldUpdateTriggerSql = String.format(updateCallStatusSql, "OLD");

        final String tn = CONVO_LAST_CALL_DELETE_STEM;
        sql.add(createTriggerSql(dbName, tn + "delete", "AFTER DELETE ON " + cc, oldUpdateTriggerSql));
    }

    private void generateDropConversationLastCallDeleteTriggersSql(List<String> sql, final String dbName) {
        final String tn = CONVO_LAST_CALL_DELETE_STEM;
        sql.add(dropTriggerSql(dbName, tn + "delete"));
    }

    /**
     * Produces CREATE TRIGGER IF NOT EXISTS [dbName.]name <event> BEGIN <body> END;. With dbName
     * "aux", the name is written as aux.name; a null dbName leaves it unqualified. The body must
     * already end in ';' after each statement. Because of IF NOT EXISTS, an existing trigger with
     * the same name is kept as is, so a changed body only takes effect after the drop SQL has run.
     */
    private String createTriggerSql(String dbName, String triggerName, String triggerWhen, String triggerSql) {
        final StringBuilder builder = new StringBuilder("CREATE TRIGGER IF NOT EXISTS ");
        if (dbName != null) {
            builder.append(dbName).append(".");
        }
        return builder.append(triggerName)
                .append(" ").append(triggerWhen).append(" BEGIN ").append(triggerSql).append(" END;")
                .toString();
    }

    /**
     * Produces DROP TRIGGER IF EXISTS [dbName.]name with no trailing semicolon. For example, a
     * null dbName and the name "update_call_status_delete" give DROP TRIGGER IF EXISTS
     * update_call_status_delete.
     */
    private String dropTriggerSql(String dbName, String triggerName) {
        final StringBuilder builder = new StringBuilder("DROP TRIGGER IF EXISTS ");
        if (dbName != null) {
            builder.append(dbName).append(".");
        }
        return builder.append(triggerName).toString();
    }

    /**
     * Builds the trigger body that sets conversations.member_names to the display names of the NEW
     * row's conversation, joined with ", ". It reads members-view rows whose removed column is -1,
     * joined to contacts, and drops contacts whose owner_id equals their user_id. Two such names X
     * and Y give "X, Y".
     */
    private String generateUpdateConversationMemberNamesSql() {
        final String cv = "conversation_members_view";
        final String conv = "conversations";
        final String c = "contacts";
        final String conversationId = "conversation_id";
        final String ci = "_id";
        final String rm = "removed";
        final String dn = "display_name";
        final String UN = "member_names";
        final String cid = "contact_id";
        final String con = "_id";
        final String oldOrNew = "NEW";

        // Compared with the view's removed column. It is the same -1 that the avatar statement
        // uses for its member filter.
        final String trueValue = "-1";
        // Names of the current members other than the owner.
        final StringBuilder sb = new StringBuilder()
                .append("UPDATE ")
                .append(conv)
                .append(" SET ").append(UN)
                .append(" = (SELECT ")
                .append("GROUP_CONCAT(" + T1 + "." + dn)
                .append(", '")
                .append(", ")
                .append("')")
                .append(" FROM ")
                .append(cv + " " + T1).append(",")
                .append(c + " " + T2)
                .append(" WHERE ")
                .append(T1D).append(conversationId)
                .append(" = %1$s.").append(conversationId)
                .append(" AND ").append(T1D).append(rm)
                .append(" = ").append(trueValue)
                .append(" AND ")
                .append(T1D).append(cid)
                .append(" = ").append(T2D).append(con)
                .append(" AND ").append(T2D).append("owner_id")
                .append(" != ").append(T2D).append("user_id")
                .append(")")
                .append(" WHERE ").append(conv).append(".").append(ci).append(" = %1$s.").append(conversationId).append(";");
        // Fills both %1$s slots with NEW, so every trigger that uses this body must fire on an
        // insert or update that has a NEW row.
        return String.format(sb.toString(), oldOrNew);
    }
}
