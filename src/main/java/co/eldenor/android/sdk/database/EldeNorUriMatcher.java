/*
 * Maps content URIs to database tables and views through an Android UriMatcher. The constructor
 * fills a list of entries, each pairing an integer code with a path pattern and a table or view
 * name. init then registers every pattern under a given authority, and matchEntry turns an
 * incoming URI back into its entry by using the matched code as a list index. init must run before
 * matchEntry, or no URI matches and every lookup throws. Each name appears twice: once as a
 * collection path and once with a trailing numeric segment for a single row.
 */
package co.eldenor.android.sdk.database;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends UriMatcher so that the patterns it matches and the table metadata looked up after a
 * match both come from the single list mMatcherEntries.
 */
public class EldeNorUriMatcher extends UriMatcher {
    private static final String TAG = "co.eldenor.android.sdk.database.EldeNorUriMatcher";

    /**
     * Filled once in the constructor and only read afterwards; an entry's position in this list is
     * its code.
     */
    private final List<Entry> mMatcherEntries = new ArrayList<Entry>();

    /**
     * Describes one URI pattern: the code registered for it, the table or view it targets, whether
     * it addresses a single row, and whether the target is a view. The private constructor means
     * only EldeNorUriMatcher creates entries, while the package-private fields can be read by
     * other classes in this package.
     */
    public static final class Entry {
        final int code;
        final String table;
        final String path;
        final boolean isResource;
        final boolean isView;

        private Entry(int code, String path, String table, boolean isView) {
            this.code = code;
            this.path = path;
            this.table = table;
            this.isResource = path.endsWith("/#");
            this.isView = isView;
        }
    }

    public EldeNorUriMatcher() {
        // NO_MATCH is the code UriMatcher returns for any URI that no registered pattern fits;
        // matchEntry checks for it.
        super(UriMatcher.NO_MATCH);
        // Entries are built here but not registered yet, because the authority is only supplied
        // later through init.
        createMatcherEntries();
    }

    /**
     * Registers every entry's path under the authority with that entry's code. Calling it again
     * with a second authority registers the same codes there too, so a users URI under either
     * authority resolves to the same entry.
     */
    public void init(String authority) {
        for (Entry entry : mMatcherEntries) {
            addURI(authority, entry.path, entry.code);
        }
    }

    public Entry matchEntry(Uri uri) {
        int code = match(uri);
        // The upper bound guards the list lookup below. Codes registered here are all indexes
        // below the list size, so this only rejects a code the list does not hold, such as one
        // another caller added through the inherited addURI.
        if (code == NO_MATCH || code >= mMatcherEntries.size()) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        return mMatcherEntries.get(code);
    }

