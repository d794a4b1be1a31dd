/*
 * Serves a SQLCipher-backed content provider whose URIs carry a per-user database id as the first
 * path segment, routing inserts, bulk inserts, queries, updates and deletes to the helper for that
 * id and refusing writes to views. Deletes on six parent tables are cascaded in code by walking
 * child rows through apply and CursorOperation callbacks. Each write funnels into notify, which
 * either records table URIs in a thread-local BatchContext during applyBatch or pushes the table
 * URI and its dependent view URIs into a serialized subject that delivers deduplicated changes
 * once per second. setAuthority must run before initUriMatcher and initViewNotifyMap, and the init
 * map methods before call() is used.
 */
package co.eldenor.android.sdk.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import co.eldenor.android.orm.BaseEntityAccessor;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.exception.DatabaseMigrationException;
import co.eldenor.android.sdk.exception.LostCredentialException;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.ArrayUtils;
import co.eldenor.android.sdk.util.ContentValuesUtils;
import co.eldenor.android.sdk.util.CursorUtils;
import co.eldenor.android.sdk.util.StringUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.Subject;
import io.reactivex.subjects.UnicastSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Content Provider Schema URI Formats:
 * <p/>
 * Base URI =>
 * => content://{$authority}/{$sdk_userid|base}
 * <p/>
 * Table URI =>
 * => content://{$authority}/{$sdk_userid|base}/{$table}
 * <p/>
 * Resource ID URI =>
 * => content://{$authority}/{$sdk_userid|base}/{$table}/{$id}
 * <p/>
 * View URI =>
 * => content://{$authority}/{sdk_userid|base}/{$view}
 */
public abstract class EldeNorMessengerProvider extends ContentProvider
{
    private static final String TAG = "EldeNorMessengerProvider";

    // Threshold in milliseconds for client side queries to be logged
    private static final int SLOW_QUERY_THRESHOLD = 100;

    // Index within the resource id path to use for uri offsets
    private static final int USER_ID_SEGMENT_OFFSET = 0;
    private static final int TABLE_SEGMENT_OFFSET = USER_ID_SEGMENT_OFFSET + 1;
    private static final int RESOURCE_ID_SEGMENT_OFFSET = TABLE_SEGMENT_OFFSET + 1;

    // Yield delay in millis for batch operations
    private static final int SLEEP_AFTER_YIELD_DELAY = 4000;

    // Provider methods
    public static final String FIX_TIMESTAMPS_METHOD = "fix_timestamps";
    /**
     * Like FIX_TIMESTAMPS_METHOD above, this name is matched in call(), expects arg to be a full
     * content URI string that includes the user id segment, and returns its answer as a Bundle
     * boolean under "result".
     */
    public static final String HAS_DUPLICATES_METHOD = "has_duplicates";

    /**
     * Set by setAuthority and read by uriFromTable, initUriMatcher and initViewNotifyMap; if it is
     * still null when those run, string concatenation puts the text "null" where the authority
     * belongs.
     */
    private static String sAuthority;

    // sdk user id for the non-partitioned database
    public static final String BASE_SDK_USER_ID = "base";

    // Tables
    public static final String TABLE_REGISTRATIONS = "registrations";

    /**
     * deleteAll clears this table and registrations only when the id is BASE_SDK_USER_ID; per-user
     * databases clear a different set of tables.
     */
    public static final String TABLE_TAG_GROUPS = "tag_groups";

    // Config table for table triggers
    public static final String CONFIG_TABLE_TRIGGERS = "config_triggers";

    public static final String TABLE_ORG_ENROLLMENTS = "org_enrollments";

    /**
     * Provider deletes on this table cascade through deleteOrganization, which removes
     * org_enrollments rows pointing at the organization first.
     */
    public static final String TABLE_ORGANIZATIONS = "organizations";

    public static final String TABLE_ENVIRONMENTS = "environments";

    public static final String TABLE_MANAGEMENT_ACTIONS = "management_actions";

    public static final String TABLE_POLICY_STATEMENTS = "policy_statements";

    public static final String TABLE_TRANSACTIONS = "transactions";

    public static final String TABLE_CLIENTS = "clients";

    public static final String TABLE_DEVICES = "devices";

    /**
     * Provider deletes on users cascade through deleteUser, which also removes auditors, avatars,
     * clients, keys and owned contacts.
     */
    public static final String TABLE_USERS = "users";

    public static final String TABLE_MESSAGE_MENTIONS = "message_mentions";

    public static final String TABLE_TAGS = "tags";

    public static final String TABLE_AUDITORS = "auditors";

    public static final String TABLE_AVATARS = "avatars";

    public static final String TABLE_KEYS = "keys";

    public static final String TABLE_CONTACT_PHONES = "contact_phones";

    public static final String TABLE_CONTACT_EMAILS = "contact_emails";

    /**
     * Provider deletes on contacts cascade through deleteContact, which removes the contact's
     * phones and emails before the contact row.
     */
    public static final String TABLE_CONTACTS = "contacts";

    public static final String TABLE_GROUP_MEMBERS = "group_members";

    /**
     * Provider deletes on groups cascade through deleteGroup, which removes group_members rows
     * first.
     */
    public static final String TABLE_GROUPS = "groups";

    public static final String TABLE_CONVERSATION_MEMBERS = "conversation_members";

    /**
     * Provider deletes on conversations cascade through deleteConversation, which removes
     * conversation groups, members and every message of the conversation.
     */
    public static final String TABLE_CONVERSATIONS = "conversations";

    public static final String TABLE_CONVERSATION_GROUPS = "conversation_groups";

    public static final String TABLE_INVITES = "invites";

    /**
     * Provider deletes on this table go through deleteMessage, which also removes recipients,
     * ciphers, mentions and attachments together with their local files.
     */
    public static final String TABLE_MESSAGES = "messages";

    public static final String TABLE_MESSAGE_RECIPIENTS = "message_recipients";

    public static final String TABLE_MESSAGE_ATTACHMENTS = "message_attachments";

    public static final String TABLE_MESSAGE_CIPHERS = "message_ciphers";

    // Views
    public static final String VIEW_CLIENT_DETAILS = "client_details_view";

    public static final String VIEW_CONTACT_INVITES = "contact_invites_view";

    public static final String VIEW_MESSAGING_CONTACTS = "messaging_contacts_view";

    public static final String VIEW_ACTIVE_CONVERSATIONS = "active_conversations_view";

    public static final String VIEW_CONVERSATION_GROUPS = "conversation_groups_view";

    public static final String VIEW_CONVERSATION_MEMBERS = "conversation_members_view";

    public static final String VIEW_ACTIVE_GROUPS = "active_groups_view";

    public static final String VIEW_GROUP_MEMBERS = "group_members_view";

    public static final String VIEW_GROUP_CONVERSATIONS = "group_conversations_view";

    public static final String VIEW_NOTIFICATION_MESSAGES = "notification_messages_view";

    public static final String VIEW_CONVERSATION_MESSAGES = "conversation_messages_view";

    public static final String VIEW_SELECTED_MESSAGES = "selected_messages_view";

    public static final String VIEW_MESSAGE_RECIPIENTS = "message_recipients_view";

    public static final String VIEW_CONVERSATION_ATTACHMENTS = "conversation_attachments_view";

    public static final String VIEW_MESSAGE_ATTACHMENTS = "message_attachments_view";

    public static final String VIEW_MESSAGE_MENTIONS = "message_mentions_view";

    public static final String VIEW_SELECTED_CONVERSATIONS = "selected_conversations_view";

    public static final String VIEW_SELECTED_ATTACHMENTS = "selected_attachments_view";

    public static final String VIEW_MEDIA_LIBRARY_CONVERSATION = "media_library_attachments_view";

    public static final String VIEW_ORG_ENROLLMENTS = "org_enrollments_view";

    public static final String VIEW_TAGS = "tags_view";

    public static final String VIEW_CALL_HISTORY = "call_history_view";

    /**
     * Of the conference tables only conference_calls has an entry in VIEW_NOTIFY_MAP; changes to
     * it refresh the active conversations and call history views.
     */
    public static final String TABLE_CONFERENCE_CALLS = "conference_calls";

    public static final String TABLE_CONFERENCE_CALLERS = "conference_callers";

    public static final String TABLE_CONFERENCE_USERS = "conference_users";

    public static final String VIEW_RELATED_TAG_GROUPS = "related_tag_groups_view";

    public static final String VIEW_REACTIONS = "reactions_view";

    // Tables whose deletes are cascaded explicitly to their child tables by this provider
    private static final String[] CASCADING_DELETES = {
            TABLE_USERS,
            TABLE_CONTACTS,
            TABLE_CONVERSATIONS,
            TABLE_GROUPS,
            TABLE_MESSAGES,
            TABLE_ORGANIZATIONS
    };

    /**
     * Lookup set over CASCADING_DELETES used by delete(Uri, ...); any table added here also needs
     * a branch in deleteCascading, which throws IllegalArgumentException for tables it does not
     * know.
     */
    private static final Set<String> CASCADING_DELETE_SET = new HashSet<String>(
            Arrays.asList(CASCADING_DELETES));

    // Uri matchers
    private static final EldeNorUriMatcher URI_MATCHER = new EldeNorUriMatcher();

    // Mapping of table names to the view URIs to be notified following a change to that table
    private static final Map<String, List<Uri>> VIEW_NOTIFY_MAP = new HashMap<String, List<Uri>>();

