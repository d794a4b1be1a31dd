/*
 * Declares client and device calls: creates return the resulting entity, while updates and deletes
 * return nothing.
 */
package co.eldenor.client.api;

import java.util.List;
import java.util.Map;

public interface ClientOperations {

	ApiClient createClient(String field, ApiClient client);
	
	ApiDevice createDevice(ApiDevice device);
	
	ApiDevice createUserDevice(String id, ApiDevice device);
	
	void deleteClient(String id);
	
	void deleteDevice(String id);
	
	/**
	 * Filters are a one-value-per-key map, unlike the multi-valued map EldeNorApi takes.
	 */
	List<ApiDevice> listUserDevices(String id, Map<String, String> params);
	
	List<ApiClient> listUserClients(String id, Map<String, String> params);

	void updateClient(ApiClient entity);

	void updateDevice(ApiDevice entity);
}
