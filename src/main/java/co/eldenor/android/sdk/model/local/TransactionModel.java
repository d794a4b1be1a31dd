/*
 * Carries one queued change set and its processing state as a bean. The nested TransactionFields
 * interface names the columns and their defaults, and the accessor's table definition and
 * initDefaults repeat those defaults.
 */
package co.eldenor.android.sdk.model.local;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.local.TransactionAccess;
import co.eldenor.client.api.ApiSyncChangeSet;

/**
 * A change set waiting to be sent to the server, kept in the "transactions" table of the user's
 * database. The flags are stored as 1 (true) and -1 (false); a new row is pending (done = -1).
 */
public class TransactionModel extends BaseLocalModel {

    /**
     * The table declares this column as TEXT.
     */
    private ApiSyncChangeSet changes;
    private Boolean processing;
    private Boolean failed;
    private Boolean done;
    /**
     * Starts at 0 through the column default; nothing in this class increments it.
     */
    private Long retryCount;

    public ApiSyncChangeSet getChanges() {
        return changes;
    }

    public void setChanges(ApiSyncChangeSet changes) {
        this.changes = changes;
    }

    public Boolean getProcessing() {
        return processing;
    }

    public void setProcessing(Boolean processing) {
        this.processing = processing;
    }

    public Boolean getFailed() {
        return failed;
    }

    public void setFailed(Boolean failed) {
        this.failed = failed;
    }

    public Boolean getDone() {
        return done;
    }

    public void setDone(Boolean done) {
        this.done = done;
    }

    public Long getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Long retryCount) {
        this.retryCount = retryCount;
    }

    @Entity(value = "transactions", scope = Scope.LOCAL, daoParent = TransactionAccess.class)
    public interface TransactionFields {
        @Field("changes")
        String CHANGES = "changes";

        /**
         * Each columnDefault here must match the DEFAULT in the accessor's CREATE TABLE and the
         * value in its initDefaults map. Otherwise the three places disagree about the state of a
         * new row.
         */
        @Field(value = "processing", columnDefault = "-1")
        String PROCESSING = "processing";

        @Field(value = "failed", columnDefault = "-1")
        String FAILED = "failed";

        @Field(value = "done", columnDefault = "-1")
        String DONE = "done";

        /**
         * The column is retry_count, while the annotation names the property retryCount.
         */
        @Field(value = "retryCount", columnDefault = "0")
        String RETRY_COUNT = "retry_count";
    }
}
