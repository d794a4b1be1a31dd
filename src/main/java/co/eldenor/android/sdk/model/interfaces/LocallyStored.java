/*
 * Lets code find a model's row from the model alone, by pairing the table name with the local row
 * id.
 */
package co.eldenor.android.sdk.model.interfaces;

/**
 * A model kept in a row of the local database: it knows its local row id and the table holding
 * it.
 */
public interface LocallyStored {

    /**
     * The local row id (_id), or null when the model has no local row yet.
     */
    Long getLocalId();

    String getTable();
}
