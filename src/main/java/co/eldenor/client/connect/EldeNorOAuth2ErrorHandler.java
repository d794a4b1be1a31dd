/*
 * Converts an HTTP error response into a Spring Social or runtime exception in two stages.
 * extractErrorDetailsFromResponse reads the whole body, parses it as a JSON object and reduces it
 * to a small map. OAuth2-style bodies with a string error give error, error_description and
 * mfaToken, while message-style bodies give message, messageKey and messageParams.
 * handleEldeNorError then dispatches on that map, first by OAuth2 error code and HTTP status,
 * otherwise by messageKey. Bodies that don't parse or reduce give null and end as an
 * UncategorizedApiException wrapped around what the default Spring handler throws.
 */
package co.eldenor.client.connect;

import co.eldenor.client.api.exception.DeprecatedClientVersionException;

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
import org.springframework.social.UncategorizedApiException;
import org.springframework.util.StringUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Turns EldeNor error bodies into Spring Social exceptions, falling back to the default handler
 * when the body can't be classified.
 */
public class EldeNorOAuth2ErrorHandler extends DefaultResponseErrorHandler {

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        // Reading here consumes the body stream; null means the body was not a usable JSON object.
        Map<String, Object> errorDetails = extractErrorDetailsFromResponse(response);
        // With no parsed details this always throws, so the null map never reaches
        // handleEldeNorError.
        if (errorDetails == null) {
            handleUncategorizedError(response, errorDetails);
        }