    // Container for timestamp fix configuration values for each table
    public static class TimestampFixConfiguration
    {
        private boolean local;
        /**
         * Column names in the order fixTimestamps projects them after _id, so cursor column i + 1
         * holds columns[i].
         */
        private String[] columns;

        /**
         * Both values are stored as passed; the varargs array is kept by reference, not copied.
         */
        public TimestampFixConfiguration(boolean local, String... columns)
        {
            this.local = local;
            this.columns = columns;
        }
    }

    // Map of table name =>  columns to be updated in timestamp fix process and whether
    // they hold local timestamps
    private static final Map<String, TimestampFixConfiguration> TIMESTAMP_FIX_MAP = new HashMap<String, TimestampFixConfiguration>();

    /**
     * Static, so all provider instances in the process share one authority; a later call affects
     * URIs built afterwards but not the view URIs already stored in VIEW_NOTIFY_MAP.
     */
    public static void setAuthority(String authority)
    {
        sAuthority = authority;
    }

    public static String getAuthority()
    {
        return sAuthority;
    }

    /**
     * Passes the current authority to the matcher, so setAuthority has to be called first.
     */
    public static void initUriMatcher()
    {
        URI_MATCHER.init(sAuthority);
    }

    public static void initViewNotifyMap()
    {
        final Uri mClientDetailsUri = uriFromTable(VIEW_CLIENT_DETAILS);
        final Uri mMessagingContactsUri = uriFromTable(VIEW_MESSAGING_CONTACTS);
        final Uri mActiveConversationsUri = uriFromTable(VIEW_ACTIVE_CONVERSATIONS);
        final Uri mConversationGroupsUri = uriFromTable(VIEW_CONVERSATION_GROUPS);
        final Uri mConversationMembersUri = uriFromTable(VIEW_CONVERSATION_MEMBERS);
        final Uri mActiveGroupsUri = uriFromTable(VIEW_ACTIVE_GROUPS);
        final Uri mGroupMembersUri = uriFromTable(VIEW_GROUP_MEMBERS);
        final Uri mGroupConversationsUri = uriFromTable(VIEW_GROUP_CONVERSATIONS);
        final Uri mContactInvitesUri = uriFromTable(VIEW_CONTACT_INVITES);
        final Uri mConversationMessagesUri = uriFromTable(VIEW_CONVERSATION_MESSAGES);
        final Uri mMessageAttachmentsUri = uriFromTable(VIEW_MESSAGE_ATTACHMENTS);
        final Uri mMessageRecipientsUri = uriFromTable(VIEW_MESSAGE_RECIPIENTS);
        final Uri mNotificationMessagesUri = uriFromTable(VIEW_NOTIFICATION_MESSAGES);
        final Uri mOrgEnrollmentsUri = uriFromTable(VIEW_ORG_ENROLLMENTS);
        final Uri mTagsUri = uriFromTable(VIEW_TAGS);
        final Uri mSelectedConversationsUri = uriFromTable(VIEW_SELECTED_CONVERSATIONS);
        final Uri mSelectedMessagesUri = uriFromTable(VIEW_SELECTED_MESSAGES);
        final Uri mRelatedTagGroupsUri = uriFromTable(VIEW_RELATED_TAG_GROUPS);
        final Uri mSelectedAttachmentsUri = uriFromTable(VIEW_SELECTED_ATTACHMENTS);
        final Uri mMessageMentionsUri = uriFromTable(VIEW_MESSAGE_MENTIONS);
        final Uri mMediaLibraryAttachmentsUri = uriFromTable(VIEW_MEDIA_LIBRARY_CONVERSATION);
        final Uri mCallHistoryUri = uriFromTable(VIEW_CALL_HISTORY);
        final Uri mReactionsUri = uriFromTable(VIEW_REACTIONS);

        // list uri by last path segment
        VIEW_NOTIFY_MAP.put(TABLE_CLIENTS, Collections.singletonList(mClientDetailsUri));
        // A change to contacts refreshes nine views; tables with no entry here, such as keys or
        // avatars, notify only their own table URI.
        VIEW_NOTIFY_MAP.put(TABLE_CONTACTS, Arrays.asList(mMessagingContactsUri, mConversationGroupsUri, mConversationMembersUri, mActiveGroupsUri, mGroupMembersUri, mConversationMessagesUri, mSelectedConversationsUri, mSelectedMessagesUri, mCallHistoryUri));
        VIEW_NOTIFY_MAP.put(TABLE_CONVERSATIONS, Arrays.asList(mActiveConversationsUri, mGroupConversationsUri, mMediaLibraryAttachmentsUri));
        VIEW_NOTIFY_MAP.put(TABLE_CONVERSATION_GROUPS, Arrays.asList(mConversationGroupsUri, mConversationMembersUri));
        VIEW_NOTIFY_MAP.put(TABLE_CONVERSATION_MEMBERS, Arrays.asList(mActiveConversationsUri, mGroupConversationsUri, mConversationMembersUri, mNotificationMessagesUri));
        VIEW_NOTIFY_MAP.put(TABLE_DEVICES, Collections.singletonList(mClientDetailsUri));
        VIEW_NOTIFY_MAP.put(TABLE_GROUPS, Arrays.asList(mConversationGroupsUri, mActiveGroupsUri, mRelatedTagGroupsUri));
        VIEW_NOTIFY_MAP.put(TABLE_GROUP_MEMBERS, Arrays.asList(mConversationGroupsUri, mActiveGroupsUri, mGroupMembersUri));
        VIEW_NOTIFY_MAP.put(TABLE_INVITES, Collections.singletonList(mContactInvitesUri));
        VIEW_NOTIFY_MAP.put(TABLE_MESSAGES, Arrays.asList(mActiveConversationsUri, mGroupConversationsUri, mConversationMessagesUri, mNotificationMessagesUri, mSelectedConversationsUri, mSelectedMessagesUri, mSelectedAttachmentsUri));
        VIEW_NOTIFY_MAP.put(TABLE_MESSAGE_ATTACHMENTS, Arrays.asList(mConversationMessagesUri, mMessageAttachmentsUri, mSelectedConversationsUri, mSelectedMessagesUri, mSelectedAttachmentsUri, mMediaLibraryAttachmentsUri));
        VIEW_NOTIFY_MAP.put(TABLE_MESSAGE_RECIPIENTS, Arrays.asList(mActiveConversationsUri, mGroupConversationsUri, mConversationMessagesUri, mNotificationMessagesUri, mSelectedConversationsUri, mSelectedMessagesUri, mSelectedAttachmentsUri, mMessageRecipientsUri));
        VIEW_NOTIFY_MAP.put(TABLE_ORGANIZATIONS, Collections.singletonList(mOrgEnrollmentsUri));
        VIEW_NOTIFY_MAP.put(TABLE_ORG_ENROLLMENTS, Collections.singletonList(mOrgEnrollmentsUri));
        // User changes reach the reactions view as well as the contact, conversation and group
        // views that show user data.
        VIEW_NOTIFY_MAP.put(TABLE_USERS, Arrays.asList(mMessagingContactsUri, mActiveConversationsUri, mConversationMembersUri, mActiveGroupsUri, mGroupMembersUri, mReactionsUri));
        // Tag changes fan out to eight views, the widest list after message_recipients.
        VIEW_NOTIFY_MAP.put(TABLE_TAGS, Arrays.asList(mTagsUri, mRelatedTagGroupsUri, mSelectedConversationsUri, mSelectedMessagesUri, mMessageAttachmentsUri, mSelectedAttachmentsUri, mConversationMessagesUri, mReactionsUri));
        VIEW_NOTIFY_MAP.put(TABLE_MESSAGE_MENTIONS, Arrays.asList(mMessageMentionsUri, mConversationMessagesUri));
        // conference_callers and conference_users have no entry, so their changes reach only their
        // own table URI.
        VIEW_NOTIFY_MAP.put(TABLE_CONFERENCE_CALLS, Arrays.asList(mActiveConversationsUri, mCallHistoryUri));
    }

    /**
     * A later call for the same table replaces the earlier configuration in the map.
     */
    private static void addTimestampFix(String table, boolean local, String... columns)
    {
        TIMESTAMP_FIX_MAP.put(table, new TimestampFixConfiguration(local, columns));
    }

    /**
     * Tables absent from this map make fixTimestamps throw UnsupportedOperationException, which it
     * catches and logs.
     */
    public static void initTimestampFixMap()
    {
        // Local Timestamp Columns
        addTimestampFix(TABLE_ENVIRONMENTS, true, "created_at", "updated_at");
        addTimestampFix(TABLE_TRANSACTIONS, true, "created_at", "updated_at");
        addTimestampFix(TABLE_REGISTRATIONS, true, "created_at", "updated_at");

        // Non-local Timestamp Columns
        addTimestampFix(TABLE_ORGANIZATIONS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_ORG_ENROLLMENTS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_POLICY_STATEMENTS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_MANAGEMENT_ACTIONS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_MESSAGE_MENTIONS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_TAGS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_TAG_GROUPS, false, "created_at", "updated_at");

        addTimestampFix(TABLE_USERS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_AUDITORS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_AVATARS, false, "created_at", "updated_at");
        // Devices also rewrite synced_at; extra columns simply lengthen the projection
        // fixTimestamps reads for this table.
        addTimestampFix(TABLE_DEVICES, false, "created_at", "updated_at", "synced_at");
        addTimestampFix(TABLE_CLIENTS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_KEYS, false, "created_at", "updated_at");

        addTimestampFix(TABLE_CONTACTS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_CONTACT_PHONES, false, "created_at", "updated_at");
        addTimestampFix(TABLE_CONTACT_EMAILS, false, "created_at", "updated_at");

        // Four columns here give fixTimestamps a five-column projection: _id, created_at,
        // updated_at, latest_valid_until, last_message_at.
        addTimestampFix(TABLE_CONVERSATIONS, false, "created_at", "updated_at", "latest_valid_until", "last_message_at");
        addTimestampFix(TABLE_CONVERSATION_MEMBERS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_CONVERSATION_GROUPS, false, "created_at", "updated_at");

        addTimestampFix(TABLE_GROUPS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_GROUP_MEMBERS, false, "created_at", "updated_at");

        addTimestampFix(TABLE_INVITES, false, "created_at", "updated_at");

        addTimestampFix(TABLE_MESSAGES, false, "created_at", "updated_at", "valid_until", "sent_at");
        addTimestampFix(TABLE_MESSAGE_RECIPIENTS, false, "created_at", "updated_at", "delivered_at", "read_at");
        addTimestampFix(TABLE_MESSAGE_ATTACHMENTS, false, "created_at", "updated_at");
        addTimestampFix(TABLE_MESSAGE_CIPHERS, false, "created_at", "updated_at");
    }

