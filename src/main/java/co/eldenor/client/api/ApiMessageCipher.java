/*
 * Holds one cipher entry of a message: links to its message and to a key, along with content and
 * algorithm strings. collectEntities adds both links after the superclass entries. copyFromRef
 * with copy true resolves each non-null link and passes copy false down to it.
 */
package co.eldenor.client.api;

import java.util.List;

import org.springframework.util.MultiValueMap;

public class ApiMessageCipher extends ApiEntityLink<ApiMessageCipher> {
	private static final long serialVersionUID = 1L;
	private ApiEntityLink<ApiMessage> message;
	private ApiEntityLink<ApiKey> key;
	private String content;
	private String algorithm;

	public ApiMessageCipher() {

	}

	public ApiEntityLink<ApiMessage> getMessage() {
		return message;
	}

	public void setMessage(ApiEntityLink<ApiMessage> message) {
		this.message = message;
	}

	public ApiEntityLink<ApiKey> getKey() {
		return key;
	}

	public void setKey(ApiEntityLink<ApiKey> key) {
		this.key = key;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void collectEntities(List<ApiEntity> entities) {
		super.collectEntities(entities);
		collectEntity(entities, message);
		// The key is added after the message, so both links land in the list in this fixed order.
		collectEntity(entities, key);
	}

	public void copyFromRef(MultiValueMap<String, ApiEntity> entities, boolean copy) {
		super.copyFromRef(entities, copy);
		if (copy) {
			if (this.message != null) {
				this.message.copyFromRef(entities, false);
			}
			if (this.key != null) {
				this.key.copyFromRef(entities, false);
			}
		}
	}
}
