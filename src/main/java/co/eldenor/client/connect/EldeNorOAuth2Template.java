/*
 * Adapts Spring Social's OAuth2 template to EldeNor: the HTTP client gets fixed timeouts, the
 * EldeNor error handler and form and JSON converters, and the constructor picks how the client
 * authenticates. A non-null secret sends client_id and client_secret as form parameters, both in
 * base-class token requests and in the MFA calls here. A null secret falls back to a preemptive
 * Basic auth interceptor with an empty secret. The three MFA grant methods post form parameters to
 * the token endpoint, while mfaChallenge posts JSON to the challenge endpoint and turns the reply
 * into an MfaChallenge.
 */
package co.eldenor.client.connect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.springframework.http.HttpEntity;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.OAuth2Template;
import org.springframework.social.support.ClientHttpRequestFactorySelector;
import org.springframework.social.support.FormMapHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class EldeNorOAuth2Template extends OAuth2Template implements EldeNorOAuth2Operations {
    public String accessTokenUrl;
    public String mfaChallengeUrl;
    public String clientId;
    public String clientSecret;
    /**
     * Mirrors the base-class flag so createRestTemplate and the MFA methods can read it; it stays
     * false unless the constructor sees a non-null secret.
     */
    public boolean useParametersForClientAuthentication;

    public EldeNorOAuth2Template(String clientId, String clientSecret, String baseUrl) {
        // A null secret is passed on as the empty string, the same value stored in clientSecret
        // below.
        super(clientId, clientSecret == null ? "" : clientSecret, baseUrl + "/oauth/authorize", baseUrl + "/oauth/token");
        this.clientId = clientId;
        this.clientSecret = clientSecret != null ? clientSecret : "";

        accessTokenUrl = baseUrl + "/oauth/token";
        mfaChallengeUrl = baseUrl + "/mfa/challenge";

        // if there is a client secret use parameters to authenticate the client
        // o.w. client id/secret is set to empty string and the default behavior (use basic authentication) is maintained.
        if (clientSecret != null) {
            useParametersForClientAuthentication = true;
            setUseParametersForClientAuthentication(true);
        }
    }

    @Override
    public RestTemplate getRestTemplate() {
        return super.getRestTemplate();
    }

    /**
     * Builds a new OkHttp client on each call. The 10000 ms timeouts are fixed here; the
     * connection factory's timeout setters only affect API clients from
     * EldeNorServiceProvider.getApi.
     */
    @Override
    public RestTemplate createRestTemplate() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        OkHttp3ClientHttpRequestFactory clientHttpRequestFactory = new OkHttp3ClientHttpRequestFactory(builder.build());
        clientHttpRequestFactory.setConnectTimeout(10000);
        clientHttpRequestFactory.setReadTimeout(10000);
        clientHttpRequestFactory.setWriteTimeout(10000);

        RestTemplate restTemplate = new RestTemplate(ClientHttpRequestFactorySelector.bufferRequests(clientHttpRequestFactory));
        // Token and challenge failures from this template surface through
        // EldeNorOAuth2ErrorHandler, which is how SlowDownException and
        // MultifactorAuthenticationRequiredException reach the MFA methods below.
        restTemplate.setErrorHandler(new EldeNorOAuth2ErrorHandler());

        // RestTemplate uses the first converter that fits the type and media type, so
        // MultiValueMap form bodies go to FormHttpMessageConverter and JSON replies and the
        // challenge request go to Jackson.
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>(2);
        messageConverters.add(new FormHttpMessageConverter());
        messageConverters.add(new FormMapHttpMessageConverter());
        messageConverters.add(new MappingJackson2HttpMessageConverter());
        restTemplate.setMessageConverters(messageConverters);

        // Only a null secret reaches this branch. The flag is assigned after the superclass
        // constructor returns, so this check sees the final value only if the template is built
        // after construction.
        if (!useParametersForClientAuthentication) {
            List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
            if (interceptors == null) {
                interceptors = new ArrayList<>();
                restTemplate.setInterceptors(interceptors);
            }
            interceptors.add(new EldeNorPreemptiveBasicAuthClientHttpRequestInterceptor(clientId, clientSecret));
        }

        return restTemplate;
    }

    @Override
    public AccessGrant otpMfaAccess(String mfaToken, String oneTimePassword, MultiValueMap<String, String> parameters) {
        MultiValueMap<String, String> parametersMap = new LinkedMultiValueMap<String, String>();
        if (useParametersForClientAuthentication) {
            parametersMap.set("client_id", clientId);
            parametersMap.set("client_secret", clientSecret);
        }
        parametersMap.set("mfa_token", mfaToken);
        parametersMap.set("otp", oneTimePassword);
        parametersMap.set("grant_type", "mfa_otp");
        if (parameters != null) {
            parametersMap.putAll(parameters);
        }

        return postForAccessGrant(accessTokenUrl, parametersMap);
    }

    @Override
    public AccessGrant oobMfaAccess(String mfaToken, String authenticationToken, String bindingCode, MultiValueMap<String, String> parameters) {
        MultiValueMap<String, String> parametersMap = new LinkedMultiValueMap<String, String>();
        if (useParametersForClientAuthentication) {
            parametersMap.set("client_id", clientId);
            parametersMap.set("client_secret", clientSecret);
        }
        parametersMap.set("mfa_token", mfaToken);
        parametersMap.set("oob_code", authenticationToken);
        // A null or empty binding code is left out of the request rather than sent blank.
        if (!StringUtils.isEmpty(bindingCode)) {
            parametersMap.set("binding_code", bindingCode);
        }
        parametersMap.set("grant_type", "mfa_oob");
        if (parameters != null) {
            parametersMap.putAll(parameters);
        }

        // A 429 from the token endpoint arrives as SlowDownException and is rethrown unchanged;
        // other exceptions propagate the same way without passing through this clause.
        try {
            return postForAccessGrant(accessTokenUrl, parametersMap);
        } catch(SlowDownException e) {
            throw e;
        }
    }

    @Override
    public AccessGrant recoveryCodeMfaAccess(String mfaToken, String recoveryCode, MultiValueMap<String, String> parameters) {
        MultiValueMap<String, String> parametersMap = new LinkedMultiValueMap<String, String>();
        if (useParametersForClientAuthentication) {
            parametersMap.set("client_id", clientId);
            parametersMap.set("client_secret", clientSecret);
        }
        parametersMap.set("mfa_token", mfaToken);
        parametersMap.set("recovery_code", recoveryCode);
        parametersMap.set("grant_type", "mfa_recovery_code");
        if (parameters != null) {
            parametersMap.putAll(parameters);
        }

        return postForAccessGrant(accessTokenUrl, parametersMap);
    }

    @Override
    public MfaChallenge mfaChallenge(String mfaToken, String challengeType, MultiValueMap<String, String> parameters) {
        MultiValueMap<String, String> parametersMap = new LinkedMultiValueMap<String, String>();
        if (useParametersForClientAuthentication) {
            parametersMap.set("client_id", clientId);
            parametersMap.set("client_secret", clientSecret);
        }
        parametersMap.set("mfa_token", mfaToken);
        parametersMap.set("challenge_type", challengeType);
        if (parameters != null) {
            parametersMap.putAll(parameters);
        }

        return postForMfaChallenge(mfaChallengeUrl, parametersMap);
    }

    @SuppressWarnings("unchecked")
    public MfaChallenge postForMfaChallenge(String url, MultiValueMap<String, String> parameters) {
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
        headers.add("Content-Type", "application/json;charset=UTF-8");

        // toSingleValueMap keeps the first value for each key, and the JSON content type makes the
        // Jackson converter write the map as a JSON object.
        HttpEntity<Map<String, String>> request = new HttpEntity<Map<String, String>>(parameters.toSingleValueMap(), headers);
        Map<String, Object> response = getRestTemplate().postForObject(url, request, Map.class);
        return extractMfaChallenge(response);
    }

    /**
     * Overridable hook that also receives the full reply, so a subclass can read fields beyond the
     * three extracted ones.
     */
    public MfaChallenge createMfaChallenge(String challengeType, String bindingMethod, String oobCode, Map<String, Object> response) {
        return new MfaChallenge(challengeType, bindingMethod, oobCode);
    }

    /**
     * Example: a reply with challenge_type "oob", binding_method "prompt" and oob_code "c1" yields
     * MfaChallenge("oob", "prompt", "c1"); absent fields become null.
     */
    public final MfaChallenge extractMfaChallenge(Map<String, Object> response) {
        String challengeType = (String) response.get("challenge_type");
        String bindingMethod = (String) response.get("binding_method");
        String oobCode = (String) response.get("oob_code");
        return createMfaChallenge(challengeType, bindingMethod, oobCode, response);
    }
}
