/*
 * Marker for persistent accessors of local entities; it adds no members.
 */
package co.eldenor.android.orm;

public interface LocalEntityAccessor extends PersistentEntityAccessor {

}
