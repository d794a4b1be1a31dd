/*
 * Records, per account, which one-time data cleanup or backfill passes have already run, as
 * boolean flags in the private "EntityCleanup" preference file. Each key is the user name, a dot
 * and a fixed suffix, so "alice" with DatesUpdated becomes "alice.DatesUpdated". A lazily created
 * singleton opens the file once and holds one editor. Every getter reads false until a setter
 * commits true, so a caller can run a pass while its flag reads false and then mark it done.
 * Clearing drops either the whole file or one account's flags.
 */
package co.eldenor.android.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import co.eldenor.android.sdk.dao.EldeNorOrm;

public final class EntityCleanupPrefs {
    private static final String PREF_FILE_NAME = "EntityCleanup";
    /**
     * The string values are the persisted key suffixes and some differ from the constant names:
     * MISSING_USER_FIELDS_UPDATED_KEY is stored as "MissingUserNamesUpdated" and
     * MISSING_CALL_RECORDS_UPDATED_KEY as "MissingCallUpdated". Renaming a constant is harmless,
     * but editing its string makes every account's flag read false again.
     */
    private static final String NO_CONTENT_MESSAGES_DELETED_KEY = "NoContentMessagesDeleted";
    private static final String FAILED_MESSAGES_UPDATED_KEY = "FailedMessagesUpdated";
    private static final String MISSING_USER_FIELDS_UPDATED_KEY = "MissingUserNamesUpdated";
    private static final String MISSING_MODERATOR_FLAGS_UPDATED_KEY = "MissingModeratorFlagsUpdated";
    private static final String MISSING_GROUPS_UPDATED_KEY = "MissingGroupsUpdated";
    private static final String MISSING_CLIENT_NAMES_UPDATED_KEY = "MissingClientNamesUpdated";
    private static final String MISSING_CONVERSATION_OWNERS_UPDATED_KEY = "MissingConversationOwnersUpdated";
    private static final String MISSING_AVATARS_UPDATED_KEY = "MissingAvatarsUpdated";
    private static final String MISSING_TAGS_UPDATED_KEY = "MissingTagsUpdated";
    private static final String MISSING_MESSAGE_MENTIONS_UPDATED_KEY = "MissingMessageMentionsUpdated";
    private static final String DATES_UPDATED_KEY = "DatesUpdated";
    private static final String MISSING_CALL_RECORDS_UPDATED_KEY = "MissingCallUpdated";
    private static final String CHECK_HAS_DUPLICATE_CONVERSATION_MEMBERS_KEY = "DuplicateConverationMembers";

    private static EntityCleanupPrefs instance;
    private SharedPreferences prefs;
    /**
     * One editor is shared by all writes for the instance's lifetime; each setter commits and each
     * removal applies immediately, so no change is left pending between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * The first getInstance call runs this, so EldeNorOrm.context() must already give a usable
     * Context; mode 0 is MODE_PRIVATE.
     */
    private EntityCleanupPrefs() {
        Context applicationContext = EldeNorOrm.context();
        prefs = applicationContext.getSharedPreferences(PREF_FILE_NAME, 0);
        editor = prefs.edit();
    }

    public static synchronized EntityCleanupPrefs getInstance() {
        if (instance == null) {
            instance = new EntityCleanupPrefs();
        }

        return instance;
    }

    /**
     * Empties the file for all accounts with apply(), so every getter reads false at once while
     * the disk write finishes in the background.
     */
    public void clear() {
        editor.clear().apply();
    }

    /**
     * Removes eleven of this account's flags, each with its own apply, e.g.
     * "alice.FailedMessagesUpdated". The no-content-messages-deleted and duplicate-members flags
     * are not among them, so they keep their values through this call and only clear() resets
     * them. Other accounts' flags are untouched.
     */
    public void clear(String accountUserName) {

        editor.remove(accountUserName + "." + FAILED_MESSAGES_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + MISSING_USER_FIELDS_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + MISSING_MODERATOR_FLAGS_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + MISSING_GROUPS_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + MISSING_CLIENT_NAMES_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + MISSING_CONVERSATION_OWNERS_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + MISSING_AVATARS_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + MISSING_TAGS_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + MISSING_MESSAGE_MENTIONS_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + DATES_UPDATED_KEY).apply();
        editor.remove(accountUserName + "." + MISSING_CALL_RECORDS_UPDATED_KEY).apply();
    }

