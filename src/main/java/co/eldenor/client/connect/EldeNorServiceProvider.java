/*
 * Holds the EldeNorOAuth2Template used for authorization and token exchange. It turns an access
 * token into an EldeNor API client aimed at baseUrl with /api/v1/ appended, carrying the stored
 * interceptor and timeouts.
 */
package co.eldenor.client.connect;

import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.impl.EldeNorTemplate;

import okhttp3.Interceptor;

import org.springframework.social.oauth2.AbstractOAuth2ServiceProvider;

public class EldeNorServiceProvider extends AbstractOAuth2ServiceProvider<EldeNor> {

    public String baseUrl;
    public Interceptor interceptor;
    /**
     * -1 means no setter has run; that value goes to the builder as is.
     */
    public int connectionTimeout = -1;
    public int readTimeout = -1;
    public int writeTimeout = -1;

    public EldeNorServiceProvider(String clientId, String clientSecret, String baseUrl, Interceptor interceptor) {
        super(new EldeNorOAuth2Template(clientId, clientSecret, baseUrl));
        this.baseUrl = baseUrl;
        this.interceptor = interceptor;
    }

    /**
     * Builds a new client from the current field values on every call, so a timeout set later
     * through the factory only reaches clients obtained afterwards.
     */
    @Override
    public EldeNor getApi(String accessToken) {

        String apiEndpoint = baseUrl + "/api/v1/";

        return new EldeNorTemplate.Builder(apiEndpoint).accessToken(accessToken)
                .connectionTimeout(connectionTimeout)
                .readTimeout(readTimeout)
                .writeTimeout(writeTimeout)
                .interceptor(interceptor)
                .build();
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }
}
