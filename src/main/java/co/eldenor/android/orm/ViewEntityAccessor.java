/*
 * Marker accessor for view entities; it declares nothing beyond BaseEntityAccessor.
 */
package co.eldenor.android.orm;

public interface ViewEntityAccessor extends BaseEntityAccessor {

}
