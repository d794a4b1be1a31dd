package co.eldenor.client.api.impl;

import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.EldeNorApi;
import co.eldenor.client.api.ClientOperations;
import co.eldenor.client.api.EnvironmentOperations;
import co.eldenor.client.api.KeyOperations;
import co.eldenor.client.api.ManagementOperations;
import co.eldenor.client.api.MessagingOperations;
import co.eldenor.client.api.SyncOperations;
import co.eldenor.client.api.UserAgentOperations;
import co.eldenor.client.api.UserOperations;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.social.oauth2.AbstractOAuth2ApiBinding;
import org.springframework.social.support.ClientHttpRequestFactorySelector;
import org.springframework.social.support.URIBuilder;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

/**
 * EldeNor implementation.
 */
public class EldeNorTemplate extends AbstractOAuth2ApiBinding implements EldeNorApi, EldeNor {

    /**
     * The host was not reachable.
     */
    private static final String HOST_UNREACHABLE = "host.unreachable";

    /**
     * Default connection timeout
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30 * 1000;

    /**
     * Default read timeout.
     */
    private static final int DEFAULT_READ_TIMEOUT = 120 * 1000;

    /**
     * Default write timeout.
     */
    private static final int DEFAULT_WRITE_TIMEOUT = 120 * 1000;

    /**
     * The base url.
     */
    private String baseUrl;

    /**
     * The user operations.
     */
    private UserOperations userOperations;

    /**
     * The messaging operations.
     */
    private MessagingOperations messagingOperations;

    /**
     * The sync operations.
     */
    private SyncOperations syncOperations;

    /**
     * The management operations.
     */
    private ManagementOperations managementOperations;

    /**
     * The client operations.
     */
    private ClientOperations clientOperations;

    /**
     * The environment operations.
     */
    private EnvironmentOperations environmentOperations;

    /**
     * The key operations.
     */
    private KeyOperations keyOperations;

    /**
     * The user agent operations.
     */
    private UserAgentOperations userAgentOperations;

    /**
     * Network specific configuration.
     */
    private NetConfig netConfig;

    /**
     * Constructor which accepts the base url without an access token.
     *
     * @param baseUrl The base url.
     * @param netConfig The network specific config.
     */
    private EldeNorTemplate(String baseUrl, NetConfig netConfig) {
        // Without a token the base binding is unauthorized, so every sub-API built in initialize()
        // gets isAuthorized false and its guarded calls fail before any request is sent.
        this.baseUrl = baseUrl;
        initialize(netConfig);
    }

