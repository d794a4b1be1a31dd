/*
 * Runs one sync round trip for a user and device: the transaction's pending changes go up as the
 * request body, and change sets made since the given point come back in the same response.
 * performSyncSince builds the request and sends it through doSyncWithExtendedTimeoutFallback. It
 * rejects an empty or unsuccessful response, then handles the posted results before the fetched
 * change sets and calls a subclass hook after each. Each kind of result is merged into one change
 * set and added to getQueue() as a save task instead of being written here. The stored Context is
 * used to reschedule the aged-message alarm.
 */
package co.eldenor.android.sdk.operation;

import android.content.Context;
import android.util.Log;

import co.eldenor.android.sdk.alarm.DeleteAgedMessageAlarmHelper;
import co.eldenor.android.sdk.exception.SyncFailedException;
import co.eldenor.android.sdk.exception.SyncTimeoutException;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.service.SyncArguments;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.worker.BaseWorker;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiSyncRequest;
import co.eldenor.client.api.ApiSyncResponse;
import co.eldenor.client.api.EldeNor;

import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.social.NotAuthorizedException;
import org.springframework.web.client.ResourceAccessException;

public abstract class BaseSyncWorker extends BaseWorker {
    /**
     * Timeouts for the connection, read and write phases. The extended values are set only for the
     * single retry after a timeout, and the defaults are put back afterwards.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 2000;
    public static final int DEFAULT_READ_TIMEOUT = 5000;
    public static final int DEFAULT_WRITE_TIMEOUT = 5000;
    public static final int EXTENDED_CONNECTION_TIMEOUT = 30000;
    public static final int EXTENDED_READ_TIMEOUT = 60000;
    public static final int EXTENDED_WRITE_TIMEOUT = 60000;

    private static final String TAG = BaseSyncWorker.class.getName();

    private Context mContext;

    public BaseSyncWorker(Context context) {
        mContext = context;
    }

    /**
     * Returns the server's syncedAt, which is null when the response lacks it; that case is not
     * thrown but reported through the flag passed to onGetCompleted. SyncFailedException is thrown
     * only when success is explicitly false, so a missing success flag counts as success.
     */
    public Date performSyncSince(SyncArguments arguments) {
        // build the request
        final ApiSyncRequest request = generateSyncRequest(arguments);
        // call the api
        final ApiSyncResponse response = doSyncWithExtendedTimeoutFallback(arguments, request);
        // well-formed response?
        if (response == null) {
            // no, report back to caller
            Log.w(TAG, "Failed sync resulted in null response body, unable to continue");
            throw new RuntimeException("Server returned an empty sync response body");
        } else if (Boolean.FALSE.equals(response.getSuccess())) {
            // not successful, fail
            Log.w(TAG, "Server responded that sync was not successful");
            throw new SyncFailedException("Sync flagged as unsuccessful", response);
        }
        // process the post results
        final boolean validResults = processSyncPostResults(arguments, request, response);
        // Posted results are handled first, so their save task is added to the queue ahead of the
        // task for fetched change sets.
        onPostCompleted(arguments, validResults);
        // process the get results
        final boolean syncedAtSet = processSyncGetResults(arguments, response);
        onGetCompleted(arguments, response, syncedAtSet);
        // return the time the server synced at
        return response.getSyncedAt();
    }

    private void refreshConnection(SyncArguments arguments) {
        // Refresh any tokens
        arguments.getConnection().refresh();
    }

    /**
     * Does nothing here; valid is false when the number of results does not match the number of
     * posted change sets.
     */
    public void onPostCompleted(SyncArguments arguments, boolean valid) {
        // callback used by sub classes
    }

    /**
     * Does nothing here; validResults reflects only whether syncedAt was present, not the change
     * sets themselves.
     */
    public void onGetCompleted(SyncArguments arguments, ApiSyncResponse response, boolean validResults) {
        // callback used by sub classes
    }

