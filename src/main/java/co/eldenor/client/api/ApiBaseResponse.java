/*
 * Common response envelope carrying a success flag, one message and a list of errors. It inherits
 * unknown-property handling and JSON toString from ApiBase.
 */
package co.eldenor.client.api;

import java.util.List;

public class ApiBaseResponse extends ApiBase {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a missing flag stays null and is omitted from JSON instead of reading as false.
     */
    private Boolean success;
    private ApiResponseMessage message;
    private List<ApiResponseMessage> errors;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public ApiResponseMessage getMessage() {
        return message;
    }

    public void setMessage(ApiResponseMessage message) {
        this.message = message;
    }

    public List<ApiResponseMessage> getErrors() {
        return errors;
    }

    public void setErrors(List<ApiResponseMessage> errors) {
        this.errors = errors;
    }
}
