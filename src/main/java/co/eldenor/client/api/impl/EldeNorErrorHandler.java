/*
 * Turns failed HTTP responses from the eldenor service into Spring Social exceptions and
 * client-specific exceptions. handleError reads the whole body once,
 * extractErrorDetailsFromResponse parses it as a JSON object and reduces it to a flat map, and
 * handleEldeNorError then chooses an exception. It uses either the OAuth2-style "error" key,
 * checked against the status code and description, or a "messageKey", checked against fixed key
 * names. A body that cannot be parsed falls back to Spring's default handler, whose exception is
 * wrapped as an UncategorizedApiException. The class holds no mutable state, only string
 * constants.
 */
package co.eldenor.client.api.impl;

import co.eldenor.client.api.exception.DeprecatedClientVersionException;
import co.eldenor.client.connect.MultifactorAuthenticationRequiredException;
import co.eldenor.client.connect.SlowDownException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.social.DuplicateStatusException;
import org.springframework.social.ExpiredAuthorizationException;
import org.springframework.social.InternalServerErrorException;
import org.springframework.social.InvalidAuthorizationException;
import org.springframework.social.OperationNotPermittedException;
import org.springframework.social.RateLimitExceededException;
import org.springframework.social.ResourceNotFoundException;
import org.springframework.social.RevokedAuthorizationException;
import org.springframework.social.UncategorizedApiException;
import org.springframework.util.StringUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;

class EldeNorErrorHandler extends DefaultResponseErrorHandler {
    /**
     * error, error_description, mfa_token, message and errors are keys in the raw JSON body; text,
     * key and params are keys inside a nested message object; messageKey, messageParams and
     * mfaToken appear only in the flat map built by getErrorResults and getMessageResults.
     */
    private static final String ERROR_DESCRIPTIOIN = "error_description";
    private static final String MFA_TOKEN = "mfa_token";
    private static final String ERROR_MFA_TOKEN = "mfaToken";
    private static final String TEXT = "text";
    private static final String KEY = "key";
    private static final String PARAMS = "params";
    private static final String MESSAGE_TEXT = "message";
    private static final String MESSAGE_KEY = "messageKey";
    private static final String MESSAGE_PARAMS = "messageParams";
    private static final String ERROR_KEY = "error";
    private static final String ERRORS = "errors";

    public EldeNorErrorHandler() {
    }