    /**
     * Only a SyncTimeoutException leads to the second attempt, which runs with extended timeouts.
     * If the api cannot be obtained, the original timeout is rethrown, and a failure of the second
     * attempt propagates unchanged. The finally block resets the timeouts to the fixed defaults,
     * not to whatever values were set before.
     */
    private ApiSyncResponse doSyncWithExtendedTimeoutFallback(SyncArguments arguments, ApiSyncRequest request) {
        try {
            return doSync(arguments, request);
        } catch (SyncTimeoutException e) {
            Log.w(TAG, "Caught SyncTimeoutException during sync, falling back to longer timeouts...");
            // try and get the api
            EldeNor api = null;
            try {
                api = arguments.getConnection().getApi();
            } catch (Exception ex) {
                Log.w(TAG, "Call to getApi() failed on fallback, rethrowing the original exception");
                throw e;
            }
            try {
                api.changeTimeouts(EXTENDED_CONNECTION_TIMEOUT, EXTENDED_READ_TIMEOUT, EXTENDED_WRITE_TIMEOUT);
                return doSync(arguments, request);
            } finally {
                api.changeTimeouts(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT, DEFAULT_WRITE_TIMEOUT);
            }
        }
    }

    /**
     * A NotAuthorizedException gets one refresh and one retry. A ResourceAccessException from
     * either attempt whose root cause is a SocketTimeoutException becomes a SyncTimeoutException,
     * which is what triggers the extended-timeout retry; any other access failure is rethrown as
     * is.
     */
    private ApiSyncResponse doSync(SyncArguments arguments, ApiSyncRequest request) {
        // build the query params based on the inputs
        final Map<String, String> queryParams = generateQueryParams(arguments);
        // call the api
        co.eldenor.client.api.SyncOperations syncOperations = getSyncOperations(arguments);
        ApiSyncResponse response;
        try {
            try {
                response = syncOperations.sync(arguments.getDeviceId(), null, request, queryParams);
            } catch (NotAuthorizedException e) {
                refreshConnection(arguments);
                response = syncOperations.sync(arguments.getDeviceId(), null, request, queryParams);
            }
        } catch (ResourceAccessException e) {
            final Throwable rootCause = e.getRootCause();
            if (rootCause instanceof SocketTimeoutException) {
                throw new SyncTimeoutException(rootCause);
            }
            throw e;
        }
        return response;
    }

    /**
     * Results are saved only when they are valid and present. An invalid response is logged and
     * none of its results are stored, yet performSyncSince still processes the fetched half.
     */
    private boolean processSyncPostResults(SyncArguments arguments, ApiSyncRequest request, ApiSyncResponse response) {
        final boolean resultsValid = validPostResponse(request.getChangeSets(), response.getResults());
        if (!resultsValid) {
            Log.w(TAG, "Sync response contained different # of results than posted change sets -- POST operation failed");
        } else if (response.getResults() != null) {
            Log.d(TAG, "Sync response contained " + response.getResults().size() + " results");
            // union all the individual change sets into a single changeset
            final ApiSyncChangeSet changeSet = SyncOperations.mergeChangeSets(response.getResults());
            // save to the database
            getQueue().add(SyncOperations.save(arguments.getUserId(), changeSet, true));
        }
        return resultsValid;
    }

    private boolean processSyncGetResults(SyncArguments arguments, ApiSyncResponse response) {
        // A missing syncedAt counts as a failed fetch: any change sets are ignored and false is
        // returned. With syncedAt set and no change sets, the method returns true and queues
        // nothing.
        final boolean syncedAtSet = (response.getSyncedAt() != null);
        if (!syncedAtSet) {
            Log.w(TAG, "Sync response did not contain a syncedAt timestamp -- GET operation failed");
        } else if (response.getChangeSets() != null) {
            Log.v(TAG, "Sync response contained " + response.getChangeSets().size() + " change sets");
            // union all the individual change sets into a single changeset
            final ApiSyncChangeSet changeSet = SyncOperations.mergeChangeSets(response.getChangeSets());
            // Runs on the merged set before it is queued, so the alarm is rescheduled from the
            // incoming messages.
            updateSharedPrefOldestMessageToDeleteTime(arguments.getUserId(), changeSet);

            // save to the database
            getQueue().add(SyncOperations.save(arguments.getUserId(), changeSet));
        }
        return syncedAtSet;
    }

