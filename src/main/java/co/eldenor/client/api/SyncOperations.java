/*
 * Declares a sync call and lists of contacts, conversations and messages, each list taking an id
 * and a string parameter map.
 */
package co.eldenor.client.api;

import java.util.List;
import java.util.Map;

public interface SyncOperations {

	ApiSyncResponse sync(String id, String field, ApiSyncRequest entity, Map<String, String> params);
	
	List<ApiContact> listDeviceContacts(String id, Map<String, String> params);
	
	List<ApiConversation> listDeviceConversations(String id, Map<String, String> params);
	
	List<ApiMessage> listDeviceMessages(String id, Map<String, String> params);
}