    /**
     * Spring calls this only after hasError returned true; every path through the eldenor handlers
     * ends in a throw.
     */
    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // Reading the details consumes the response body stream, so the body cannot be read again
        // later in this call.
        Map<String, Object> errorDetails = extractErrorDetailsFromResponse(response);
        // With no usable details, the default handler's exception for the status is wrapped, and
        // the generic text is used as its message.
        if (errorDetails == null) {
            handleUncategorizedError(response, errorDetails);
        }
        handleEldeNorError(response.getStatusCode(), errorDetails);
        handleUncategorizedError(response, errorDetails);
    }

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        return super.hasError(response);
    }

    /**
     * Expects a non-null map from extractErrorDetailsFromResponse and never returns normally: each
     * branch ends in an exception.
     */
    public void handleEldeNorError(HttpStatus statusCode, Map<String, Object> errorDetails) {
        // A missing messageKey becomes "" so the isEmpty test below treats it like an empty key.
        String messageKey = errorDetails.containsKey(MESSAGE_KEY) ? (String) errorDetails.get(MESSAGE_KEY) : "";
        String errorKey = (String) errorDetails.get(ERROR_KEY);
        // An OAuth2 "error" value takes precedence over any messageKey in the same map.
        if (!StringUtils.isEmpty(errorKey)) {
            handleError(statusCode, errorDetails, errorKey); // Proper error from OAuth2
        } else if (!StringUtils.isEmpty(messageKey)) {
            String message = (String) errorDetails.get(MESSAGE_TEXT);
            // Both lookups return normally when the key is unknown, so an unmatched key falls
            // through to the UncategorizedApiException carrying the server's message text.
            handleMessage(messageKey, message);
            handleExceptions(messageKey, message);
            throw new UncategorizedApiException("eldenor", message, null);
        } else {
            throw new UncategorizedApiException("eldenor", "Error has occured", null);
        }
    }

    /**
     * Maps a 400 response by error key and description; for example
     * {"error":"invalid_grant","error_description":"Bad credentials"} becomes an
     * InvalidAuthorizationException with that description.
     */
    private void handleBadRequestError(String errorKey, String errorDescription) {
        // A missing description, or any key other than invalid_grant, ends in an
        // UncategorizedApiException whose message may be null.
        if (errorKey.equals("invalid_grant") && errorDescription != null) {
            if (errorDescription.equals("Bad credentials")) {
                throw new InvalidAuthorizationException("eldenor", errorDescription);
            } else if (errorDescription.equals("MFA aut ted")) {
                throw new InvalidAuthorizationException("eldenor", errorDescription);
            } else if (errorDescription.startsWith("Invalid refresh token:")) {
                throw new RevokedAuthorizationException("eldenor", errorDescription);
            } else {
                throw new UncategorizedApiException("eldenor", errorDescription, null);
            }
        } else {
            throw new UncategorizedApiException("eldenor", errorDescription, null);
        }
    }

    /**
     * Chooses the exception by HTTP status first, then by error key and description for 400, 401
     * and 403; other statuses ignore the key.
     */
    private void handleError(HttpStatus statusCode, Map<String, Object> errorDetails, String errorKey) {
        // This may hold the body's "message" text, which getErrorResults copies here when
        // error_description is absent.
        String errorDescription = (String) errorDetails.get(ERROR_DESCRIPTIOIN);
        if (statusCode == HttpStatus.BAD_REQUEST) {
            if (!StringUtils.isEmpty(errorKey)) {
                handleBadRequestError(errorKey, errorDescription);
            } else {
                throw new UncategorizedApiException("eldenor", errorDescription, null);
            }
        } else if (statusCode == HttpStatus.UNAUTHORIZED) {
            if (!StringUtils.isEmpty(errorKey)) {
                handleUnauthorizedError(errorKey, errorDescription);
            } else {
                throw new UncategorizedApiException("eldenor", errorDescription, null);
            }
        } else if (statusCode == HttpStatus.FORBIDDEN) {
            if (!StringUtils.isEmpty(errorKey)) {
                handleForbiddenError(errorDetails, errorKey, errorDescription);
            } else {
                throw new UncategorizedApiException("eldenor", errorDescription, null);
            }
        } else if (statusCode == HttpStatus.NOT_FOUND) {
            // 404, 500 and 429 are mapped by status alone, whatever the error key says.
            throw new ResourceNotFoundException("eldenor", errorDescription);
        } else if (statusCode == HttpStatus.INTERNAL_SERVER_ERROR) {
            throw new InternalServerErrorException("eldenor", errorDescription);
        } else if (statusCode == HttpStatus.TOO_MANY_REQUESTS) {
            // SlowDownException takes no description, so the server's text is dropped here.
            throw new SlowDownException("eldenor");
        } else {
            throw new UncategorizedApiException("eldenor", errorDescription, null);
        }
    }

    /**
     * Matches server message keys in order and the first match wins, so for a key listed more than
     * once only the earliest branch applies, e.g. "Registration.signupCodeNotAllowed" always
     * yields OperationNotPermittedException. Returns normally when nothing matches.
     */
    private void handleMessage(String messageKey, String message) {
        if (messageKey.equals("Registration.invalidRequest")) {
            throw new InvalidAuthorizationException("eldenor", message);
        } else if (messageKey.equals("Registration.accountUniqueLogin")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("Registration.accountUniqueEmail")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("Registration.signupCodeNotAllowed")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("Validation.invalidRegistration")) {
            throw new InvalidAuthorizationException("eldenor", message);
        } else if (messageKey.equals("Registration.accountUniqueLogin")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("Registration.accountUniqueEmail")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("Registration.invalidRequest")) {
            throw new InvalidAuthorizationException("eldenor", message);
        } else if (messageKey.equals("Verification.saveFailed")) {
            throw new ResourceNotFoundException("eldenor", message);
        } else if (messageKey.equals("Registration.invalidRequest")) {
            throw new InvalidAuthorizationException("eldenor", message);
        } else if (messageKey.equals("Registration.invalidEmailToken")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("Registration.invalidMobilePhoneToken")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("Registration.invalidSignupCode")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("Registration.invalidInviteToken")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("Registration.signupCodeNotAllowed")) {
            throw new InvalidAuthorizationException("eldenor", message);
        } else if (messageKey.equals("RecoverPassword.userNotFound")) {
            throw new ResourceNotFoundException("eldenor", message);
        } else if (messageKey.equals("RecoverPassword.notAllowed")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("ResetPassword.tokenNotSet")) {
            throw new ResourceNotFoundException("eldenor", message);
        } else if (messageKey.equals("ResetPassword.tokenNoLongerValid")) {
            // ExpiredAuthorizationException takes no message, so the server's text is not kept.
            throw new ExpiredAuthorizationException("eldenor");
        } else if (messageKey.equals("ResetPassword.tokenMismatch")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("ChangePassword.passwordMismatch")) {
            throw new OperationNotPermittedException("eldenor", message);
        }
    }

    /**
     * Matches message keys named after server-side exception types; returns normally for any other
     * key.
     */
    private void handleExceptions(String messageKey, String message) {
        if (messageKey.equals("AccessDeniedException")) {
            throw new InvalidAuthorizationException("eldenor", message);
        } else if (messageKey.equals("BindException")) {
            throw new OperationNotPermittedException("eldenor", message);
        } else if (messageKey.equals("DeprecatedClientVersion")) {
            throw new DeprecatedClientVersionException(message);
        } else if (messageKey.equals("HttpMessageNotReadable")) {
            throw new ResourceNotFoundException("eldenor", message);
        } else if (messageKey.equals("IllegalArgumentException")) {
            // These two are plain JDK exceptions rather than Spring Social ApiExceptions, so a
            // caller catching only ApiException will not see them.
            throw new IllegalArgumentException(message);
        } else if (messageKey.equals("RuntimeException")) {
            throw new RuntimeException(message);
        } else if (messageKey.equals("DataRetrievalException")) {
            throw new ResourceNotFoundException("eldenor", message);
        } else if (messageKey.equals("MultipartException")) {
            throw new DuplicateStatusException("eldenor", message);
        } else if (messageKey.equals("MaxUploadSizeExceededException")) {
            // RateLimitExceededException carries no message, so the server's text is dropped.
            throw new RateLimitExceededException("eldenor");
        }
    }

    /**
     * Maps a 401 with error "invalid_token" by the description prefix; "Access token expired: ..."
     * becomes ExpiredAuthorizationException, and other prefixes or keys get their own mappings
     * below.
     */
    private void handleUnauthorizedError(String errorKey, String errorDescription) {
        if (errorKey.equals("invalid_token") && errorDescription != null) {
            if (errorDescription.startsWith("Access token expired:")) {
                throw new ExpiredAuthorizationException("eldenor");
            } else if (errorDescription.startsWith("Invalid access token:")) {
                throw new InvalidAuthorizationException("eldenor", errorDescription);
            } else if (errorDescription.startsWith("Invalid refresh token (expired):")) {
                throw new InvalidAuthorizationException("eldenor", errorDescription);
            } else {
                throw new UncategorizedApiException("eldenor", errorDescription, null);
            }
        } else {
            throw new UncategorizedApiException("eldenor", errorDescription, null);
        }
    }

    /**
     * Maps a 403 with error "mfa_required" to an exception that carries the MFA token, so the
     * caller can go on with the second factor.
     */
    private void handleForbiddenError(Map<String, Object> errorDetails, String errorKey, String errorDescription) {
        if (errorKey.equals("mfa_required") && errorDescription != null) {
            if (errorDescription.startsWith("Multifactor authentication required")) {
                // Reads the key that getErrorResults fills from the body's "mfa_token"; this is
                // null when the body had none.
                String mfaToken = (String) errorDetails.get(ERROR_MFA_TOKEN);
                throw new MultifactorAuthenticationRequiredException("eldenor", errorDescription, mfaToken);
            } else {
                throw new UncategorizedApiException("eldenor", errorDescription, null);
            }
        } else {
            throw new UncategorizedApiException("eldenor", errorDescription, null);
        }
    }

    /**
     * Lets Spring's default handler raise its status-based exception, then wraps it so callers
     * receive an ApiException with the original as its cause.
     */
    private void handleUncategorizedError(ClientHttpResponse response, Map<String, Object> errorDetails) {
        try {
            // The default handler throws for 4xx and 5xx statuses; if it returns normally, this
            // method throws nothing.
            super.handleError(response);
        } catch (Exception e) {
            if (errorDetails != null) {
                // The message text may be null when the parsed map has no "message" entry.
                throw new UncategorizedApiException("eldenor", (String) errorDetails.get(MESSAGE_TEXT), e);
            } else {
                throw new UncategorizedApiException("eldenor",
                        "An error occurred while processing your request. "
                                + "Please contact us at support@helpdesk.example if the issue persists.", e);
            }
        }
    }

    /**
     * Parses error information from a REST response
     *
     * @param response the response with an error payload JSON object
     * @return the error details map, or null if unable to extract error details
     * @throws IOException if the response body cannot be read
     */
    private Map<String, Object> extractErrorDetailsFromResponse(ClientHttpResponse response) throws IOException {
        // A fresh ObjectMapper is built on every failed response; nothing is shared between calls.
        ObjectMapper mapper = new ObjectMapper(new JsonFactory());
        String responseBody = readFully(response.getBody());
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> errorDetails = (Map<String, Object>) mapper.readValue(responseBody,
                    new TypeReference<Map<String, Object>>() {
                    });
            // The "error" entry decides the shape: a string means an OAuth2 error, a missing entry
            // with a "message" means a message body, anything else is handled below.
            Object error = errorDetails.get(ERROR_KEY);
            // E.g. {"error":"invalid_token","error_description":"Access token expired: abc"} gives
            // a map with those two entries.
            if (error instanceof String) {
                return getErrorResults(errorDetails, error);
            } else if (error == null && errorDetails.containsKey(MESSAGE_TEXT)) {
                return getMessageResults(errorDetails);
            } else {
                // A nested "error" object is returned as the details map itself; a missing "error"
                // returns null, and a list or number fails the Map cast and also gives null.
                try {
                    return (Map<String, Object>) error;
                } catch (ClassCastException e) {
                    return null;
                }
            }
        } catch (JsonProcessingException e) {
            // A body that is not valid JSON, or not a JSON object, gives null, which sends
            // handleError to the default-handler fallback.
            return null;
        }

    }

    /**
     * Joins the lines without their separators, which leaves JSON structure intact; decoding uses
     * the platform default charset, and the stream is not closed here.
     */
    private String readFully(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Builds the flat OAuth2 map; e.g. {"error":"mfa_required","message":"Multifactor
     * authentication required","mfa_token":"t"} becomes error, error_description from message, and
     * mfaToken "t".
     */
    private Map<String, Object> getErrorResults(Map<String, Object> errorDetails, Object error) {
        Map<String, Object> results = new HashMap<String, Object>();
        results.put(ERROR_KEY, error);
        // error_description wins when both it and "message" are present; with neither, the
        // description stays absent and later reads give null.
        if (errorDetails.containsKey(ERROR_DESCRIPTIOIN)) {
            results.put(ERROR_DESCRIPTIOIN, errorDetails.get(ERROR_DESCRIPTIOIN));
        } else if (errorDetails.containsKey(MESSAGE_TEXT)) {
            results.put(ERROR_DESCRIPTIOIN, errorDetails.get(MESSAGE_TEXT));
        }
        // Copy the MFA token under the key the forbidden handler reads
        if (errorDetails.containsKey(MFA_TOKEN)) {
            results.put(ERROR_MFA_TOKEN, errorDetails.get(MFA_TOKEN));
        }
        return results;
    }

    /**
     * Extract message details and put them into a format that this error handler can handle.
     * The format of the message object looks like this:
     *
     * "message": { "text": "Invalid request parameters", "key":
     * "Registration.invalidRequest", "params": { "username":
     * "user@mail.example" } }
     *
     * @param errorDetails the parsed response body
     * @return the message details, or null if the body has an unexpected structure
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getMessageResults(Map<String, Object> errorDetails) {
        // E.g. {"message":{"text":"Invalid request
        // parameters","key":"Registration.invalidRequest"}} becomes message "Invalid request
        // parameters" and messageKey "Registration.invalidRequest", which handleMessage turns into
        // an InvalidAuthorizationException.
        try {
            Map<String, Object> results = new HashMap<String, Object>();
            Object errorObject = errorDetails.get(MESSAGE_TEXT);
            // A plain string message is not copied, so {"message":"Oops"} with no errors list
            // gives an empty map, and handleEldeNorError reports its generic text.
            if (!(errorObject instanceof String)) {
                Map<String, Object> message = (Map<String, Object>) errorObject;
                if (message.containsKey(TEXT)) {
                    results.put(MESSAGE_TEXT, message.get(TEXT));
                }
                if (message.containsKey(KEY)) {
                    results.put(MESSAGE_KEY, message.get(KEY));
                }
                if (message.containsKey(PARAMS)) {
                    results.put(MESSAGE_PARAMS, message.get(PARAMS));
                }
            }
            // The first entry's text in an "errors" list replaces any text taken from the message
            // object; entries after the first are ignored.
            if (errorDetails.containsKey(ERRORS)) {
                List<Object> errors = (List<Object>) errorDetails.get(ERRORS);
                if (!errors.isEmpty()) {
                    Map<String, Object> error = (Map<String, Object>) errors.get(0);
                    if (error.containsKey(TEXT)) {
                        results.put(MESSAGE_TEXT, error.get(TEXT));
                    }
                }
            }
            return results;
        } catch (ClassCastException e) {
            return null;
        }
    }

}
