/*
 * Carries the answer to a sync: change sets under change_sets, a separate results list, the time
 * of the sync and a fetch delay. It extends ApiBaseResponse rather than the link type, so it has
 * no collect or copy logic of its own.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

public class ApiSyncResponse extends ApiBaseResponse {
    private static final long serialVersionUID = 1L;

    @JsonProperty("change_sets")
    private List<ApiSyncChangeSet> changeSets;

    private List<ApiSyncChangeSet> results;

    /**
     * Written out through IsoDateSerializer rather than Jackson's default Date handling, under the
     * key synced_at.
     */
    @JsonProperty("synced_at")
    @JsonSerialize(using = IsoDateSerializer.class)
    private Date syncedAt;

    /**
     * A boxed Long under fetch_delay, so it is null when the key is missing. Its unit is not fixed
     * by this class.
     */
    @JsonProperty("fetch_delay")
    private Long fetchDelay;


    public List<ApiSyncChangeSet> getResults() {
        return results;
    }


    public void setResults(List<ApiSyncChangeSet> results) {
        this.results = results;
    }


    public List<ApiSyncChangeSet> getChangeSets() {
        return changeSets;
    }


    public void setChangeSets(List<ApiSyncChangeSet> changeSets) {
        this.changeSets = changeSets;
    }


    public Date getSyncedAt() {
        return syncedAt;
    }


    public void setSyncedAt(Date syncedAt) {
        this.syncedAt = syncedAt;
    }


    public Long getFetchDelay() {
        return fetchDelay;
    }


    public void setFetchDelay(Long fetchDelay) {
        this.fetchDelay = fetchDelay;
    }
}
