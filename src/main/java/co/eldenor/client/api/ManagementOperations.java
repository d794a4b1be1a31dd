/*
 * Declares one sync call that sends an ApiSyncRequest with string parameters.
 */
package co.eldenor.client.api;

import java.util.Map;

public interface ManagementOperations {

	ApiSyncResponse sync(ApiSyncRequest entity, Map<String, String> params);
}
