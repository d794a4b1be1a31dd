/*
 * Unchecked exception for a failed sync that can also carry the ApiSyncResponse involved.
 */
package co.eldenor.android.sdk.exception;

import co.eldenor.client.api.ApiSyncResponse;

public class SyncFailedException extends RuntimeException {
    /**
     * Set only by the response constructor; getResponse returns null for exceptions built any
     * other way.
     */
    private ApiSyncResponse response;

    public SyncFailedException(String detailMessage) {
        super(detailMessage);
    }

    public SyncFailedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SyncFailedException(String detailMessage, ApiSyncResponse response) {
        super(detailMessage);
        this.response = response;
    }

    public ApiSyncResponse getResponse() {
        return response;
    }
}