    /**
     * The contains check and the false default give the same answer: a missing key reads false and
     * a stored false reads false, so only a committed true returns true. Every getter below
     * follows this pattern.
     */
    public boolean getFailedMessagesUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + FAILED_MESSAGES_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + FAILED_MESSAGES_UPDATED_KEY, false);
    }

    /**
     * commit() writes before returning and yields false on a failed write. Storing false creates
     * the key, so contains becomes true while the getter still returns false. Every setter below
     * works the same way.
     */
    public boolean setFailedMessagesUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + FAILED_MESSAGES_UPDATED_KEY, value).commit();
    }

    public boolean getMissingUserFieldsUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + MISSING_USER_FIELDS_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + MISSING_USER_FIELDS_UPDATED_KEY, false);
    }

    public boolean setMissingUserFieldsUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MISSING_USER_FIELDS_UPDATED_KEY, value).commit();
    }

    public boolean getMissingModeratorFlagsUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + MISSING_MODERATOR_FLAGS_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + MISSING_MODERATOR_FLAGS_UPDATED_KEY, false);
    }

    public boolean setMissingModeratorFlagsUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MISSING_MODERATOR_FLAGS_UPDATED_KEY, value).commit();
    }

    public boolean getMissingGroupsUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + MISSING_GROUPS_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + MISSING_GROUPS_UPDATED_KEY, false);
    }

    public boolean setMissingGroupsUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MISSING_GROUPS_UPDATED_KEY, value).commit();
    }

    public boolean getMissingClientNamesUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + MISSING_CLIENT_NAMES_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + MISSING_CLIENT_NAMES_UPDATED_KEY, false);
    }

    public boolean setMissingClientNamesUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MISSING_CLIENT_NAMES_UPDATED_KEY, value).commit();
    }

    public boolean getMissingConversationOwnersUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + MISSING_CONVERSATION_OWNERS_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + MISSING_CONVERSATION_OWNERS_UPDATED_KEY, false);
    }

    public boolean setMissingConversationOwnersUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MISSING_CONVERSATION_OWNERS_UPDATED_KEY, value).commit();
    }

    public boolean getMissingAvatarsUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + MISSING_AVATARS_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + MISSING_AVATARS_UPDATED_KEY, false);
    }

    public boolean setMissingAvatarsUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MISSING_AVATARS_UPDATED_KEY, value).commit();
    }

    public boolean getMissingTagsUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + MISSING_TAGS_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + MISSING_TAGS_UPDATED_KEY, false);
    }

    public boolean setMissingTagsUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MISSING_TAGS_UPDATED_KEY, value).commit();
    }

    public boolean getMissingMessageMentionsUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + MISSING_MESSAGE_MENTIONS_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + MISSING_MESSAGE_MENTIONS_UPDATED_KEY, false);
    }

    public boolean setMissingMessageMentionsUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MISSING_MESSAGE_MENTIONS_UPDATED_KEY, value).commit();
    }

    public boolean getDatesUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + DATES_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + DATES_UPDATED_KEY, false);
    }

    /**
     * Pairs with getDatesUpdated; both use the "DatesUpdated" suffix despite the singular method
     * name.
     */
    public boolean setDateUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + DATES_UPDATED_KEY, value).commit();
    }

    /**
     * Pairs with setMissingCallRecordsUpdated; both use the key stored as
     * "<user>.MissingCallUpdated".
     */
    public boolean getMissingCallRecordUpdated(String accountUserName) {
        return prefs.contains(accountUserName + "." + MISSING_CALL_RECORDS_UPDATED_KEY) && prefs.getBoolean(accountUserName + "." + MISSING_CALL_RECORDS_UPDATED_KEY, false);
    }

    public boolean setMissingCallRecordsUpdated(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + MISSING_CALL_RECORDS_UPDATED_KEY, value).commit();
    }

    /**
     * clear(String) does not remove this flag, so once it is true it survives an account clear
     * until clear() empties the file.
     */
    public boolean getNoContentMessagesDeleted(String accountUserName) {
        return prefs.contains(accountUserName + "." + NO_CONTENT_MESSAGES_DELETED_KEY) && prefs.getBoolean(accountUserName + "." + NO_CONTENT_MESSAGES_DELETED_KEY, false);
    }

    public boolean setNoContentMessagesDeleted(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + NO_CONTENT_MESSAGES_DELETED_KEY, value).commit();
    }

    /**
     * clear(String) also leaves this flag, stored as "<user>.DuplicateConverationMembers", in
     * place.
     */
    public boolean getCheckedHasDuplicateConversationMembers(String accountUserName) {
        return prefs.contains(accountUserName + "." + CHECK_HAS_DUPLICATE_CONVERSATION_MEMBERS_KEY) && prefs.getBoolean(accountUserName + "." + CHECK_HAS_DUPLICATE_CONVERSATION_MEMBERS_KEY, false);
    }

    public boolean setCheckedHasDuplicateConversationMembers(String accountUserName, boolean value) {
        return editor.putBoolean(accountUserName + "." + CHECK_HAS_DUPLICATE_CONVERSATION_MEMBERS_KEY, value).commit();
    }
}