    /**
     * A later call for the same table replaces the earlier column list.
     */
    private static void addDuplicateCheck(String table, String... columns)
    {
        DUPLICATE_CHECK_MAP.put(table, new DuplicateCheckConfiguration(columns));
    }

    /**
     * Only conversation_members is registered, so hasDuplicates on any other table logs an
     * UnsupportedOperationException and returns null.
     */
    public static void initDuplicateChecksMap()
    {
        // Rows count as duplicates when they share both conversation_id and user_id; the pair
        // becomes the GROUP BY clause in hasDuplicates.
        addDuplicateCheck(TABLE_CONVERSATION_MEMBERS, "conversation_id", "user_id");
    }

    /**
     * Holds the grouping columns for one table; the array is kept as passed.
     */
    public static class DuplicateCheckConfiguration
    {
        private String[] columns;

        public DuplicateCheckConfiguration(String[] columns)
        {
            this.columns = columns;
        }
    }

    /**
     * Declared after the methods that fill it; static fields are initialized when the class loads,
     * so the map already exists by the time initDuplicateChecksMap can be called.
     */
    private static final Map<String, DuplicateCheckConfiguration> DUPLICATE_CHECK_MAP = new HashMap<String, DuplicateCheckConfiguration>();

    /**
     * Asynchronous subscriber of notify events to bulk deliver notifications
     */
    public static class NotifyAdapter implements Consumer<List<Uri>>
    {
        private ContentResolver contentResolver;

        /**
         * The resolver comes from the provider's context in onCreate and is used for every
         * buffered delivery.
         */
        public NotifyAdapter(ContentResolver contentResolver)
        {
            this.contentResolver = contentResolver;
        }

        /**
         * Called with each one-second buffer from the notifier; an empty buffer sends nothing.
         */
        public void accept(List<Uri> uris) throws Exception
        {
            // Copying into a LinkedHashSet drops repeated URIs within one buffer while keeping
            // first-seen order, so ten writes to one table within a second produce a single
            // notifyChange for it.
            for (final Uri uri : new LinkedHashSet<Uri>(uris)) {
                contentResolver.notifyChange(uri, null);
            }
        }
    }

    /**
     * UnicastSubject accepts a single subscriber, the buffer created in onCreate; toSerialized
     * lets onNext be called from several provider threads at once.
     */
    private Subject<Uri> mNotifier = UnicastSubject.<Uri>create().toSerialized();
    /**
     * Assigned only in onCreate and disposed in shutdown.
     */
    private Disposable mNotifySubscription;

    /**
     * Replaced in onCreate by the helper ensureUpgraded returns; getWritableDatabase and
     * getReadableDatabase use this field for the base id instead of looking the helper up again.
     */
    private EldeNorMessengerDbHelper mBaseDbHelper;
    /**
     * Per-thread, so only writes made by the thread running applyBatch are collected; writes from
     * other threads keep notifying immediately.
     */
    private final ThreadLocal<BatchContext> mBatchContext = new ThreadLocal<BatchContext>();

