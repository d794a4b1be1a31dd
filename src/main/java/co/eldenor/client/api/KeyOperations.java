package co.eldenor.client.api;

import java.util.List;
import java.util.Map;

/**
 * Implements operations for keys.
 */
public interface KeyOperations {

	/**
	 * Creates a new key resource associated with a user.
	 * 
	 * @param user The user id
	 * @param key The new key
	 * @return Returns the created key
	 */
	public ApiKey createKey(String user, ApiKey key);
	
	/**
	 * Deletes an existing key resource.
	 * 
	 * @param key The key id
	 */
	public void deleteKey(String key);
	
	/**
	 * Finds keys for a user based upon search parameters.
	 * 
	 * @param user The user id
	 * @param params Search parameters
	 * @return Returns a {@link List} of keys
	 */
	public List<ApiKey> listUserKeys(String user, Map<String, String> params);

	/**
	 * Updates a key.
	 * 
	 * @param key The {@link ApiKey} to update
	 */
	public void updateKey(ApiKey key);

}
