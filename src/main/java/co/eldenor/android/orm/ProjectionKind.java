/*
 * Kinds of projection that initProjections maps to arrays of column names.
 */
package co.eldenor.android.orm;

public enum ProjectionKind {
    NONE,
    LINK,
    ENTITY,
    NESTED,
    OMIT_BLOBS,
    FULL
}