        // The status only matters on the OAuth2 error path; messageKey bodies are mapped without
        // it.
        HttpStatus statusCode = response.getStatusCode();
        handleEldeNorError(statusCode, errorDetails);
        // Reached only if the EldeNor handlers return without throwing.
        handleUncategorizedError(response, errorDetails);
    }

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        // Delegates unchanged, so the default status rules decide which responses reach
        // handleError.
        return super.hasError(response);
    }

    /**
     * Every branch ends in a throw: a non-empty error goes to the status-based mapping, otherwise
     * a non-empty messageKey goes to handleExceptions, and an unmatched key or a map with neither
     * key becomes UncategorizedApiException.
     */
    public void handleEldeNorError(HttpStatus statusCode, Map<String, Object> errorDetails) {
        String messageKey = "";
        if (errorDetails.containsKey("messageKey")) {
            messageKey = (String)errorDetails.get("messageKey");
        }

        String error = (String) errorDetails.get("error");
        if (!StringUtils.isEmpty(error)) {
            handleError(statusCode, errorDetails, error);
        } else if (!StringUtils.isEmpty(messageKey)){
            String message = (String)errorDetails.get("message");
            handleExceptions(messageKey, message);
            // Shouldn't get here
            throw new UncategorizedApiException("eldenor", message, null);
        } else {
            // Shouldn't get here
            throw new UncategorizedApiException("eldenor", "Error has occured", null);
        }
    }

    /**
     * Only invalid_grant with a known description becomes InvalidAuthorizationException, e.g. a
     * 400 with "Bad credentials" or "Invalid refresh token: abc". Any other code, a null
     * description or other text becomes UncategorizedApiException carrying the description.
     */
    public final void handleBadRequestError(String error, String description) {
        if (!error.equals("invalid_grant") || description == null) {
            throw new UncategorizedApiException("eldenor", description, null);
        }
        if (description.equals("Bad credentials")) {
            throw new InvalidAuthorizationException("eldenor", description);
        } else if (description.equals("MFA authorization rejected")) {
            throw new InvalidAuthorizationException("eldenor", description);
        } else if (description.startsWith("Invalid refresh token:")) {
            throw new InvalidAuthorizationException("eldenor", description);
        } else {
            throw new UncategorizedApiException("eldenor", description, null);
        }
    }

    /**
     * 400, 401 and 403 go to per-code helpers; 404 and 500 map directly with the description; 429
     * becomes SlowDownException; any other status becomes UncategorizedApiException.
     */
    public final void handleError(HttpStatus statusCode, Map<String, Object> errorDetails, String error) {
        String description = (String) errorDetails.get("error_description");
        if (statusCode == HttpStatus.BAD_REQUEST) {
            if (StringUtils.isEmpty(error)) {
                throw new UncategorizedApiException("eldenor", description, null);
            }
            handleBadRequestError(error, description);
        } else if (statusCode == HttpStatus.UNAUTHORIZED) {
            if (StringUtils.isEmpty(error)) {
                throw new UncategorizedApiException("eldenor", description, null);
            }
            handleUnauthorizedError(error, description);
        } else if (statusCode == HttpStatus.FORBIDDEN) {
            if (StringUtils.isEmpty(error)) {
                throw new UncategorizedApiException("eldenor", description, null);
            }
            handleForbiddenError(errorDetails, error, description);
        } else if (statusCode == HttpStatus.NOT_FOUND) {
            throw new ResourceNotFoundException("eldenor", description);
        } else if (statusCode == HttpStatus.INTERNAL_SERVER_ERROR) {
            throw new InternalServerErrorException("eldenor", description);
        } else if (statusCode == HttpStatus.TOO_MANY_REQUESTS) {
            throw new SlowDownException("eldenor");
        } else {
            // Shouldn't get here
            throw new UncategorizedApiException("eldenor", description, null);
        }
    }

    /**
     * Maps the messageKey string onto client exceptions; BindException and
     * MaxUploadSizeExceededException discard the server message for fixed or no text. An unmatched
     * key returns normally, and the caller then throws UncategorizedApiException.
     */
    public final void handleExceptions(String error, String errorDescription) {
        if (error.equals("AccessDeniedException")) {
            throw new InvalidAuthorizationException("eldenor", errorDescription);
        } else if(error.equals("BindException")) {
            throw new OperationNotPermittedException("eldenor", "Invalid object for this operation");
        } else if (error.equals("DeprecatedClientVersion")) {
            throw new DeprecatedClientVersionException(errorDescription);
        } else if (error.equals("HttpMessageNotReadable")) {
            throw new ResourceNotFoundException("eldenor", errorDescription);
        } else if (error.equals("IllegalArgumentException")) {
            throw new IllegalArgumentException(errorDescription);
        } else if (error.equals("RuntimeException")) {
            throw new RuntimeException(errorDescription);
        } else if (error.equals("DataRetrievalException")) {
            throw new ResourceNotFoundException("eldenor", errorDescription);
        } else if (error.equals("MultipartException")) {
            throw new DuplicateStatusException("eldenor", errorDescription);
        }
        else if (error.equals("MaxUploadSizeExceededException")) {
            throw new RateLimitExceededException("eldenor");
        }
    }

    /**
     * Example: a 401 with invalid_token and "Access token expired: xyz" becomes
     * ExpiredAuthorizationException, which keeps no description; the two invalid-token prefixes
     * keep it.
     */
    public final void handleUnauthorizedError(String error, String errorDescription) {
        if (!error.equals("invalid_token") || errorDescription == null) {
            throw new UncategorizedApiException("eldenor", errorDescription, null);
        }
        if (errorDescription.startsWith("Access token expired:")) {
            throw new ExpiredAuthorizationException("eldenor");
        } else if (errorDescription.startsWith("Invalid access token:")) {
            throw new InvalidAuthorizationException("eldenor", errorDescription);
        } else if (errorDescription.startsWith("Invalid refresh token (expired):")) {
            throw new InvalidAuthorizationException("eldenor", errorDescription);
        } else {
            throw new UncategorizedApiException("eldenor", errorDescription, null);
        }
    }

    public final void handleForbiddenError(Map<String, Object> errorDetails, String error, String errorDescription) {
        if (!error.equals("mfa_required") || errorDescription == null) {
            throw new UncategorizedApiException("eldenor", errorDescription, null);
        }

        if (errorDescription.startsWith("Multifactor authentication required")) {
            // getErrorResults stored the body's mfa_token under this key; it is null when the body
            // had none.
            String mfaToken = (String) errorDetails.get("mfaToken");
            throw new MultifactorAuthenticationRequiredException("eldenor", errorDescription, mfaToken);
        } else {
            throw new UncategorizedApiException("eldenor", errorDescription, null);
        }
    }

    /**
     * The exception from the default handler becomes the cause. With details present the text is
     * their message entry, which is null for maps built by getErrorResults.
     */
    public final void handleUncategorizedError(ClientHttpResponse response, Map<String, Object> errorDetails) {
        try {
            super.handleError(response);
        } catch(Exception ex) {
            if (errorDetails != null) {
                throw new UncategorizedApiException("eldenor", (String) errorDetails.get("message"), ex);
            } else {
                throw new UncategorizedApiException("eldenor", "An error occurred while processing your request. Please contact us at support@vendor.example if the issue persists.", ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final Map<String, Object> extractErrorDetailsFromResponse(ClientHttpResponse response) throws IOException {
        // try to extract a standard OAuth 2 error from the body
        ObjectMapper objectMapper = new ObjectMapper(new JsonFactory());
        String body = readFully(response.getBody());
        try {
            // An empty body, non-JSON text or a JSON array fails here with JsonProcessingException
            // and yields null.
            Map<String, Object> errorDetails = objectMapper.readValue(body, new TypeReference<Map<String, Object>>() {
            });
            Object error = errorDetails.get("error");
            if (error instanceof String) {
               // OAuth2 spec error
                return getErrorResults(errorDetails, error);
            } else {
                // request error
                if (error == null && errorDetails.containsKey("message")) {
                    return getMessageResults(errorDetails);
                } else {
                    try {
                        // The cast is checked against Map only: a number or list throws
                        // ClassCastException and falls through to null, while an absent error with
                        // no message returns null directly.
                        return (Map<String, Object>) error;
                    } catch (ClassCastException ccex) {
                        // response didn't contain a map
                    }
                }
            }
        } catch (JsonProcessingException e) {
        }
        return null;
    }

    /**
     * Decodes with the platform default charset and joins lines, so the result holds no newline
     * characters; JSON parsing doesn't need them.
     */
    public final String readFully(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        // Reads to end of stream; line breaks are dropped.
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Example: {"error":"mfa_required","message":"Multifactor authentication
     * required","mfa_token":"t"} gives error, error_description taken from message because
     * error_description is absent, and mfaToken "t"; all other body fields are dropped.
     */
    public final Map<String, Object> getErrorResults(Map<String, Object> errorDetails, Object error) {
        Map<String, Object> errorMap = new HashMap<String, Object>();
        errorMap.put("error", error);

        if (errorDetails.containsKey("error_description")) {
            errorMap.put("error_description", errorDetails.get("error_description"));
        } else if (errorDetails.containsKey("message")) {
            errorMap.put("error_description", errorDetails.get("message"));
        }
        if (errorDetails.containsKey("mfa_token")) {
            errorMap.put("mfaToken", errorDetails.get("mfa_token"));
        }

        return errorMap;
    }

    @SuppressWarnings("unchecked")
    public final Map<String, Object> getMessageResults(Map<String, Object> errorDetails) {
        try {
            Map<String, Object> errorMap = new HashMap<String, Object>();

            Object message = errorDetails.get("message");
            if (!(message instanceof String)) {
                Map<String, Object> messageDetails = (Map<String, Object>) message;
                if (messageDetails.containsKey("text")) {
                    errorMap.put("message", messageDetails.get("text"));
                }
                if (messageDetails.containsKey("key")) {
                    errorMap.put("messageKey", messageDetails.get("key"));
                }
                if (messageDetails.containsKey("params")) {
                    errorMap.put("messageParams", messageDetails.get("params"));
                }
            }

            if (errorDetails.containsKey("errors")) {
                List<Object> errors = (List<Object>)errorDetails.get("errors");
                if (!errors.isEmpty()) {
                    Map<String, Object> error = (Map<String, Object>) errors.get(0);
                    if (error.containsKey("text")) {
                        errorMap.put("message", error.get("text"));
                    }
                }
            }
            return errorMap;
        } catch (ClassCastException e) {
            // response didn't contain a map
        }

        return null;
    }

}
