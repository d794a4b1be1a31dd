package co.eldenor.android.sdk.service;

import static co.eldenor.android.sdk.operation.SyncOperations.mergeChangeSets;
import static co.eldenor.android.sdk.operation.SyncOperations.save;

import android.util.Log;

import co.eldenor.android.sdk.alarm.DeleteAgedMessageAlarmHelper;
import co.eldenor.android.sdk.exception.SyncFailedException;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiSyncRequest;
import co.eldenor.client.api.ApiSyncResponse;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.SyncOperations;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.social.NotAuthorizedException;
import org.springframework.web.client.ResourceAccessException;

public abstract class BaseSyncService extends BaseSdkService  {

    public static final int DEFAULT_CONNECTION_TIMEOUT = 2000;
    public static final int DEFAULT_READ_TIMEOUT = 5000;
    public static final int DEFAULT_WRITE_TIMEOUT = 5000;

    public static final int EXTENDED_CONNECTION_TIMEOUT = 5000;
    public static final int EXTENDED_READ_TIMEOUT = 60000;
    public static final int EXTENDED_WRITE_TIMEOUT = 60000;

    private static final String TAG = BaseSyncService.class.getName();

    /**
     * Issues a sync with the provided {@code params}, and if successful, stores the results of the
     * sync and executes the post POST and GET sync completion events.
     */
    public Date performSyncSince(final SyncArguments params) {
        final ApiSyncRequest request = generateSyncRequest(params);
        // A time-out is retried once with longer timeouts. An authorization failure is retried
        // once after a refresh inside doSync.
        final ApiSyncResponse response = doSyncWithExtendedTimeoutFallback(params, request);

        // If the response was null then the sync completely failed to execute so throw
        if (response == null) {
            Log.w(TAG, "Failed sync resulted in null response body, unable to continue");
            throw new RuntimeException("Server returned an empty sync response body");
        }

        // A null success flag is treated as success; only an explicit false throws.
        if (Boolean.FALSE.equals(response.getSuccess())) {
            Log.w(TAG, "Server responded that sync was not successful");
            throw new SyncFailedException("Sync flagged as unsuccessful", response);
        }

        // Process any results from any operations that were transmitted in this sync post.
        // If this result does not exist in the change set results responses then the sync was
        // failed. Otherwise, the sync completed successfully.
        final boolean postResult;
        // A POST that fails validation does not abort the sync; the GET results are still
        // processed and saved.
        postResult = processSyncPostResults(params, request, response);

        // Inform subclasses the POST action is completed
        onPostCompleted(params, postResult);

        // Process any changes this sync received from the server.
        // If this result is null then the sync was failed. Otherwise, the sync completed
        // successfully.
        final boolean getResult = processSyncGetResults(params, response);

        // Inform subclasses the GET action is completed
        onGetCompleted(params, response, getResult);

        // A null value here means the GET failed; callers get null back instead of an exception.
        return response.getSyncedAt();
    }

    private ApiSyncResponse doSyncWithExtendedTimeoutFallback(final SyncArguments params,
            final ApiSyncRequest request) {
        ApiSyncResponse response;
        EldeNor api = null;
        try {
            response = doSync(params, request);
        } catch (ResourceAccessException rae) {
            Log.w(TAG, "Caught resourceAccessException during sync, falling back to longer timeouts...");
            // Attempt to pull the EldeNor API
            try {
                api = params.getConnection().getApi();
            } catch (Exception ex) {
                Log.w(TAG, "Call to getApi() failed on fallback, rethrowing the original exception");
                // Without an API object the timeouts cannot be extended, so the original access
                // error is surfaced.
                throw rae;
            }

            // Extend the connect/read/write timeouts and retry the sync
            api.changeTimeouts(EXTENDED_CONNECTION_TIMEOUT, EXTENDED_READ_TIMEOUT,
                    EXTENDED_WRITE_TIMEOUT);
            // The same request is sent again, so any change sets it carries are posted a second
            // time.
            response = doSync(params, request);
        } finally {
            // If API was set then reset the timeouts to their original values
            if (api != null) {
                api.changeTimeouts(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT,
                        DEFAULT_WRITE_TIMEOUT);
            }
        }

        return response;
    }

    private ApiSyncResponse doSync(final SyncArguments params, final ApiSyncRequest request) {
        final Map<String, String> queryParams = generateQueryParams(params);
        final SyncOperations ops = getSyncOperations(params);

        ApiSyncResponse response;
        try {
            response = ops.sync(params.getDeviceId(), null, request, queryParams);
        } catch (NotAuthorizedException nax) {
            // Attempt to refresh and re-authorize
            refreshConnection(params);

            // Retry the request.
            // NOTE: If this fails with NotAuthorized again the exception is propagated up the
            //       chain.
            response = ops.sync(params.getDeviceId(), null, request, queryParams);
        }

        return response;
    }

    public void onPostCompleted(final SyncArguments params, final boolean success) {}

    public void onGetCompleted(final SyncArguments params, final ApiSyncResponse response,
                               final boolean success) {}

