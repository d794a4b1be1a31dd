package co.eldenor.android.sdk.backup;

import co.eldenor.client.api.ApiSyncChangeSet;

/**
 * Provider for accessing messages to be backed up. getNextSyncBundle() is called repeatedly.
 *
 */
public interface MessageProvider {
    /**
     * Provides a batch of messages to backup.
     *
     * @return ApiSyncChangeSet of an update bundle, or null if there are no more batches
     */
    public ApiSyncChangeSet getNextSyncBundle();

    /**
     * Returns the device id used in message store update.
     *
     * @return device id used in updates sent to the server
     */
    public String getDeviceId();

    /** Called once the given change set has been backed up. */
    public void backupDone(ApiSyncChangeSet changeSet);
}