    // Entry codes equal their index in mMatcherEntries, which matchEntry relies on.
    private void createMatcherEntries() {
        // Table entries come in pairs: an even code for the whole table, then the next odd code
        // for one row by id. All of them have isView false.
        mMatcherEntries.add(new Entry(0, "*/users", "users", false));
        mMatcherEntries.add(new Entry(1, "*/users/#", "users", false));
        mMatcherEntries.add(new Entry(2, "*/auditors", "auditors", false));
        mMatcherEntries.add(new Entry(3, "*/auditors/#", "auditors", false));
        mMatcherEntries.add(new Entry(4, "*/avatars", "avatars", false));
        mMatcherEntries.add(new Entry(5, "*/avatars/#", "avatars", false));
        mMatcherEntries.add(new Entry(6, "*/clients", "clients", false));
        mMatcherEntries.add(new Entry(7, "*/clients/#", "clients", false));
        mMatcherEntries.add(new Entry(8, "*/contacts", "contacts", false));
        mMatcherEntries.add(new Entry(9, "*/contacts/#", "contacts", false));
        mMatcherEntries.add(new Entry(10, "*/contact_phones", "contact_phones", false));
        mMatcherEntries.add(new Entry(11, "*/contact_phones/#", "contact_phones", false));
        mMatcherEntries.add(new Entry(12, "*/contact_emails", "contact_emails", false));
        mMatcherEntries.add(new Entry(13, "*/contact_emails/#", "contact_emails", false));
        mMatcherEntries.add(new Entry(14, "*/conversations", "conversations", false));
        mMatcherEntries.add(new Entry(15, "*/conversations/#", "conversations", false));
        mMatcherEntries.add(new Entry(16, "*/conversation_members", "conversation_members", false));
        mMatcherEntries.add(new Entry(17, "*/conversation_members/#", "conversation_members", false));
        mMatcherEntries.add(new Entry(18, "*/conversation_groups", "conversation_groups", false));
        mMatcherEntries.add(new Entry(19, "*/conversation_groups/#", "conversation_groups", false));
        mMatcherEntries.add(new Entry(20, "*/devices", "devices", false));
        mMatcherEntries.add(new Entry(21, "*/devices/#", "devices", false));
        mMatcherEntries.add(new Entry(22, "*/groups", "groups", false));
        mMatcherEntries.add(new Entry(23, "*/groups/#", "groups", false));
        mMatcherEntries.add(new Entry(24, "*/group_members", "group_members", false));
        mMatcherEntries.add(new Entry(25, "*/group_members/#", "group_members", false));
        mMatcherEntries.add(new Entry(26, "*/invites", "invites", false));
        mMatcherEntries.add(new Entry(27, "*/invites/#", "invites", false));
        mMatcherEntries.add(new Entry(28, "*/keys", "keys", false));
        mMatcherEntries.add(new Entry(29, "*/keys/#", "keys", false));
        mMatcherEntries.add(new Entry(30, "*/messages", "messages", false));
        mMatcherEntries.add(new Entry(31, "*/messages/#", "messages", false));
        mMatcherEntries.add(new Entry(32, "*/message_recipients", "message_recipients", false));
        mMatcherEntries.add(new Entry(33, "*/message_recipients/#", "message_recipients", false));
        mMatcherEntries.add(new Entry(34, "*/message_attachments", "message_attachments", false));
        mMatcherEntries.add(new Entry(35, "*/message_attachments/#", "message_attachments", false));
        mMatcherEntries.add(new Entry(36, "*/message_ciphers", "message_ciphers", false));
        mMatcherEntries.add(new Entry(37, "*/message_ciphers/#", "message_ciphers", false));
        mMatcherEntries.add(new Entry(38, "*/transactions", "transactions", false));
        mMatcherEntries.add(new Entry(39, "*/transactions/#", "transactions", false));
        mMatcherEntries.add(new Entry(40, "*/organizations", "organizations", false));
        mMatcherEntries.add(new Entry(41, "*/organizations/#", "organizations", false));
        mMatcherEntries.add(new Entry(42, "*/org_enrollments", "org_enrollments", false));
        mMatcherEntries.add(new Entry(43, "*/org_enrollments/#", "org_enrollments", false));
        mMatcherEntries.add(new Entry(44, "*/policy_statements", "policy_statements", false));
        mMatcherEntries.add(new Entry(45, "*/policy_statements/#", "policy_statements", false));
        mMatcherEntries.add(new Entry(46, "*/management_actions", "management_actions", false));
        mMatcherEntries.add(new Entry(47, "*/management_actions/#", "management_actions", false));
        mMatcherEntries.add(new Entry(48, "*/registrations", "registrations", false));
        mMatcherEntries.add(new Entry(49, "*/registrations/#", "registrations", false));
        mMatcherEntries.add(new Entry(50, "*/environments", "environments", false));
        mMatcherEntries.add(new Entry(51, "*/environments/#", "environments", false));
        mMatcherEntries.add(new Entry(52, "*/tags", "tags", false));
        mMatcherEntries.add(new Entry(53, "*/tags/#", "tags", false));
        mMatcherEntries.add(new Entry(54, "*/tag_groups", "tag_groups", false));
        mMatcherEntries.add(new Entry(55, "*/tag_groups/#", "tag_groups", false));
        mMatcherEntries.add(new Entry(56, "*/message_mentions", "message_mentions", false));
        mMatcherEntries.add(new Entry(57, "*/message_mentions/#", "message_mentions", false));
        mMatcherEntries.add(new Entry(58, "*/conference_callers", "conference_callers", false));
        mMatcherEntries.add(new Entry(59, "*/conference_callers/#", "conference_callers", false));
        mMatcherEntries.add(new Entry(60, "*/conference_calls", "conference_calls", false));
        mMatcherEntries.add(new Entry(61, "*/conference_calls/#", "conference_calls", false));
        mMatcherEntries.add(new Entry(62, "*/conference_users", "conference_users", false));
        // The last table pair ends at 63, so the first view entry must take code 64 to keep codes
        // equal to list positions.
        mMatcherEntries.add(new Entry(63, "*/conference_users/#", "conference_users", false));

        // Views follow the same even/odd pairing from 64 upward and are marked isView true.
        mMatcherEntries.add(new Entry(64, "*/messaging_contacts_view", "messaging_contacts_view", true));
        mMatcherEntries.add(new Entry(65, "*/messaging_contacts_view/#", "messaging_contacts_view", true));
        mMatcherEntries.add(new Entry(66, "*/active_conversations_view", "active_conversations_view", true));
        mMatcherEntries.add(new Entry(67, "*/active_conversations_view/#", "active_conversations_view", true));
        mMatcherEntries.add(new Entry(68, "*/conversation_attachments_view", "conversation_attachments_view", true));
        mMatcherEntries.add(new Entry(69, "*/conversation_attachments_view/#", "conversation_attachments_view", true));
        mMatcherEntries.add(new Entry(70, "*/conversation_messages_view", "conversation_messages_view", true));
        mMatcherEntries.add(new Entry(71, "*/conversation_messages_view/#", "conversation_messages_view", true));
        mMatcherEntries.add(new Entry(72, "*/conversation_members_view", "conversation_members_view", true));
        mMatcherEntries.add(new Entry(73, "*/conversation_members_view/#", "conversation_members_view", true));
        mMatcherEntries.add(new Entry(74, "*/conversation_groups_view", "conversation_groups_view", true));
        mMatcherEntries.add(new Entry(75, "*/conversation_groups_view/#", "conversation_groups_view", true));
        mMatcherEntries.add(new Entry(76, "*/active_groups_view", "active_groups_view", true));
        mMatcherEntries.add(new Entry(77, "*/active_groups_view/#", "active_groups_view", true));
        mMatcherEntries.add(new Entry(78, "*/group_conversations_view", "group_conversations_view", true));
        mMatcherEntries.add(new Entry(79, "*/group_conversations_view/#", "group_conversations_view", true));
        mMatcherEntries.add(new Entry(80, "*/group_members_view", "group_members_view", true));
        mMatcherEntries.add(new Entry(81, "*/group_members_view/#", "group_members_view", true));
        mMatcherEntries.add(new Entry(82, "*/contact_invites_view", "contact_invites_view", true));
        mMatcherEntries.add(new Entry(83, "*/contact_invites_view/#", "contact_invites_view", true));
        mMatcherEntries.add(new Entry(84, "*/message_recipients_view", "message_recipients_view", true));
        mMatcherEntries.add(new Entry(85, "*/message_recipients_view/#", "message_recipients_view", true));
        mMatcherEntries.add(new Entry(86, "*/message_attachments_view", "message_attachments_view", true));
        mMatcherEntries.add(new Entry(87, "*/message_attachments_view/#", "message_attachments_view", true));
        mMatcherEntries.add(new Entry(88, "*/client_details_view", "client_details_view", true));
        mMatcherEntries.add(new Entry(89, "*/client_details_view/#", "client_details_view", true));
        mMatcherEntries.add(new Entry(90, "*/org_enrollments_view", "org_enrollments_view", true));
        mMatcherEntries.add(new Entry(91, "*/org_enrollments_view/#", "org_enrollments_view", true));
        mMatcherEntries.add(new Entry(92, "*/notification_messages_view", "notification_messages_view", true));
        mMatcherEntries.add(new Entry(93, "*/notification_messages_view/#", "notification_messages_view", true));
        mMatcherEntries.add(new Entry(94, "*/tags_view", "tags_view", true));
        mMatcherEntries.add(new Entry(95, "*/tags_view/#", "tags_view", true));
        mMatcherEntries.add(new Entry(96, "*/selected_conversations_view", "selected_conversations_view", true));
        mMatcherEntries.add(new Entry(97, "*/selected_conversations_view/#", "selected_conversations_view", true));
        mMatcherEntries.add(new Entry(98, "*/selected_messages_view", "selected_messages_view", true));
        mMatcherEntries.add(new Entry(99, "*/selected_messages_view/#", "selected_messages_view", true));
        mMatcherEntries.add(new Entry(100, "*/related_tag_groups_view", "related_tag_groups_view", true));
        mMatcherEntries.add(new Entry(101, "*/related_tag_groups_view/#", "related_tag_groups_view", true));
        mMatcherEntries.add(new Entry(102, "*/selected_attachments_view", "selected_attachments_view", true));
        mMatcherEntries.add(new Entry(103, "*/selected_attachments_view/#", "selected_attachments_view", true));
        mMatcherEntries.add(new Entry(104, "*/message_mentions_view", "message_mentions_view", true));
        mMatcherEntries.add(new Entry(105, "*/message_mentions_view/#", "message_mentions_view", true));
        mMatcherEntries.add(new Entry(106, "*/media_library_attachments_view", "media_library_attachments_view", true));
        mMatcherEntries.add(new Entry(107, "*/media_library_attachments_view/#", "media_library_attachments_view", true));
        mMatcherEntries.add(new Entry(108, "*/call_history_view", "call_history_view", true));
        mMatcherEntries.add(new Entry(109, "*/call_history_view/#", "call_history_view", true));
        mMatcherEntries.add(new Entry(110, "*/reactions_view", "reactions_view", true));
        // The highest code is 111, so the list holds 112 entries. A new entry must be appended
        // with code 112 so that matchEntry's index lookup finds it and the size check lets it
        // through.
        mMatcherEntries.add(new Entry(111, "*/reactions_view/#", "reactions_view", true));
    }
}
