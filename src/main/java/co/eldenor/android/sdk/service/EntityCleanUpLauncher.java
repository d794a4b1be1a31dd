/*
 * Schedules entity cleanup and maintenance jobs for a user. Every public start method hands the
 * same job id, the entity cleanup service id, to WorkerFactory.scheduleBasicWorkItem through
 * scheduleBasicCleanUpWork; EntityCleanupService enqueues its work under that same id. The only
 * thing that differs between requests is the flag string passed as the event type, so each flag
 * constant names one kind of cleanup work. The class keeps no state, and callers need not call its
 * methods in any order.
 */
package co.eldenor.android.sdk.service;

import android.content.Context;

import co.eldenor.android.sdk.constants.JobSchedulerConstants;
import co.eldenor.android.sdk.worker.WorkerFactory;

/**
 * Only static methods and constants; nothing here needs an instance.
 */
public class EntityCleanUpLauncher {


    /**
     * Each flag value travels as the event type of a scheduled work item. The values must stay
     * distinct, because the string is the only thing that tells one request from another.
     */
    public static final String FLAG_CLEANUP_FAILED = "CLEANUP_FAILED";

    public static final String FLAG_CLEANUP_USER_FIELDS = "CLEANUP_USER_FIELDS";

    public static final String FLAG_CLEANUP_CLIENT_NAMES = "CLEANUP_CLIENT_NAMES";

    public static final String FLAG_CLEANUP_MODERATORS = "CLEANUP_MODERATORS";
    public static final String FLAG_CLEANUP_GROUPS = "CLEANUP_GROUPS";

    public static final String FLAG_CLEANUP_TEMP_FILES = "CLEANUP_TEMP_FILES";
    public static final String FLAG_CLEANUP_CONVERSATION_OWNERS = "CLEANUP_CONVERSATION_OWNERS";
    public static final String FLAG_CLEANUP_AVATARS = "CLEANUP_AVATARS";
    public static final String FLAG_CLEANUP_TAGS = "CLEANUP_TAGS";
    public static final String FLAG_CLEANUP_MESSAGE_MENTIONS = "CLEANUP_MESSAGE_MENTIONS";
    public static final String FLAG_UPDATE_TIMESTAMPS = "UPDATE_TIMESTAMPS";
    public static final String FLAG_CHECK_HAS_DUPLICATE_CONVERSION_MEMBERS = "CHECK_HAS_DUPLICATE_CONVERSION_MEMBERS";

    public static final String FLAG_CLEANUP_DONE_TRANSACTIONS = "CLEANUP_DONE_TRANSACTIONS";
    public static final String FLAG_CLEANUP_EXPIRATION = "CLEANUP_EXPIRATION";
    public static final String FLAG_CLEANUP_NO_CONTENT_MESSAGES = "CLEANUP_NO_CONTENT_MESSAGES";
    public static final String FLAG_CLEANUP_ON_START = "CLEANUP_ON_START";

    public static final String FLAG_CLEANUP_CALL_RECORDS = "CLEANUP_CALL_RECORDS";


    /**
     * Each start method is a one-line wrapper that pairs the caller's user id with one flag;
     * adding a new kind of cleanup means adding a constant and a wrapper that follows the same
     * pattern.
     */
    public static void startCleanupFailedWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_FAILED);
    }

    public static void startCleanupUserFieldsWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_USER_FIELDS);
    }

    public static void startCleanupClientNamesWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_CLIENT_NAMES);
    }

    public static void startCleanupModeratorsWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_MODERATORS);
    }

    public static void startCleanupTempFilesWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_TEMP_FILES);
    }

    public static void startCleanupGroupsWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_GROUPS);
    }

    public static void startCleanupConversationOwnersWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_CONVERSATION_OWNERS);
    }

    public static void startCleanupAvatarsWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_AVATARS);
    }

    public static void startCleanupTagsWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_TAGS);
    }

    public static void startCleanupMessageMentionsWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId
                , EntityCleanUpLauncher.FLAG_CLEANUP_MESSAGE_MENTIONS);
    }

    /**
     * Sends the UPDATE_TIMESTAMPS flag, even though the method name speaks of dates.
     */
    public static void startUpdateDatesWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_UPDATE_TIMESTAMPS);
    }

    /**
     * Passes the flag exactly as it is spelled in its constant.
     */
    public static void startCheckHasDuplicateConversationMembersWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId
                , EntityCleanUpLauncher.FLAG_CHECK_HAS_DUPLICATE_CONVERSION_MEMBERS);
    }

    public static void startCleanUpDoneTransactionWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_DONE_TRANSACTIONS);
    }

    public static void startCleanUpMessageExpirationWork(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_EXPIRATION);
    }

    public static void startCleanupNoContentMessages(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_NO_CONTENT_MESSAGES);
    }

    /**
     * Schedules the CLEANUP_ON_START kind through the same path as the other cleanup requests.
     */
    public static void startCleanUpOnStartIntent(Context context, String userId) {
        scheduleBasicCleanUpWork(context, userId, EntityCleanUpLauncher.FLAG_CLEANUP_ON_START);
    }




    /**
     * The caller's user id is passed as the source user of the work item; the job id is the same
     * for every cleanup kind, so all of them go to the same entity cleanup job.
     */
    private static void scheduleBasicCleanUpWork(Context context, String sourceUserId, String eventType) {
        WorkerFactory.scheduleBasicWorkItem(context, sourceUserId, JobSchedulerConstants.ID_ENTITY_CLEAN_UP_SERVICE, eventType);
    }


    /**
     * Takes an app user id, which is passed through as the source user id exactly as in the other
     * start methods.
     */
    public static void startCleanupCallRecordsIntent(Context context, String appUserId) {
        scheduleBasicCleanUpWork(context, appUserId, EntityCleanUpLauncher.FLAG_CLEANUP_CALL_RECORDS);
    }

}
