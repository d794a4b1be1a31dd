/*
 * Request interceptor that writes a Basic Authorization header, built from the stored name and
 * password, onto each outgoing request before passing it on. The header is rebuilt on every call
 * and set rather than added, so it replaces any Authorization value already present.
 */
package co.eldenor.client.connect;

import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.crypto.codec.Base64;

/**
 * Adds HTTP Basic client authentication ("client_id:client_secret") to every request up front,
 * without waiting for a 401 challenge. Used for OAuth calls when there is no client secret, so the
 * secret is then empty.
 */
public class EldeNorPreemptiveBasicAuthClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String username;
    private final String password;

    public EldeNorPreemptiveBasicAuthClientHttpRequestInterceptor(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // For a name of abc and an empty password, the input is abc: and the header becomes Basic
        // YWJjOg==.
        byte[] credentials = Base64.encode((username + ":" + password).getBytes(UTF_8));
        request.getHeaders().set("Authorization", "Basic " + new String(credentials, UTF_8));
        // Passing the same body on unchanged leaves the payload untouched; only the header
        // differs.
        return execution.execute(request, body);
    }
}