    /**
     * Returns false when LostCredentialException escapes, or when DatabaseMigrationException
     * escapes while mBaseDbHelper is still null; any other path returns true. A RuntimeException
     * from ensureUpgraded recreates the database and still reports success.
     */
    public boolean onCreate()
    {
        final Context context = getContext();

        // Force singleton instance creation
        EldeNorOrm.getInstance(context);

        // Prepare sqlcipher library
        SQLiteDatabase.loadLibs(context);

        // Deliver buffered notifications
        mNotifySubscription = mNotifier.buffer(1000, TimeUnit.MILLISECONDS)
                                       .subscribe(new NotifyAdapter(context.getContentResolver()));

        try {
            // Initialize the helper to the base database
            mBaseDbHelper = EldeNorMessengerDbHelper.getInstance(BASE_SDK_USER_ID, null);

            // Perform silent upgrade on database if needed
            try {
                // ensureUpgraded may hand back a different helper, so the field is reassigned; if
                // it throws a RuntimeException the field keeps the pre-upgrade helper, and that
                // helper is recreated.
                mBaseDbHelper = mBaseDbHelper.ensureUpgraded();
            }
            catch (RuntimeException e) {
                Log.e(TAG, "Database upgrade failed, recreating...", e);
                mBaseDbHelper.recreate();
            }

            return true;
        }
        catch (LostCredentialException e) {
            Log.e(TAG, "Lost credential for base helper class", e);
            return false;
        }
        catch (DatabaseMigrationException e) {
            Log.e(TAG, "Database migration failed", e);

            // Attempt to recreate the database, revert to not supported state otherwise
            if (mBaseDbHelper != null) {
                // Recreating here lets onCreate still report success after a failed migration.
                mBaseDbHelper.recreate();
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Disposing ends the one-second buffer subscription, so URIs still waiting in the current
     * buffer may never reach the resolver.
     */
    @Override
    public void shutdown()
    {
        mNotifySubscription.dispose();
        super.shutdown();
    }

    /**
     * Runs every operation inside one transaction on the database of the first URI's user id, with
     * mBatchContext set so notify records URIs instead of sending them; each recorded table URI
     * and its views are notified once after the transaction ends.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        final int operationCount = operations.size();

        // An empty list returns at once, without opening a database or a transaction.
        if (operationCount == 0) {
            return new ContentProviderResult[0];
        }

        // All operations must share the sdkUserId of the first URI
        final String sdkUserId = extractUserId(operations.get(0).getUri());
        // The database is chosen from the first operation; a later operation with a different user
        // id throws IllegalArgumentException, so the transaction ends without
        // setTransactionSuccessful and nothing from the batch is committed.
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);
        final BatchContext context = new BatchContext(sdkUserId, db);

        db.beginTransaction();
        try {
            // Setting it inside the try pairs it with the clearing in finally; a context left
            // behind would make later writes on this thread record URIs that are never delivered.
            mBatchContext.set(context);
            ContentProviderResult[] results = new ContentProviderResult[operationCount];
            for (int i = 0; i < operationCount; ++i) {
                ContentProviderOperation operation = operations.get(i);
                if (!context.sdkUserId.equals(extractUserId(operation.getUri()))) {
                    throw new IllegalArgumentException("Encountered multiple sdkUserIds within single call to applyBatch");
                }

                // The first operation never yields; later ones that allow it may hand the lock to
                // waiting threads, sleeping SLEEP_AFTER_YIELD_DELAY (4000 ms) after yielding
                // before the batch resumes.
                if (i > 0 && operation.isYieldAllowed()) {
                    db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY);
                }

                // ContentProviderOperation.apply calls back into insert, update, delete or query
                // on this provider, and back-references may read earlier entries of results.
                results[i] = operation.apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        }
        finally {
            // Cleared before endTransaction so writes made after the batch on this thread notify
            // directly again.
            mBatchContext.set(null);
            db.endTransaction();

            // Send notifications
            if (!context.affectedTableUris.isEmpty()) {
                final Uri[] uri = new Uri[context.affectedTableUris.size()];
                // The recorded URIs hold no user id; doNotify injects sdkUserId and adds the
                // dependent view URIs for each table.
                doNotify(sdkUserId, context.affectedTableUris.toArray(uri));
            }
        }
    }

    /**
     * Returns the new row's URI, or null when the underlying insert gives a row id below 1; the
     * URI must carry a user id segment and match a table, not a view.
     */
    public Uri insert(Uri uri, ContentValues values)
    {
        // Parse the sdk user id from the URI
        final String sdkUserId = extractUserId(uri);

        // Match to an entry
        final EldeNorUriMatcher.Entry entry = URI_MATCHER.matchEntry(uri);

        if (entry.isView) {
            throw new UnsupportedOperationException("Cannot insert into a view");
        }

        return insert(sdkUserId, uri, entry.table, values);
    }

    /**
     * Binds every row against the table's default projection minus its first column, filling
     * absent keys from the accessor's defaults; the private overload falls back to per-row inserts
     * when a row cannot be handled in one pass.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        // Parse the sdk user id from the URI
        final String sdkUserId = extractUserId(uri);

        // Match to an entry
        final EldeNorUriMatcher.Entry entry = URI_MATCHER.matchEntry(uri);

        if (entry.isView) {
            throw new UnsupportedOperationException("Cannot bulk insert into a view");
        }

        // Get column defaults and keys from the table configuration
        final BaseEntityAccessor accessor = EldeNorOrm.getInstance().getAccessorMap().get(entry.table);
        // Example: a default projection of [_id, name, color] yields keys [name, color], so the
        // compiled statement never binds the first column.
        final String[] keys = Arrays.copyOfRange(accessor.getDefaultProjection(), 1, accessor.getDefaultProjection().length);

        return bulkInsert(sdkUserId, entry.table, values, accessor.getDefaults(), keys);
    }

    /**
     * Views and tables are queried the same way; only writes reject views. Resource URIs add an
     * _id condition to whatever selection the caller passed.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Parse the sdk user id from the URI
        final String sdkUserId = extractUserId(uri);

        // Match to an entry
        final EldeNorUriMatcher.Entry entry = URI_MATCHER.matchEntry(uri);

        Cursor c;
        if (entry.isResource) {
            c = query(sdkUserId, entry.table, projection, selection, selectionArgs, resourceId(uri), sortOrder);
        }
        else {
            c = query(sdkUserId, entry.table, projection, selection, selectionArgs, sortOrder);
        }

        return c;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Parse the sdk user id from the URI
        final String sdkUserId = extractUserId(uri);

        // Match to an entry
        final EldeNorUriMatcher.Entry entry = URI_MATCHER.matchEntry(uri);

        if (entry.isView) {
            throw new UnsupportedOperationException("Cannot update a view");
        }

        int count;
        if (entry.isResource) {
            count = update(sdkUserId, entry.table, values, selection, selectionArgs, resourceId(uri));
        }
        else {
            count = update(sdkUserId, entry.table, values, selection, selectionArgs);
        }
        return count;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Parse the sdk user id from the URI
        final String sdkUserId = extractUserId(uri);

        // Match to an entry
        final EldeNorUriMatcher.Entry entry = URI_MATCHER.matchEntry(uri);

        if (entry.isView) {
            throw new UnsupportedOperationException("Cannot delete from a view");
        }

        // Tables in CASCADING_DELETE_SET remove dependent child rows first; others run a plain
        // delete, optionally narrowed to the URI's row id.
        int count;
        if (CASCADING_DELETE_SET.contains(entry.table)) {
            // -1 cannot collide with a real row id because resourceId rejects values below 1.
            long resourceId = -1;
            if (entry.isResource) {
                resourceId = resourceId(uri);
            }
            count = deleteCascading(entry.table, selection, selectionArgs, sdkUserId, resourceId);
        }
        else if (entry.isResource) {
            // Non-cascading tables delete only the matching row, with no child cleanup.
            count = delete(sdkUserId, entry.table, selection, selectionArgs, resourceId(uri));
        }
        else {
            count = delete(sdkUserId, entry.table, selection, selectionArgs);
        }

        return count;
    }

    /**
     * Each branch uses the selection-based variant when resourceId is -1 and the single-row
     * variant otherwise; with a row id, only that row and its children are deleted.
     */
    private int deleteCascading(String table, String selection, String[] selectionArgs, String sdkUserId, long resourceId)
    {
        int count = 0;
        if (TABLE_USERS.equals(table)) {
            count = (resourceId == -1) ? deleteUsers(sdkUserId, selection, selectionArgs) : deleteUser(sdkUserId, resourceId);
        }
        else if (TABLE_CONTACTS.equals(table)) {
            count = (resourceId == -1) ? deleteContacts(sdkUserId, selection, selectionArgs) : deleteContact(sdkUserId, resourceId);
        }
        else if (TABLE_CONVERSATIONS.equals(table)) {
            count = (resourceId == -1) ? deleteConversations(sdkUserId, selection, selectionArgs) : deleteConversation(sdkUserId, resourceId);
        }
        else if (TABLE_GROUPS.equals(table)) {
            count = (resourceId == -1) ? deleteGroups(sdkUserId, selection, selectionArgs) : deleteGroup(sdkUserId, resourceId);
        }
        else if (TABLE_MESSAGES.equals(table)) {
            count = (resourceId == -1) ? deleteMessages(sdkUserId, selection, selectionArgs) : deleteMessage(sdkUserId, resourceId);
        }
        else if (TABLE_ORGANIZATIONS.equals(table)) {
            count = (resourceId == -1) ? deleteOrganizations(sdkUserId, selection, selectionArgs) : deleteOrganization(sdkUserId, resourceId);
        }
        else {
            throw new IllegalArgumentException("Invalid table encountered in deleteCascading: " + table);
        }
        return count;
    }

    public String getType(Uri uri)
    {
        // Runs even when the type is fixed, so a URI without a user id segment still fails with
        // IllegalArgumentException.
        final String sdkUserId = extractUserId(uri);

        // Match to an entry
        final EldeNorUriMatcher.Entry entry = URI_MATCHER.matchEntry(uri);

        String mime;
        if (entry.isResource && entry.table.equals(TABLE_MESSAGE_ATTACHMENTS)) {
            mime = getAttachmentMimeType(sdkUserId, resourceId(uri));
        }
        else if (entry.isResource && entry.table.equals(TABLE_USERS)) {
            mime = getUserPictureMimeType(sdkUserId, resourceId(uri));
        }
        else if (entry.isResource && entry.table.equals(TABLE_CONTACTS)) {
            mime = getContactPictureMimeType(sdkUserId, resourceId(uri));
        }
        else {
            mime = "*/*";
        }
        return mime;
    }

    private String getAttachmentMimeType(String sdkUserId, long resourceId)
    {
        // Every attachment id maps to the wildcard type here.
        return "*/*";
    }

    private String getUserPictureMimeType(String sdkUserId, long resourceId)
    {
        // Every user picture row is reported as JPEG.
        return "image/jpeg";
    }

    private String getContactPictureMimeType(String sdkUserId, long resourceId)
    {
        // Every contact picture row is reported as JPEG.
        return "image/jpeg";
    }

    public static long resourceId(Uri uri)
    {
        // Only extract the resource id
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.size() <= RESOURCE_ID_SEGMENT_OFFSET) {
            throw new IllegalArgumentException("No resource id path segment found for URI " + uri.toString());
        }
        long resourceId = Long.parseLong(uri.getPathSegments().get(RESOURCE_ID_SEGMENT_OFFSET));
        if (resourceId < 1) {
            throw new IllegalArgumentException("Illegal resource id value: " + resourceId);
        }
        return resourceId;
    }

    /**
     * Extracts the sdkUserId from the URI path and ensures it is not blank
     *
     * @param uri The uri containing the sdkUserId in the path
     * @return the sdkUserId
     */
    private static String extractUserId(Uri uri)
    {
        final List<String> segments = uri.getPathSegments();
        String sdkUserId = (segments != null && segments.size() > 0) ? segments.get(USER_ID_SEGMENT_OFFSET) : null;
        if (StringUtils.isBlank(sdkUserId)) {
            throw new IllegalArgumentException("sdkUserId missing from uri: " + uri.toString());
        }
        return sdkUserId;
    }

    /**
     * Creates and returns a copy of the URI provided, with sdkUserId provided
     * injected into the URI path after the authority parameter.
     *
     * @param uri      The uri to duplicate with sdkUserId injected into the path
     * @param sdkUserId The sdkUserId value used
     * @return the uri containing the sdkUserId in the path
     */
    private static Uri injectUserId(Uri uri, String sdkUserId)
    {
        // Applied in this code to URIs from uriFromTable, whose path holds only a table or view
        // name, producing the user-scoped form that cursors watch and that doNotify publishes.
        return Uri.parse("content://" + uri.getAuthority() + "/" + sdkUserId + "/" + uri.getPath());
    }

    private static Uri uriFromTable(String table)
    {
        return Uri.parse("content://" + sAuthority + "/" + table);
    }

    /**
     * Retrieves the writable database for a given sdkUserId, loads the database if necessary
     *
     * @param sdkUserId The sdk user id associated with the database to be opened
     * @return the writable database instance for the provided sdk user id
     * @throws {@link LostCredentialException} if the database cannot be opened for the sdkUserId specified
     */
    private SQLiteDatabase getWritableDatabase(String sdkUserId)
    {
        EldeNorMessengerDbHelper helper;
        if (BASE_SDK_USER_ID.equals(sdkUserId)) {
            // The base id uses the helper kept from onCreate; every other id asks
            // EldeNorMessengerDbHelper for its instance on each call.
            helper = mBaseDbHelper;
        }
        else {
            helper = EldeNorMessengerDbHelper.getInstance(sdkUserId);
        }
        return helper.getWritableDatabase();
    }

    /**
     * Retrieves the readable database for a given sdkUserId, loads the database if necessary
     *
     * @param sdkUserId The sdk user id associated with the database to be opened
     * @return the readable database instance for the provided sdk user id
     * @throws {@link LostCredentialException} if the database cannot be opened for the sdkUserId specified
     */
    private SQLiteDatabase getReadableDatabase(String sdkUserId)
    {
        EldeNorMessengerDbHelper helper;
        if (BASE_SDK_USER_ID.equals(sdkUserId)) {
            // Same helper choice as getWritableDatabase; only the final call differs.
            helper = mBaseDbHelper;
        }
        else {
            helper = EldeNorMessengerDbHelper.getInstance(sdkUserId);
        }
        return helper.getReadableDatabase();
    }

    public static String[] columns(String... columns)
    {
        // Varargs pass-through that reads as a projection literal at call sites, e.g.
        // columns("_id", "local_file_name").
        return columns;
    }

    public static String columnEq(String column)
    {
        // Example: columnEq("message_id") gives "message_id = ?", to be paired with idAsArgs or
        // oidAsArgs.
        return column + " = ?";
    }

    public static String columnNotEq(String column)
    {
        return column + " != ?";
    }

    public static String columnLT(String column, boolean inclusive)
    {
        // Example: columnLT("sent_at", true) gives "sent_at <= ?", while false gives "sent_at <
        // ?"; columnGT mirrors this with > and >=.
        return column + (inclusive ? " <= ?" : " < ?");
    }

    public static String columnGT(String column, boolean inclusive)
    {
        return column + (inclusive ? " >= ?" : " > ?");
    }

    public static String columnNotNull(String column)
    {
        // These null checks take no placeholder, so they need no matching selection argument.
        return column + " IS NOT NULL";
    }

    public static String columnIsNull(String column)
    {
        return column + " IS NULL";
    }

    public static String[] idAsArgs(long id)
    {
        // Single-element argument array for a numeric id, e.g. 42 becomes {"42"}.
        return new String[]{String.valueOf(id)};
    }

    public static String[] oidAsArgs(String id)
    {
        // Single-element argument array for an id that is already text.
        return new String[]{id};
    }

    /**
     * Callback that apply runs once per row with the cursor positioned on that row; each returned
     * int is added to apply's total, which the delete cascades use as a row count.
     */
    public interface CursorOperation
    {
        int process(String sdkUserId, Cursor cursor);
    }

    /**
     * Notifies the table only after a successful insert; a row id below 1 returns null with no
     * notification and no slow-query log.
     */
    private Uri insert(String sdkUserId, Uri uri, String table, ContentValues values)
    {
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);

        long time = System.currentTimeMillis();
        final long rowId = db.insert(table, null, values);
        if (rowId < 1) {
            return null;
        }
        // Timing is completed after the row-id check, so failed inserts are never reported as
        // slow.
        time = System.currentTimeMillis() - time;
        if (time > SLOW_QUERY_THRESHOLD) {
            // The log shows one placeholder per value, e.g. INSERT tags(name, color) VALUES (?,?).
            Log.d(TAG, "Slow insert: duration = " + time + ", query = INSERT " + table + "(" + printKeys(values, "") + ") VALUES (" + unboundValues(values.size()) + ")");
        }
        notify(sdkUserId, 1, uriFromTable(table));
        return Uri.parse(uri + "/" + rowId);
    }

    /**
     * Tries all rows through one compiled INSERT in a single transaction and commits only if every
     * row binds and inserts; on any failure nothing is committed and the rows are re-sent through
     * ContentProvider.bulkInsert, which calls insert once per row.
     */
    private int bulkInsert(String sdkUserId, String table, ContentValues[] valuesArray, Map<String, Object> defaults, String[] keys)
    {
        // Attempt a bulk insert first, fallback on sequential inserts if failed
        ArgUtils.check(ArrayUtils.isNotEmpty(valuesArray), "values argument cannot be null or empty");

        boolean fallback = false;
        int count = 0;

        // Only the first entry is inspected: if it holds no values, 0 is returned with nothing
        // inserted or notified, even when later entries carry data.
        if (valuesArray[0].size() == 0) {
            return count;
        }

        final String sql = buildBulkInsertSql(table, keys);
        final Uri uri = uriFromTable(table);

        long time;
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);
        db.beginTransaction();

        SQLiteStatement statement = null;
        try {
            statement = db.compileStatement(sql);
            for (ContentValues values : valuesArray) {
                // More values than keys means some columns would be dropped by the fixed
                // statement, so the whole batch falls back. Example: keys [name, color] with
                // values {name, color, size} trigger the fallback.
                if (values.size() > keys.length) {
                    Log.w(TAG, "Oversized ContentValues entry encountered during bulkInsert");
                    fallback = true;
                    break;
                }
                if (!bindStatementArgs(statement, keys, values, defaults)) {
                    Log.w(TAG, "Failed to bind statement args for bulkInsert entry");
                    fallback = true;
                    break;
                }

                time = System.currentTimeMillis();
                // executeInsert returns -1 when the row was not inserted, which sends the whole
                // batch to the fallback.
                long rowId = statement.executeInsert();
                if (rowId != -1) {
                    time = System.currentTimeMillis() - time;
                    if (time > SLOW_QUERY_THRESHOLD) {
                        Log.d(TAG, "Slow bulk insert: duration = " + time + ", query = " + sql);
                    }
                    ++count;
                    statement.clearBindings();
                }
                else {
                    fallback = true;
                    count = 0;
                    Log.w(TAG, "Insert operation was not successful");
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any exception, including one from compiling the statement, also ends in the fallback
            // path.
            Log.w(TAG, "Exception caught during bulk insert transaction", e);
            count = 0;
            fallback = true;
        }
        finally {
            // Only commit when the bulk insert did not need to fall back
            if (!fallback) {
                db.setTransactionSuccessful();
            }
            if (statement != null) {
                statement.close();
            }
            // endTransaction without setTransactionSuccessful rolls back rows already inserted in
            // this call, so the fallback starts from the table as it was before.
            db.endTransaction();
        }

        if (fallback) {
            // The sequential path goes through public insert(Uri, ContentValues) per row, each of
            // which notifies on its own besides the notify below; injectUserId is needed because
            // public insert reads the user id from the URI.
            Log.w(TAG, "Falling back to sequential bulkInsert");
            // call other bulk insert
            count = super.bulkInsert(injectUserId(uri, sdkUserId), valuesArray);
        }

        // The table and its views are notified with the final count; a count of 0 sends nothing.
        notify(sdkUserId, count, uri);
        return count;
    }

    /**
     * Example: table tags with keys [name, color] gives INSERT INTO tags(name,color) VALUES (?,?);
     * placeholder i + 1 lines up with keys[i] in bindStatementArgs.
     */
    private String buildBulkInsertSql(String table, String[] insertKeys)
    {
        ArgUtils.check(ArrayUtils.isNotEmpty(insertKeys), "insertKeys argument cannot be null or empty");
        final StringBuilder sql = new StringBuilder(150);
        sql.append("INSERT INTO ");
        sql.append(table);
        sql.append('(');

        final StringBuilder values = new StringBuilder();

        for (int i = 0; i < insertKeys.length; i++) {
            sql.append((i > 0) ? "," : "");
            sql.append(insertKeys[i]);
            values.append((i > 0) ? ",?" : "?");
        }

        sql.append(") VALUES (");
        sql.append(values.toString());
        sql.append(')');

        return sql.toString();
    }

    private String unboundValues(int size)
    {
        // Used only for log text; e.g. 3 gives "?,?,?" and 0 gives an empty string.
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < size; i++) {
            builder.append((i > 0) ? ",?" : "?");
        }
        return builder.toString();
    }

    /**
     * Binds every key in order to placeholders 1..keys.length; keys missing from values take the
     * table default, then SQL NULL. Returns true once all keys are bound.
     */
    private boolean bindStatementArgs(SQLiteStatement statement, String[] keys, ContentValues values, Map<String, Object> defaults)
    {
        ArgUtils.check(ContentValuesUtils.isNotEmpty(values), "values argument cannot be null or empty");

        for (int i = 0; i < keys.length; ++i) {
            Object value = values.get(keys[i]);

            // A key put with an explicit null also takes the default, since ContentValues.get
            // returns null in both cases.
            if (value == null && defaults != null) {
                value = defaults.get(keys[i]);
            }

            if (value == null) {
                statement.bindNull(i + 1);
            }
            else if (value instanceof Double || value instanceof Float) {
                // Double and Float are checked before the general Number case so fractional values
                // are not truncated by longValue, e.g. 2.5 binds as 2.5 rather than 2.
                statement.bindDouble(i + 1, ((Number) value).doubleValue());
            }
            else if (value instanceof Number) {
                statement.bindLong(i + 1, ((Number) value).longValue());
            }
            else if (value instanceof Boolean) {
                Boolean bool = (Boolean) value;
                // Booleans are stored as the integers 1 and 0.
                statement.bindLong(i + 1, bool ? 1L : 0L);
            }
            else if (value instanceof byte[]) {
                statement.bindBlob(i + 1, (byte[]) value);
            }
            else {
                // Any other type, such as String, is bound as its toString text.
                statement.bindString(i + 1, value.toString());
            }
        }
        return true;
    }

    /**
     * Example: selection "deleted = ?" with args ["0"] and id 42 becomes "deleted = ? AND _id = ?"
     * with args ["0", "42"]; a blank selection becomes just "_id = ?" with ["42"].
     */
    private Cursor query(String sdkUserId, String table, String[] projection, String selection,
            String[] selectionArgs, long resourceId, String sortOrder)
    {
        // Inject the resource id into the query parameters
        if (StringUtils.isBlank(selection)) {
            selection = columnEq("_id");
            selectionArgs = idAsArgs(resourceId);
        }
        else {
            selection = selection + " AND " + columnEq("_id");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, idAsArgs(resourceId));
        }
        return query(sdkUserId, table, projection, selection, selectionArgs, sortOrder);
    }

