/*
 * Sends a batch of change sets under the JSON key change_sets, on top of whatever ApiBase itself
 * carries.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ApiSyncRequest extends ApiBase {
    private static final long serialVersionUID = 1L;

    @JsonProperty("change_sets")
    private List<ApiSyncChangeSet> changeSets;


    public List<ApiSyncChangeSet> getChangeSets() {
        return changeSets;
    }


    public void setChangeSets(List<ApiSyncChangeSet> changeSets) {
        this.changeSets = changeSets;
    }
}
