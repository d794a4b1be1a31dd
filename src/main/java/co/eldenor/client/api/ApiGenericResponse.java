/*
 * Generic reply wrapper in which T names the payload type the caller expects, so one class serves
 * every endpoint's response.
 */
package co.eldenor.client.api;

/**
 * Response envelope: the payload under "data" next to the success flag, message and errors of the
 * base response.
 */
public class ApiGenericResponse<T> extends ApiBaseResponse {

    private static final long serialVersionUID = 1L;

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
