/*
 * Creates Spring Social OAuth2 connections for EldeNor by pairing an EldeNorServiceProvider with
 * an EldeNorAdapter. The timeout setters check the value, then hand it to that service provider,
 * which applies it to API clients built by later getApi calls.
 */
package co.eldenor.client.connect;

import co.eldenor.client.api.EldeNor;

import okhttp3.Interceptor;

import org.springframework.social.connect.support.OAuth2ConnectionFactory;
import org.springframework.util.Assert;

public class EldeNorConnectionFactory extends OAuth2ConnectionFactory<EldeNor> {

	public EldeNorConnectionFactory(String providerId, String clientId, String clientSecret, String baseUrl, Interceptor interceptor) {
		// Profile fetching is turned off only for the provider id "eldenor" and on for every
		// other id.
		super(providerId, new EldeNorServiceProvider(clientId, clientSecret, baseUrl, interceptor), new EldeNorAdapter(!"eldenor".equals(providerId)));
	}

	public void setConnectionTimeout(int connectionTimeout) {
		// Zero or a negative value fails the assertion with IllegalArgumentException, so the
		// provider's -1 default can't be restored through these setters.
		Assert.isTrue(connectionTimeout > 0, "Timeout must be greater than zero");
		((EldeNorServiceProvider)getServiceProvider()).setConnectionTimeout(connectionTimeout);
	}

	public void setReadTimeout(int readTimeout) {
		Assert.isTrue(readTimeout > 0, "Timeout must be greater than zero");
		((EldeNorServiceProvider)getServiceProvider()).setReadTimeout(readTimeout);
	}

	public void setWriteTimeout(int writeTimeout) {
		Assert.isTrue(writeTimeout > 0, "Timeout must be greater than zero");
		((EldeNorServiceProvider)getServiceProvider()).setWriteTimeout(writeTimeout);
	}

}