    /**
     * Full constructor which allows for passing an access token as well as the base url.
     *
     * @param accessToken The access token.
     * @param baseUrl The base URL.
     * @param netConfig The network specific config.
     */
    private EldeNorTemplate(String accessToken, String baseUrl, NetConfig netConfig) {
        // The token must reach the superclass before initialize() runs, because initSubApis()
        // reads isAuthorized() once and fixes each sub-API's authorization at construction.
        super(accessToken);
        this.baseUrl = baseUrl;

        initialize(netConfig);
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    private URIBuilder uriBuilder(String base, String suffix) {

        if (suffix == null) suffix = "";
        if (base == null) base = "";

        if (base.isEmpty()) {
            return URIBuilder.fromUri(baseUrl + suffix);
        } else {
            if (suffix.isEmpty()) {
                return URIBuilder.fromUri(baseUrl + base);
            } else {
                return URIBuilder.fromUri(baseUrl + base + "/" + suffix);
            }
        }
    }

    @Override
    public UserOperations userOperations() {
        return userOperations;
    }

    @Override
    public MessagingOperations messagingOperations() {
        return messagingOperations;
    }

    @Override
    public SyncOperations syncOperations() {
        return syncOperations;
    }

    @Override
    public ManagementOperations managementOperations() {
        return managementOperations;
    }

    @Override
    public ClientOperations clientOperations() {
        return clientOperations;
    }

    @Override
    public EnvironmentOperations environmentOperations() {
        return environmentOperations;
    }

    @Override
    public KeyOperations keyOperations() {
        return keyOperations;
    }

    @Override
    public UserAgentOperations userAgentOperations() {
        return userAgentOperations;
    }

    @Override
    public RestOperations restOperations() {
        return getRestTemplate();
    }

    /**
     * Gets a T response for a path.
     *
     * @param base The base path.
     * @param suffix The suffix path.
     * @param responseType The response type class.
     * @param <T> The response generic type.
     * @return The T response.
     */
    @Override
    public <T> T get(String base, String suffix, Class<T> responseType) {
        final URI uri = uriBuilder(base, suffix).build();

        try {
            return getRestTemplate().getForObject(uri, responseType);
        } catch (RestClientException e) {
            // A socket timeout anywhere in the cause chain is reported as a new exception with the
            // HOST_UNREACHABLE message and no cause attached. Any other client error is rethrown
            // unchanged.
            if (e.contains(SocketTimeoutException.class))
                throw new RestClientException(HOST_UNREACHABLE);

            throw e;
        }
    }

    @Override
    public <T> T get(String base, String suffix, Class<T> responseType, MultiValueMap<String, String> queryParams) {
        final URI uri = uriBuilder(base, suffix).queryParams(queryParams).build();

        try {
            return getRestTemplate().getForObject(uri, responseType);
        } catch (RestClientException e) {
            if (e.contains(SocketTimeoutException.class))
                throw new RestClientException(HOST_UNREACHABLE);

            throw e;
        }
    }

    @Override
    public byte[] fetchImage(String base, String suffix, String imageFormat) {
        // The format is lower-cased into the "type" query parameter. A null imageFormat throws
        // NullPointerException before any request is made.
        final URI uri = uriBuilder(base, suffix).queryParam("type", imageFormat.toLowerCase()).build();

        final ResponseEntity<byte[]> response = getRestTemplate().getForEntity(uri, byte[].class);
        // A 302 that reaches this check is treated as failure rather than followed to its target.
        // Any other status that passes the error handler returns the body, which may be null.
        if (response.getStatusCode() == HttpStatus.FOUND) {
            throw new UnsupportedOperationException("Failed to fetch image");
        } else {
            return response.getBody();
        }
    }

    @Override
    public Resource fetchResource(String base, String suffix) {

        final URI uri = uriBuilder(base, suffix).build();
        final ResponseEntity<byte[]> response = getRestTemplate().getForEntity(uri, byte[].class);
        if (response.getStatusCode() == HttpStatus.FOUND) {
            throw new UnsupportedOperationException("Failed to fetch resource");
        } else {
            // ByteArrayResource expects a non-null array, so an empty response body cannot be
            // wrapped here.
            return new ByteArrayResource(response.getBody());
        }
    }

    @Override
    public Map<String, Object> post(String base, String suffix, Object obj) {
        final URI uri = uriBuilder(base, suffix).build();
        // The raw Map response type means the JSON body is converted to a generic map, and the
        // assignment to Map<String, Object> is unchecked.
        return getRestTemplate().postForObject(uri, obj, Map.class);
    }

    @Override
    public <T> T post(String base, String suffix, Class<T> responseClass, Object obj) {
        final URI uri = uriBuilder(base, suffix).build();
        return getRestTemplate().postForObject(uri, obj, responseClass);
    }

    @Override
    public <T> T post(String base, String suffix, Class<T> responseClass, Object obj, MultiValueMap<String, String> queryParams) {
        final URI uri = uriBuilder(base, suffix).queryParams(queryParams).build();
        return getRestTemplate().postForObject(uri, obj, responseClass);
    }

    @Override
    public void put(String base, String suffix, Object obj) {
        final URI uri = uriBuilder(base, suffix).build();
        getRestTemplate().put(uri, obj);
    }

    @Override
    public void delete(String base, String suffix) {
        final URI uri = uriBuilder(base, suffix).build();
        getRestTemplate().delete(uri);
    }

    @Override
    public void changeTimeouts(int connTimeout, int readTimeout, int writeTimeout) {

        // A negative value means "keep the current setting". Zero is accepted and is passed on to
        // the factory unchanged. The whole request factory is rebuilt so the new values take
        // effect on later requests.
        if (connTimeout > -1) netConfig.connTimeout = connTimeout;
        if (readTimeout > -1) netConfig.readTimeout = readTimeout;
        if (writeTimeout > -1) netConfig.writeTimeout = writeTimeout;

        initializeRequestFactory();
    }

    /**
     * Apply some customisation to the organised {@link RestTemplate}.
     *
     * @param restTemplate The {@link RestTemplate}
     */
    @Override
    public void configureRestTemplate(RestTemplate restTemplate) {
        restTemplate.setErrorHandler(new EldeNorErrorHandler());
    }

    /**
     * Returns the byte array message converter.
     *
     * @return The byte array converter for image requests/responses.
     */
    @Override
    public ByteArrayHttpMessageConverter getByteArrayMessageConverter() {
        final ByteArrayHttpMessageConverter converter = new ByteArrayHttpMessageConverter();
        converter.setSupportedMediaTypes(Collections.singletonList(MediaType.ALL));
        return converter;
    }

    /**
     * Common initialization upon construction.
     */
    private void initialize(NetConfig netConfig) {
        // Without a NetConfig the defaults apply: 30 s connect, 120 s read and write, and no
        // custom interceptor.
        this.netConfig = (netConfig == null) ? new NetConfig(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT, DEFAULT_WRITE_TIMEOUT, null) : netConfig;

        // The request factory has to exist before the sub-APIs are built, since they all issue
        // requests through this instance.
        initializeRequestFactory();
        initSubApis();
    }

    /**
     * This method will initialize the {@link ClientHttpRequestFactory} with a set of
     * interceptors including a timeout interceptor. These interceptors will be used for all
     * requests.
     */
    private void initializeRequestFactory() {

        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        final Interceptor customizerInterceptor = netConfig.interceptor;
        // The custom interceptor is added as a network interceptor. It therefore runs once per
        // network attempt, including each retry made by the interceptor below, and sees redirects.
        if (customizerInterceptor != null)
            clientBuilder.addNetworkInterceptor(customizerInterceptor);

        // Send keep alive pings at regular intervals.
        clientBuilder.pingInterval(5, TimeUnit.SECONDS);

        // Create the interceptor which will retry requests failing with a SocketTimeoutException.
        // This will proceed the timeouts for each retry attempt as long as the retry-attempt count
        // is within the maximum count and timeout thresholds. The very initial timeout and retry-attempt
        // configurations are specific to the request URI.
        final Interceptor timeoutRetryInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                final Request request = chain.request();
                final String uri = request.url().encodedPath();

                // Determine the initial timeout for the request.
                // Downloads of attachments are generally larger than other requests.
                // Set a more sensible timeout for those.
                int timeout = (uri.indexOf("/attachments") < 0) ? 5 : 10;

                // Paths containing "/sync" get at most 3 attempts, all others 5.
                final int maxAttempts = (uri.indexOf("/sync") < 0) ? 5 : 3;

                final Request req = chain.request();
                // Each timeout doubles the per-attempt timeout, and the loop ends after
                // maxAttempts or once the timeout reaches 120 s. Example for a plain path: 5, 10,
                // 20, 40, 80 s, then failure. For "/attachments" without "/sync": 10, 20, 40, 80
                // s, and a fifth try would need 160 s, so it stops after 4 attempts.
                for(int i =1; i <= maxAttempts && timeout < 120; i++) {
                    try {

                        // These per-call timeouts override the client's own timeouts for this
                        // request. The connect timeout is always 5 s, whatever NetConfig says.
                        return chain
                                .withConnectTimeout(5, TimeUnit.SECONDS)
                                .withWriteTimeout(timeout, TimeUnit.SECONDS)
                                .withReadTimeout(timeout, TimeUnit.SECONDS)
                                .proceed(req);

                    } catch (SocketTimeoutException ignored) {
                        timeout *= 2;
                    }
                }

                // The exception raised when all retries time out is not a SocketTimeoutException.
                // get() therefore does not map it to HOST_UNREACHABLE.
                throw new IOException("Total retry attempts exceeded");
            }
        };