    private Cursor query(String sdkUserId, String table, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        final SQLiteDatabase db = getReadableDatabase(sdkUserId);

        long time = System.currentTimeMillis();

        final Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the user-scoped table or view URI, matching what doNotify and
        // doNotifyViews publish, so it hears about changes to that table or to any table feeding
        // the view.
        c.setNotificationUri(getContext().getContentResolver(), injectUserId(uriFromTable(table), sdkUserId));

        // Force the query to execute
        c.getCount();

        // Elapsed time therefore covers running the query and filling the first window, not only
        // preparing it.
        time = System.currentTimeMillis() - time;
        if (time > SLOW_QUERY_THRESHOLD) {
            // format projection
            String projectionStr = (projection == null) ? "*" : Arrays.toString(projection).replace("[", "").replace("]", "");
            // The logged SQL is rebuilt for reading only and leaves out the selection arguments.
            Log.d(TAG, "Slow select: duration = " + time + ", query = SELECT " + projectionStr + " FROM " +
                    table + ((selection == null) ? "" : " WHERE " + selection) + ((sortOrder != null) ? " ORDER BY " + sortOrder : ""));
        }
        return c;
    }

    private int update(String sdkUserId, String table, ContentValues values, String selection,
            String[] selectionArgs, long resourceId)
    {
        // Narrows the update to the row id the same way the resource query does, appending "_id =
        // ?" and the id argument.
        if (StringUtils.isBlank(selection)) {
            selection = columnEq("_id");
            selectionArgs = idAsArgs(resourceId);
        }
        else {
            selection = selection + " AND " + columnEq("_id");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, idAsArgs(resourceId));
        }
        return update(sdkUserId, table, values, selection, selectionArgs);
    }

    private int update(String sdkUserId, String table, ContentValues values, String selection,
            String[] selectionArgs)
    {
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);

        long time = System.currentTimeMillis();

        final int count = db.update(table, values, selection, selectionArgs);

        time = System.currentTimeMillis() - time;
        if (time > SLOW_QUERY_THRESHOLD) {
            Log.d(TAG, "Slow update: duration = " + time + ", query = UPDATE " + table + " SET " +
                    printKeys(values, " = ?") + ((selection == null) ? "" : " WHERE " + selection));
        }

        // A count of 0 sends no notification because notify ignores zero changes.
        notify(sdkUserId, count, uriFromTable(table));
        return count;
    }

    public String printKeys(ContentValues values, String nextKeySuffix)
    {
        // Example: keys name and color with suffix " = ?" give "name = ?, color = ?"; an empty
        // suffix gives "name, color".
        final StringBuilder sb = new StringBuilder();
        boolean addComma = false;
        for (String key : values.keySet()) {
            if (addComma) {
                sb.append(", ");
            }
            else {
                addComma = true;
            }
            sb.append(key);
            sb.append(nextKeySuffix);
        }
        return sb.toString();
    }

    private int delete(String sdkUserId, String table, String selection, String[] selectionArgs,
            long resourceId)
    {
        // Inject the resource id into the query parameters
        if (StringUtils.isBlank(selection)) {
            selection = columnEq("_id");
            selectionArgs = idAsArgs(resourceId);
        }
        else {
            selection = selection + " AND " + columnEq("_id");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, idAsArgs(resourceId));
        }
        return delete(sdkUserId, table, selection, selectionArgs);
    }

    private int delete(String sdkUserId, String table, String selection, String[] selectionArgs)
    {
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);

        long time = System.currentTimeMillis();

        final int count = db.delete(table, selection, selectionArgs);

        time = System.currentTimeMillis() - time;
        if (time > SLOW_QUERY_THRESHOLD) {
            Log.d(TAG, "Slow delete: duration = " + time + ", DELETE " + table + ((selection == null) ? "" : " WHERE " + selection));
        }

        // Only deletes that removed at least one row notify the table and its views.
        notify(sdkUserId, count, uriFromTable(table));
        return count;
    }

    private int delete(SQLiteDatabase db, String table)
    {
        // Raw deletes used inside cascades and deleteAll: they skip notify and slow-query logging,
        // leaving the caller to notify the affected tables.
        return db.delete(table, null, null);
    }

    private int delete(SQLiteDatabase db, String table, long id)
    {
        // Deletes one row by _id and returns 0 or 1.
        return db.delete(table, columnEq("_id"), idAsArgs(id));
    }

    private int deleteUsers(final String sdkUserId, String selection, String[] selectionArgs)
    {
        // Selects the matching user ids, then cascades each through deleteUser; a null selection
        // walks every user. The other selection-based delete methods below follow the same shape
        // for their own tables.
        return apply(sdkUserId,
                TABLE_USERS,
                columns("_id"),
                selection,
                selectionArgs,
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return deleteUser(sdkUserId, cursor.getLong(0));
                    }
                });
    }

    private int deleteContacts(final String sdkUserId, String selection, String[] selectionArgs)
    {
        // Each matching contact goes through deleteContact, so its phones and emails are removed
        // with it.
        return apply(sdkUserId,
                TABLE_CONTACTS,
                columns("_id"),
                selection,
                selectionArgs,
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return deleteContact(sdkUserId, cursor.getLong(0));
                    }
                });
    }

    private int deleteConversations(final String sdkUserId, String selection, String[] selectionArgs)
    {
        // Each matching conversation goes through deleteConversation, which in turn removes its
        // messages one by one.
        return apply(sdkUserId,
                TABLE_CONVERSATIONS,
                columns("_id"),
                selection,
                selectionArgs,
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return deleteConversation(sdkUserId, cursor.getLong(0));
                    }
                });
    }

    private int deleteGroups(final String sdkUserId, String selection, String[] selectionArgs)
    {
        return apply(sdkUserId,
                TABLE_GROUPS,
                columns("_id"),
                selection,
                selectionArgs,
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return deleteGroup(sdkUserId, cursor.getLong(0));
                    }
                });
    }

    private int deleteMessages(final String sdkUserId, String selection, String[] selectionArgs)
    {
        // Each matching message goes through deleteMessage, so attachment files are removed along
        // with the rows.
        return apply(sdkUserId,
                TABLE_MESSAGES,
                columns("_id"),
                selection,
                selectionArgs,
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return deleteMessage(sdkUserId, cursor.getLong(0));
                    }
                });
    }

    private int deleteOrganizations(final String sdkUserId, String selection, String[] selectionArgs)
    {
        return apply(sdkUserId,
                TABLE_ORGANIZATIONS,
                columns("_id"),
                selection,
                selectionArgs,
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return deleteOrganization(sdkUserId, cursor.getLong(0));
                    }
                });
    }

    /**
     * Removes auditors, avatars, clients, keys and owned contacts before the user row, summing
     * every row removed; e.g. a user with 2 clients, 1 key and 1 contact holding 1 phone returns 2
     * + 1 + 2 + 1 = 6.
     */
    private int deleteUser(final String sdkUserId, long id)
    {
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);
        int count = 0;

        // Auditor rows are matched on auditee_user_id, while clients, keys and contacts use
        // owner_id.
        count += apply(sdkUserId,
                TABLE_AUDITORS,
                columns("_id"),
                columnEq("auditee_user_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_AUDITORS, cursor.getLong(0));
                    }
                });

        count += apply(sdkUserId,
                TABLE_AVATARS,
                columns("_id"),
                columnEq("user_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_AVATARS, cursor.getLong(0));
                    }
                });

        count += apply(sdkUserId,
                TABLE_CLIENTS,
                columns("_id"),
                columnEq("owner_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_CLIENTS, cursor.getLong(0));
                    }
                });

        count += apply(sdkUserId,
                TABLE_KEYS,
                columns("_id"),
                columnEq("owner_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_KEYS, cursor.getLong(0));
                    }
                });

        count += apply(sdkUserId,
                TABLE_CONTACTS,
                columns("_id"),
                columnEq("owner_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return deleteContact(sdkUserId, cursor.getLong(0));
                    }
                });

        // The user row goes last, after the rows that point at it.
        count += delete(db, TABLE_USERS, id);

        // Contacts, phones and emails are not listed because deleteContact already notified them;
        // their rows are in count, so it is above zero whenever anything was removed.
        notify(sdkUserId, count, uriFromTable(TABLE_AUDITORS), uriFromTable(TABLE_AVATARS),
                uriFromTable(TABLE_KEYS), uriFromTable(TABLE_CLIENTS), uriFromTable(TABLE_USERS));
        return count;
    }

    /**
     * Example: a contact with 2 phones and 1 email returns 4, counting the contact row itself.
     */
    private int deleteContact(final String sdkUserId, long id)
    {
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);
        int count = 0;

        count += apply(sdkUserId,
                TABLE_CONTACT_PHONES,
                columns("_id"),
                columnEq("contact_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_CONTACT_PHONES, cursor.getLong(0));
                    }
                });

        count += apply(sdkUserId,
                TABLE_CONTACT_EMAILS,
                columns("_id"),
                columnEq("contact_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_CONTACT_EMAILS, cursor.getLong(0));
                    }
                });

        count += delete(db, TABLE_CONTACTS, id);

        notify(sdkUserId, count, uriFromTable(TABLE_CONTACTS), uriFromTable(TABLE_CONTACT_PHONES),
                uriFromTable(TABLE_CONTACT_EMAILS));
        return count;
    }

    private int deleteConversation(final String sdkUserId, long id)
    {
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);
        int count = 0;

        // Conversation groups and members are removed by row id through the raw delete, so they
        // send no notification of their own until the notify at the end.
        count += apply(sdkUserId,
                TABLE_CONVERSATION_GROUPS,
                columns("_id"),
                columnEq("conversation_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_CONVERSATION_GROUPS, cursor.getLong(0));
                    }
                });

        count += apply(sdkUserId,
                TABLE_CONVERSATION_MEMBERS,
                columns("_id"),
                columnEq("conversation_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_CONVERSATION_MEMBERS, cursor.getLong(0));
                    }
                });

        // Messages go through deleteMessage so their attachment files are deleted too; that call
        // already notifies the message tables, and repeats falling in the same one-second buffer
        // are merged by NotifyAdapter.
        count += apply(sdkUserId,
                TABLE_MESSAGES,
                columns("_id"),
                columnEq("conversation_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return deleteMessage(sdkUserId, cursor.getLong(0));
                    }
                });

        count += delete(db, TABLE_CONVERSATIONS, id);

        notify(sdkUserId, count, uriFromTable(TABLE_CONVERSATION_GROUPS),
                uriFromTable(TABLE_CONVERSATION_MEMBERS), uriFromTable(TABLE_CONVERSATIONS),
                uriFromTable(TABLE_MESSAGE_RECIPIENTS), uriFromTable(TABLE_MESSAGE_ATTACHMENTS),
                uriFromTable(TABLE_MESSAGE_CIPHERS), uriFromTable(TABLE_MESSAGES));
        return count;
    }

    /**
     * Removes the group's membership rows first, then the group row, and notifies both tables
     * once.
     */
    private int deleteGroup(final String sdkUserId, long id)
    {
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);
        int count = 0;

        count += apply(sdkUserId,
                TABLE_GROUP_MEMBERS,
                columns("_id"),
                columnEq("group_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_GROUP_MEMBERS, cursor.getLong(0));
                    }
                });

        count += delete(db, TABLE_GROUPS, id);

        notify(sdkUserId, count, uriFromTable(TABLE_GROUP_MEMBERS), uriFromTable(TABLE_GROUPS));
        return count;
    }

    /**
     * Returns 1 when the file existed and was removed, and 0 for a null path, a missing file or a
     * failed delete; a failure is only logged.
     */
    private int deleteAttachmentData(String sdkUserId, String attachmentFile)
    {
        if (attachmentFile != null) {
            final File file = new File(attachmentFile);
            if (file.exists()) {
                // Delete the file
                if (file.delete()) {
                    return 1;
                }
                else {
                    Log.d(TAG, "File deletion failed for file " + attachmentFile);
                }
            }
        }
        return 0;
    }

    /**
     * Removes recipients, ciphers, attachments with their files, and mentions before the message
     * row, returning the number of database rows removed.
     */
    private int deleteMessage(final String sdkUserId, long id)
    {
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);
        int count = 0;

        count += apply(sdkUserId,
                TABLE_MESSAGE_RECIPIENTS,
                columns("_id"),
                columnEq("message_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_MESSAGE_RECIPIENTS, cursor.getLong(0));
                    }
                });

        count += apply(sdkUserId,
                TABLE_MESSAGE_CIPHERS,
                columns("_id"),
                columnEq("message_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_MESSAGE_CIPHERS, cursor.getLong(0));
                    }
                });

        // The projection adds local_file_name at index 1 so the file can be removed before its
        // row.
        count += apply(sdkUserId,
                TABLE_MESSAGE_ATTACHMENTS,
                columns("_id", "local_file_name"),
                columnEq("message_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        // Delete the attachment file
                        deleteAttachmentData(sdkUserId, cursor.getString(1));
                        // The file result is discarded, so count covers database rows only.
                        return delete(db, TABLE_MESSAGE_ATTACHMENTS, cursor.getLong(0));
                    }
                });

        count += apply(sdkUserId,
                TABLE_MESSAGE_MENTIONS,
                columns("_id"),
                columnEq("message_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_MESSAGE_MENTIONS, cursor.getLong(0));
                    }
                });

        count += delete(db, TABLE_MESSAGES, id);

        // Mentions are included here so the message mentions view and conversation messages view
        // refresh through VIEW_NOTIFY_MAP.
        notify(sdkUserId, count, uriFromTable(TABLE_MESSAGE_RECIPIENTS),
                uriFromTable(TABLE_MESSAGE_ATTACHMENTS), uriFromTable(TABLE_MESSAGE_CIPHERS),
                uriFromTable(TABLE_MESSAGES), uriFromTable(TABLE_MESSAGE_MENTIONS));
        return count;
    }

    /**
     * Removes the organization's enrollments, then the organization row, and notifies both tables
     * once.
     */
    private int deleteOrganization(final String sdkUserId, long id)
    {
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);
        int count = 0;

        count += apply(sdkUserId,
                TABLE_ORG_ENROLLMENTS,
                columns("_id"),
                columnEq("organization_id"),
                idAsArgs(id),
                new CursorOperation()
                {
                    public int process(String sdkUserId, Cursor cursor)
                    {
                        return delete(db, TABLE_ORG_ENROLLMENTS, cursor.getLong(0));
                    }
                });

        count += delete(db, TABLE_ORGANIZATIONS, id);

        notify(sdkUserId, count, uriFromTable(TABLE_ORG_ENROLLMENTS), uriFromTable(TABLE_ORGANIZATIONS));
        return count;
    }

    /**
     * The base database clears registrations and tag groups; a user database clears its own
     * tables, routing messages, conversations, groups, organizations and users through the
     * cascades so child rows and attachment files go too, and the total row count is returned.
     */
    private int deleteAll(String sdkUserId)
    {
        int deleted = 0;
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);

        if (BASE_SDK_USER_ID.equals(sdkUserId)) {
            deleted += delete(db, TABLE_REGISTRATIONS);
            deleted += delete(db, TABLE_TAG_GROUPS);
        }
        else {
            deleted += delete(db, TABLE_MANAGEMENT_ACTIONS);
            deleted += delete(db, TABLE_TRANSACTIONS);

            // Messages go first so their attachment files are removed directly;
            // deleteConversations afterwards finds no messages left to cascade.
            deleted += deleteMessages(sdkUserId, null, null);
            deleted += deleteConversations(sdkUserId, null, null);
            deleted += deleteGroups(sdkUserId, null, null);
            deleted += deleteOrganizations(sdkUserId, null, null);
            // Users run after the other cascades, and their cascade also empties the contacts they
            // own.
            deleted += deleteUsers(sdkUserId, null, null);
            // These raw table deletes send no notification; only the cascading calls above notify.
            deleted += delete(db, TABLE_POLICY_STATEMENTS);
            deleted += delete(db, TABLE_DEVICES);

            deleted += delete(db, TABLE_INVITES);
        }
        return deleted;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // ContentProvider.openFileHelper finds the file path by querying this URI for a _data
        // column, so the URI must carry a user id and the matched table or view must expose that
        // column.
        return openFileHelper(uri, mode);
    }

    /**
     * Runs operation for each row of the query in order and returns the sum of its results; the
     * cursor is closed after the last row.
     */
    private int apply(String sdkUserId, String table, String[] projection, String selection, String[] selectionArgs, CursorOperation operation)
    {
        int count = 0;
        final SQLiteDatabase db = getWritableDatabase(sdkUserId);
        final Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count += operation.process(sdkUserId, cursor);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Conditionally triggers notification for every URI interested in changes for a given Uri.
     *
     * @param change The number of changes occurred
     * @param uri    Modified URIs
     */
    private void notify(String sdkUserId, int change, Uri... uri)
    {
        // Check that we are interested in changes
        if (change > 0) {
            // Correlate batch if active
            BatchContext context = mBatchContext.get();
            if (context != null) {
                // Inside a batch the URIs are only recorded; applyBatch sends them once after the
                // transaction, and the set drops repeats.
                context.affectedTableUris.addAll(Arrays.asList(uri));
            }

            // Non-batch mode
            else {
                // Outside a batch each changed table is pushed at once to the buffered notifier.
                doNotify(sdkUserId, uri);
            }
        }
    }

    /**
     * Only enqueues the URI; the ContentResolver is called later when the buffer emits, on the
     * buffer's scheduler thread.
     */
    private void onChange(Uri uri)
    {
        if (mNotifier != null) {
            mNotifier.onNext(uri);
        }
    }

    /**
     * Publishes each table URI with the user id injected, then the views mapped to that table; the
     * view lookup gets the plain URI so its last segment is still the table name. Nothing is sent
     * while getContext() returns null.
     */
    private void doNotify(String sdkUserId, Uri... uri)
    {
        if (getContext() != null) {
            for (Uri u : uri) {
                onChange(injectUserId(u, sdkUserId));
                doNotifyViews(sdkUserId, u);
            }
        }
    }

    private void doNotifyViews(String sdkUserId, Uri uri)
    {
        // The last segment of a plain URI from uriFromTable is the table name, which is the key
        // VIEW_NOTIFY_MAP uses; tables without an entry, such as keys, publish no view URIs.
        final String table = uri.getLastPathSegment();
        if (VIEW_NOTIFY_MAP.containsKey(table)) {
            List<Uri> viewUris = VIEW_NOTIFY_MAP.get(table);
            for (Uri v : viewUris) {
                // Every view URI is scoped to the same user id as the table change that triggered
                // it.
                onChange(injectUserId(v, sdkUserId));
            }
        }
    }

    /**
     * fix_timestamps returns null even when it succeeds; has_duplicates returns a Bundle, or null
     * on failure; any other method name returns null.
     */
    public Bundle call(String method, String arg, Bundle extras)
    {
        if (FIX_TIMESTAMPS_METHOD.equals(method)) {
            fixTimestamps(arg);
        }
        else if (HAS_DUPLICATES_METHOD.equals(method)) {
            return hasDuplicates(arg);
        }
        return null;
    }

    /**
     * Rewrites each configured timestamp column through parseDateIso and formatDateIso, paging the
     * table 100 rows at a time from the highest _id down, each page in its own transaction.
     * Errors, including views and unconfigured tables, are logged rather than thrown.
     */
    private void fixTimestamps(String arg)
    {
        try {
            final Uri uri = Uri.parse(arg);
            // arg is parsed as a content URI; only its user id and matched table are used.
            final String sdkUserId = extractUserId(uri);
            final EldeNorUriMatcher.Entry entry = URI_MATCHER.matchEntry(uri);
            if (entry.isView) {
                throw new UnsupportedOperationException("Cannot fix timestamps on a view");
            }

            // Get the table
            final String table = entry.table;

            // Look up the fix configuration for the table specified
            final TimestampFixConfiguration fix = TIMESTAMP_FIX_MAP.get(table);
            // Views are rejected before this lookup; a table without a configuration throws here
            // and the outer catch logs it.
            if (fix == null) {
                throw new UnsupportedOperationException("Cannot fix timestamps on table: " + table);
            }

            Log.d(TAG, "Fixing timestamps in table: " + table);

            // Page through the table in batches to limit memory use
            final int LIMIT = 100;

            // Only need to query the id plus the date columns
            final String[] columns = new String[fix.columns.length + 1];
            // Example: for messages the projection is [_id, created_at, updated_at, valid_until,
            // sent_at], so cursor column i + 1 holds fix.columns[i].
            columns[0] = "_id";
            System.arraycopy(fix.columns, 0, columns, 1, fix.columns.length);

            // We are looping so we can keep updating until we run out of entries
            int count = 0;
            long time;
            String whereClause;
            String[] selectionArgs;
            // Holds the smallest _id of the previous page as text; null before the first page and
            // after an empty one.
            String pageCursor = null;

            do {
                Cursor cursor = null;
                // Collected per page, keyed by id text in read order, and applied only after the
                // cursor is closed.
                final Map<String, ContentValues> update = new LinkedHashMap<String, ContentValues>();

                // The database is fetched per page, so each page opens a fresh transaction on the
                // database getWritableDatabase returns for the id.
                final SQLiteDatabase db = getWritableDatabase(sdkUserId);
                db.beginTransaction();
                try {
                    time = System.currentTimeMillis();

                    // Example with ids 1..250: pages read 250..151, then _id < 151 gives 150..51,
                    // then 50..1, and a fourth query for _id < 1 returns nothing and ends the
                    // loop.
                    whereClause = (pageCursor == null) ? null : "_id < ?";
                    selectionArgs = (pageCursor == null) ? null : new String[]{pageCursor};
                    try {
                        // LIMIT is appended to the ORDER BY string because this seven-argument
                        // query overload has no separate limit parameter.
                        cursor = db.query(table, columns, whereClause,
                                selectionArgs, null, null, "_id DESC LIMIT " + LIMIT);

                        // Reset the pageCursor, so we break out if the cursor is empty or fails
                        pageCursor = null;
                        // A null or empty cursor leaves pageCursor null, which ends the loop after
                        // this page's transaction.
                        if (cursor != null && cursor.moveToFirst()) {
                            // If rows were returned, fix their timestamps
                            final int columnCount = fix.columns.length;
                            do {
                                final ContentValues values = new ContentValues();
                                for (int i = 0; i < columnCount; ++i) {
                                    // Each value is parsed and re-rendered in ISO form; when that
                                    // round trip yields null the column is left out of the update.
                                    final String fixValue = StringUtils.formatDateIso(StringUtils.parseDateIso(cursor.getString(i + 1)));
                                    if (fixValue != null) {
                                        values.put(fix.columns[i], fixValue);
                                    }
                                }

                                // Save the last id processed, even if there were no values processed
                                pageCursor = cursor.getString(0);
                                // Rows with no usable values are skipped but still move the page
                                // position forward.
                                if (values.size() > 0) {
                                    update.put(pageCursor, values);
                                }
                            }
                            while (cursor.moveToNext());
                        }
                    }
                    finally {
                        CursorUtils.safeClose(cursor);
                    }

                    time = System.currentTimeMillis() - time;
                    if (time > SLOW_QUERY_THRESHOLD) {
                        // format projection
                        String projectionStr = Arrays.toString(columns).replace("[", "").replace("]", "");
                        Log.d(TAG, "Slow select: duration = " + time + ", query = SELECT " + projectionStr + " FROM " +
                                table + ((whereClause == null) ? "" : " WHERE " + whereClause) + " ORDER BY _id DESC LIMIT " + LIMIT);
                    }

                    // Apply the update from the entries found
                    for (Map.Entry<String, ContentValues> updateEntry : update.entrySet()) {
                        time = System.currentTimeMillis();

                        String id = updateEntry.getKey();
                        ContentValues values = updateEntry.getValue();

                        // count sums rows updated across all pages, which decides whether a
                        // notification is sent at the end.
                        count += db.update(table, values, "_id = ?", new String[]{id});

                        time = System.currentTimeMillis() - time;
                        if (time > SLOW_QUERY_THRESHOLD) {
                            Log.d(TAG, "Slow update: duration = " + time + ", query = UPDATE " + table + " SET " +
                                    printKeys(values, " = ?") + " WHERE _id = ?");
                        }
                    }

                    // Release the transaction lock if contended
                    db.yieldIfContendedSafely(10);

                    // Before committing, the page may yield to contending threads with a 10 ms
                    // sleep; each page commits on its own, so an exception on a later page leaves
                    // earlier pages rewritten.
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
            }

            // An empty cursor is the final condition, so we can terminate immediately
            while (pageCursor != null);

            // Only send one notification
            if (count > 0) {
                // One notification covers the whole run and is sent directly, even inside a batch;
                // nothing is sent when no row was updated.
                doNotify(sdkUserId, uriFromTable(table));
            }

            Log.d(TAG, "Fixed timestamps in " + count + " record(s) of table: " + table);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to fix timestamps", e);
        }
    }

    /**
     * Groups the table by its configured columns and asks whether any group has more than one row;
     * the Bundle's "result" is true as soon as one such group exists. Any failure, including views
     * and unconfigured tables, is logged and yields null rather than false.
     */
    private Bundle hasDuplicates(String arg)
    {
        try {
            final Uri uri = Uri.parse(arg);
            final String sdkUserId = extractUserId(uri);
            final EldeNorUriMatcher.Entry entry = URI_MATCHER.matchEntry(uri);
            if (entry.isView) {
                throw new UnsupportedOperationException("Cannot check for duplicates on a view");
            }

            // Get the table
            final String table = entry.table;

            // Look up the duplicate check configuration for the table specified
            final DuplicateCheckConfiguration fix = DUPLICATE_CHECK_MAP.get(table);
            if (fix == null) {
                throw new UnsupportedOperationException("Cannot fix duplicate check on table: " + table);
            }

            // hold this to false until proven otherwise
            boolean hasDuplicateRecords = false;

            Log.d(TAG, "Checking duplicates in table: " + table);

            // Spring's arrayToDelimitedString joins the columns, e.g. "conversation_id, user_id",
            // for use as the GROUP BY clause.
            final String columns1 = org.springframework.util.StringUtils.arrayToDelimitedString(fix.columns, ", ");

            // Query the row count plus the checked columns
            final String[] columns = new String[fix.columns.length + 1];
            // The projection is COUNT(*) plus the grouped columns; only whether a row exists is
            // read.
            columns[0] = "COUNT(*)";
            System.arraycopy(fix.columns, 0, columns, 1, fix.columns.length);

            final SQLiteDatabase db = getReadableDatabase(sdkUserId);

            long time = System.currentTimeMillis();

            String whereClause = null;
            String[] selectionArgs = null;
            final Map<String, ContentValues> update = new LinkedHashMap<String, ContentValues>();

            Cursor cursor = null;

            try {
                // LIMIT 1 rides in the HAVING string so at most one group comes back. Example:
                // members (5, 7), (5, 7), (5, 8) group into (5, 7) with count 2, so a row is
                // returned and the result is true.
                cursor = db.query(table, columns, whereClause, selectionArgs, columns1, "COUNT(*) > 1 LIMIT 1", null);

                // A returned row means a duplicated group exists
                if (cursor != null && cursor.moveToFirst()) {
                    hasDuplicateRecords = true;
                }
            }
            finally {
                CursorUtils.safeClose(cursor);
            }

            time = System.currentTimeMillis() - time;
            if (time > SLOW_QUERY_THRESHOLD) {
                // format projection
                String projectionStr = Arrays.toString(columns).replace("[", "").replace("]", "");
                Log.d(TAG, "Slow select: duration = " + time + ", query = SELECT " + projectionStr + " FROM " +
                        table + " HAVING COUNT(*) > 1 LIMIT 1");
            }

            Log.d(TAG, "Has duplicates in table " + table + ": " + hasDuplicateRecords);

            final Bundle result = new Bundle();
            // Callers read the answer with getBoolean("result").
            result.putBoolean("result", hasDuplicateRecords);
            return result;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to check duplicates", e);
        }
        return null;
    }

    /**
     * Per-call state for applyBatch: the user id every operation must share, its database, and the
     * table URIs changed during the batch, kept in a HashSet so repeated writes to one table are
     * notified once.
     */
    public static final class BatchContext
    {
        final String sdkUserId;
        final SQLiteDatabase db;
        final Set<Uri> affectedTableUris;

        /**
         * Private, so only this provider creates contexts, one for each applyBatch call that has
         * at least one operation.
         */
        private BatchContext(String sdkUserId, SQLiteDatabase db)
        {
            this.sdkUserId = sdkUserId;
            this.db = db;
            affectedTableUris = new HashSet<Uri>();
        }
    }
}
