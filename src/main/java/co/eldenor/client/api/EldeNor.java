/*
 * Declares the client entry point: an authorization check, the base URL, the underlying
 * RestOperations, one accessor per group of operations, and a way to change the connect, read and
 * write timeouts.
 */
package co.eldenor.client.api;

import org.springframework.web.client.RestOperations;

public interface EldeNor {
    boolean isAuthorized();

    RestOperations restOperations();

    ClientOperations clientOperations();

    ManagementOperations managementOperations();

    MessagingOperations messagingOperations();

    UserOperations userOperations();

    EnvironmentOperations environmentOperations();

    KeyOperations keyOperations();

    UserAgentOperations userAgentOperations();

    SyncOperations syncOperations();

    String getBaseUrl();

    /**
     * Takes three int timeouts in the order connect, read, write. Their unit is set by the
     * implementation.
     */
    void changeTimeouts(int connect, int read, int write);
}
