/*
 * Carries the parameters of one sync request. User ID, device ID, API connection and URL are final
 * and set once in the constructor. Filters, includes, since, chunk size and transaction are
 * optional and set afterwards through setters, so they stay null until assigned.
 */
package co.eldenor.android.sdk.service;

import co.eldenor.android.sdk.model.local.TransactionModel;
import co.eldenor.client.api.EldeNor;

import org.springframework.social.connect.Connection;

public class SyncArguments {
    private final String userId;
    private final String deviceId;
    private final Connection<EldeNor> connection;
    private final String url;
    private String filters;
    private String includes;
    private String since;
    /**
     * Boxed so that null can mean "not set". Callers must check before unboxing.
     */
    private Integer chunkSize;
    /**
     * Stays null unless setTransaction is called.
     */
    private TransactionModel transaction;

    public SyncArguments(String userId, String deviceId, Connection<EldeNor> connection, String url) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.connection = connection;
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Connection<EldeNor> getConnection() {
        return connection;
    }

    public String getUrl() {
        return url;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getIncludes() {
        return includes;
    }

    public void setIncludes(String includes) {
        this.includes = includes;
    }

    public String getSince() {
        return since;
    }

    public void setSince(String since) {
        this.since = since;
    }

    public Integer getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Integer chunkSize) {
        this.chunkSize = chunkSize;
    }

    public TransactionModel getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionModel transaction) {
        this.transaction = transaction;
    }
}