    private boolean processSyncPostResults(final SyncArguments params, final ApiSyncRequest request,
                                           final ApiSyncResponse response) {
        // Validate the response includes a valid post result
        final boolean result = validPostResponse(request.getChangeSets(), response.getResults());

        // If no result resulted from this POST then consider this a failure and log.
        if (!result) {
            Log.w(TAG, "Sync response contained different # of results than posted change sets -- " +
                    "POST operation failed");
        }

        // Merge the result change sets and persist to the database
        else if (response.getResults() != null) {
            Log.d(TAG, "Sync response contained " + response.getResults().size() + " results");
            final ApiSyncChangeSet resultChangeSet = mergeChangeSets(response.getResults());
            // The third argument to save is true here but left out for GET results, so POST
            // results are saved differently.
            save(params.getUserId(), resultChangeSet, true);
        }

        return result;
    }

    private boolean processSyncGetResults(final SyncArguments params, final ApiSyncResponse response) {
        // Verify the GET result was returned from the sync
        final boolean result = (response.getSyncedAt() != null);

        // If no result resulted from this GET then consider this a failure and log.
        if (!result) {
            Log.w(TAG, "Sync response did not contain a syncedAt timestamp -- GET operation failed");
        }

        // This GET operation was successful and contains actual data
        else if (response.getChangeSets() != null) {
            Log.v(TAG, "Sync response contained " + response.getChangeSets().size() +
                    " change sets");
            // merge the change sets to a single change set
            ApiSyncChangeSet resultChangeSet = mergeChangeSets(response.getChangeSets());

            // Update the SdkContextPrefs oldestMessageToDeleteCreatedAt value if it was changed
            updateSharedPrefOldestMessageToDeleteTime(params.getUserId(), resultChangeSet);

            // Save the change-sets
            save(params.getUserId(), resultChangeSet);


        }

        return result;
    }

    /**
     * Checks to see if this change set contains a new message oldest message to delete value on a
     * message, and if so update the SdkContextPrefs oldestMessageToDeleteCreatedAt value.
     *
     * @param userId   - The user id to current SdkContext
     */
    private void updateSharedPrefOldestMessageToDeleteTime(final String userId,
                                                           final ApiSyncChangeSet changeSet){
        if (changeSet.getMessages() == null || changeSet.getMessages().isEmpty()) {
            return;
        }
        // Find the oldest message received
        long oldestTime = 0;
        for (final ApiMessage msg : changeSet.getMessages()) {
            // Keep the earliest creation time seen so far
            if (oldestTime == 0 || oldestTime >= msg.getCreatedAt().getTime()) {
                oldestTime = msg.getCreatedAt().getTime();
            }
        }

        // Check if the time of this message is older than the current oldest message time
        // NOTE: This is done so the prefs are only updated when a new time is reached, or if the
        // oldest message time is empty
        final SdkContextPrefs prefs = SdkContextPrefs.getInstance();
        final long currentOldestTime = prefs.getOldestMessageCreatedAt(userId);
        // The stored value only moves earlier. For example, a stored 5000 and a new oldest of 4000
        // gives 4000, while a new oldest of 6000 is ignored.
        if (currentOldestTime == 0 || oldestTime < currentOldestTime) {
            prefs.setOldestMessageCreatedAt(userId, oldestTime);

            // Update the alarm with the new created at time
            DeleteAgedMessageAlarmHelper.updateAlarm(this, userId, prefs.getClientId(userId), "");
        }
    }

    private SyncOperations getSyncOperations(final SyncArguments params) {
        SyncOperations ops;

        // Obtain the sync operations
        try {
            ops = params.getConnection().getApi().syncOperations();
        } catch (NotAuthorizedException nax) {
            // Attempt to refresh and re-authorize
            refreshConnection(params);

            // Re-generate the operations and return.
            // NOTE: If this fails with NotAuthorized again the exception is propagated up the
            //       chain.
            ops = params.getConnection().getApi().syncOperations();
        }

        return ops;
    }

    private ApiSyncRequest generateSyncRequest(final SyncArguments params) {
        final ApiSyncRequest requestBody = new ApiSyncRequest();

        // Add the change set in the transaction to the request
        if (params.getTransaction() != null && params.getTransaction().getChanges() != null) {
            // At most one change set is posted per sync, so validPostResponse expects exactly one
            // result back.
            requestBody.setChangeSets(Collections.singletonList(params.getTransaction()
                    .getChanges()));
        }

        return requestBody;
    }

    private Map<String, String> generateQueryParams(final SyncArguments params) {
        final Map<String, String> queryParams = new HashMap<>();

        // Request no embedded entities
        queryParams.put("embedding", "none");

        // "since" is always put, even when null.
        queryParams.put("since", params.getSince());

        if (params.getFilters() != null) {
            queryParams.put("filters", params.getFilters());
        }

        if (params.getIncludes() != null) {
            queryParams.put("includes", params.getIncludes());
        }

        if (params.getChunkSize() != null) {
            queryParams.put("chunk_size",  params.getChunkSize().toString());
        }

        return queryParams;
    }

    private static boolean validPostResponse(final List<ApiSyncChangeSet> submitted,
            final List<ApiSyncChangeSet> results) {
        // A request with nothing posted always counts as valid, even when the server returns
        // results.
        return (CollectionUtils.isEmpty(submitted) ||
                (results != null && results.size() == submitted.size()));
    }

    /**
     * Manually refreshes the connection stored in the {@code params} instance.
     */
    public void refreshConnection(final SyncArguments params) {
        // Perform a connection refresh
        params.getConnection().refresh();
    }
}
