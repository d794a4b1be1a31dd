package co.eldenor.client.api;

import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.util.MultiValueMap;

/**
 * Typed REST access to the EldeNor API; each call names a resource type and id rather than a
 * full path.
 */
public interface EldeNorApi {

	<T> T get(String path, String apiVersion, Class<T> type);
	
	<T> T get(String type, String id, Class<T> responseType, MultiValueMap<String, String> params);

	<T> T post(String type, String id, Class<T> responseType, Object entity);

	<T> T post(String type, String id, Class<T> responseType, Object entity, MultiValueMap<String, String> params);

	/**
	 * Returns the response body as an untyped map when no response class is given.
	 */
	Map<String, Object> post(String type, String id, Object entity);

	void put(String type, String id, Object entity);

	void delete(String type, String id);

	/**
	 * Returns the raw image bytes for the requested size.
	 */
	byte[] fetchImage(String type, String id, String size);

	Resource fetchResource(String type, String id);

}