        // This is an application interceptor, so it wraps the whole chain, and each retry re-runs
        // the network interceptor added above.
        clientBuilder.addInterceptor(timeoutRetryInterceptor);

        // Create a Spring okhttp wrapper around the okhttp client.
        final OkHttp3ClientHttpRequestFactory okRequestFactory = new OkHttp3ClientHttpRequestFactory(clientBuilder.build());

        // Configure our timeouts.
        okRequestFactory.setConnectTimeout(netConfig.connTimeout);
        // Spring applies these setters to the client it wraps. The per-call values set in the
        // retry interceptor still take precedence for each request.
        okRequestFactory.setReadTimeout(netConfig.readTimeout);
        okRequestFactory.setWriteTimeout(netConfig.writeTimeout);

        // Wrap the factory in a spring social buffering-aware request factory which buffers the output stream.
        super.setRequestFactory(ClientHttpRequestFactorySelector.bufferRequests(okRequestFactory));
    }

    /**
     * Initializes the sub-apis.
     */
    private void initSubApis() {
        // isAuthorized() reflects the token given at construction. The authorization flag each
        // sub-API receives here is fixed when it is built.
        this.userOperations = new UserTemplate(this, isAuthorized());
        this.messagingOperations = new MessagingTemplate(this, isAuthorized());
        this.clientOperations = new ClientTemplate(this, isAuthorized());
        // The environment sub-API is always treated as authorized, so getEnvironment works without
        // an access token.
        this.environmentOperations = new EnvironmentTemplate(this);
        this.keyOperations = new KeyTemplate(this, isAuthorized());
        this.syncOperations = new SyncTemplate(this, isAuthorized());
        this.managementOperations = new ManagementTemplate(this, isAuthorized());
        this.userAgentOperations = new UserAgentTemplate(this, isAuthorized());
    }

    /**
     * Builder for EldeNor client instance.
     */
    public static class Builder {

        private String baseUrl;

        private String accessToken;

        private int connTimeout = DEFAULT_CONNECTION_TIMEOUT;

        private int readTimeout = DEFAULT_READ_TIMEOUT;

        private int writeTimeout = DEFAULT_WRITE_TIMEOUT;

        private Interceptor interceptor;

        /**
         * Provide the base URL upon creation.
         *
         * @param baseUrl base url.
         */
        public Builder(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        /**
         * Set the build's access token
         * directly after constructing the builder. If not set,
         * an anonymous (non-logged-in) instance will be built.
         *
         * @param token The access token.
         * @return The builder instance for chaining.
         */
        public Builder accessToken(String token) {
            accessToken = token;
            return this;
        }

        /**
         * Provide a default set of timeouts (in milliseconds) for the connection.
         * They must be zero (no timeout) or greater.
         *
         * @param timeout The connection timeout.
         * @return The builder instance for chaining.
         */
        public Builder connectionTimeout(int timeout) {

            // Negative values are ignored silently and the previous value is kept. Values are in
            // milliseconds.
            if (timeout >= 0)
               connTimeout = timeout;

            return this;
        }

        /**
         * Provide a default read timeout (in milliseconds) for the connection.
         * They must be zero (no timeout) or greater.
         *
         * @param timeout The read timeout.
         * @return The builder instance for chaining.
         */
        public Builder readTimeout(int timeout) {

            if (timeout >= 0)
               readTimeout = timeout;

            return this;
        }

        /**
         * Provide a default write timeout (in milliseconds) for the connection.
         * They must be zero (no timeout) or greater.
         *
         * @param timeout The write timeout.
         * @return The builder instance for chaining.
         */
        public Builder writeTimeout(int timeout) {

            if (timeout >= 0)
                writeTimeout = timeout;

            return this;
        }

        /**
         * Allow for a custom http interceptor to be added to the
         * http client.
         * @param interceptor The {@link Interceptor} instance.
         * @return The builder instance for chaining.
         */
        public Builder interceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        /**
         * Build the instance of the EldeNor client.
         *
         * @return The eldenor template instance.
         */
        public EldeNorTemplate build() {

            final NetConfig netConfig = new NetConfig(connTimeout, readTimeout, writeTimeout, interceptor);
            // A null token produces an anonymous instance, whose guarded sub-API operations fail
            // authorization.
            if (accessToken == null) {
                return new EldeNorTemplate(baseUrl, netConfig);
            } else {
                return new EldeNorTemplate(accessToken, baseUrl, netConfig);
            }
        }
    }

    /**
     * Encapsulates the network specific configuration.
     */
    static public class NetConfig {

        int connTimeout;

        int readTimeout;

        int writeTimeout;

        /**
         * Optional custom http interceptor.
         */
        Interceptor interceptor;

        /**
         * Minimal constructor.
         *
         * @param connTimeout The connection timeout.
         * @param readTimeout The read timeout.
         * @param writeTimeout  The write timeout.
         * @param interceptor The interceptor.
         */
        public NetConfig(int connTimeout, int readTimeout, int writeTimeout, Interceptor interceptor) {
            this.connTimeout = connTimeout;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
            this.interceptor = interceptor;
        }
    }
}