    /**
     * Keeps the stored creation time of the oldest message at the lowest value seen. For example,
     * messages created at 5000, 3000 and 4000 give 3000; a stored 3500 is replaced by 3000 and the
     * alarm is updated, while a stored 2000 is kept and the alarm is not touched. Zero means no
     * value, both in the loop and in the stored preference.
     */
    private void updateSharedPrefOldestMessageToDeleteTime(String userId, ApiSyncChangeSet changeSet) {
        if (changeSet.getMessages() == null || changeSet.getMessages().isEmpty()) {
            return;
        }
        // find the oldest message to determine when to delete the next
        long currentOldestMessage = 0;
        for (ApiMessage message : changeSet.getMessages()) {
            if (currentOldestMessage == 0 || currentOldestMessage >= message.getCreatedAt().getTime()) {
                currentOldestMessage = message.getCreatedAt().getTime();
            }
        }
        final SdkContextPrefs prefs = SdkContextPrefs.getInstance();
        long nextMessageCreatedAt = prefs.getOldestMessageCreatedAt(userId);
        if (nextMessageCreatedAt == 0 || currentOldestMessage < nextMessageCreatedAt) {
            prefs.setOldestMessageCreatedAt(userId, currentOldestMessage);
            DeleteAgedMessageAlarmHelper.updateAlarm(mContext, userId, prefs.getClientId(userId), "");
        }
    }

    private co.eldenor.client.api.SyncOperations getSyncOperations(SyncArguments arguments) {
        co.eldenor.client.api.SyncOperations syncOperations;
        try {
            syncOperations = arguments.getConnection().getApi().syncOperations();
        } catch (NotAuthorizedException e) {
            refreshConnection(arguments);
            syncOperations = arguments.getConnection().getApi().syncOperations();
        }
        return syncOperations;
    }

    private ApiSyncRequest generateSyncRequest(SyncArguments arguments) {
        final ApiSyncRequest request = new ApiSyncRequest();
        // The request carries at most one change set, the transaction's own; without a transaction
        // or changes it posts nothing and only fetches.
        if (arguments.getTransaction() != null && arguments.getTransaction().getChanges() != null) {
            request.setChangeSets(Collections.singletonList(arguments.getTransaction().getChanges()));
        }
        return request;
    }

    /**
     * Built anew on every doSync call, including the extended-timeout retry. since is always put,
     * even when null; the other values are added only when set, and chunk_size is turned into its
     * string form.
     */
    private Map<String, String> generateQueryParams(SyncArguments arguments) {
        final Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("embedding", "none");   // embedding not required for syncing
        queryParams.put("since", arguments.getSince());
        if (arguments.getFilters() != null) {
            queryParams.put("filters", arguments.getFilters());
        }
        if (arguments.getIncludes() != null) {
            queryParams.put("includes", arguments.getIncludes());
        }
        if (arguments.getChunkSize() != null) {
            queryParams.put("chunk_size", arguments.getChunkSize().toString());
        }
        return queryParams;
    }

    /**
     * Determines whether the post of changesets was successful: either nothing was posted, or the
     * results list is populated and matches the size of the changesets list.
     */
    private static boolean validPostResponse(List<ApiSyncChangeSet> changeSets, List<ApiSyncChangeSet> results) {
        // With one posted change set, one result passes while null or two results fail; with
        // nothing posted, any results list passes.
        return CollectionUtils.isEmpty(changeSets) ||
                (results != null && results.size() == changeSets.size());
    }
}
