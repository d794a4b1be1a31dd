/*
 * Holds the four column names that entity field interfaces inherit, so every mirrored table uses
 * the same names.
 */
package co.eldenor.android.sdk.model.interfaces;

/**
 * Columns shared by every table and view row that mirrors a server entity: the local id, the two
 * timestamps and the server id. Accessors list them first, in this order, in every projection.
 */
public interface ServerEntityColumns {

    String _ID = "_id";

    String CREATED_AT = "created_at";

    String UPDATED_AT = "updated_at";

    String OID = "oid";
}
