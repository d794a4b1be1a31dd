/*
 * Generic request wrapper that puts any payload type under one data field, so every endpoint
 * shares one request shape.
 */
package co.eldenor.client.api;

/**
 * Request envelope: the payload is sent under "data", as {"data": ...}.
 */
public class ApiGenericRequest<T> extends ApiBase {

    private static final long serialVersionUID = 1L;

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
