package co.eldenor.client.api;

import org.springframework.core.io.InputStreamSource;

/**
 * Defines a binary resource with content and a file name.
 */
public interface Transferrable {
	
	/**
	 * InputStreamSource can open a fresh stream on each call, so content can be read more than
	 * once.
	 */
	InputStreamSource getContent();
	
	/**
	 * The file name sent with the content on upload.
	 */
	String getFileName();
	
}
