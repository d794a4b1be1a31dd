/*
 * Persistent accessor converting entity E to and from parent model P, with per-namespace or whole
 * cache wiping.
 */
package co.eldenor.android.orm;

public interface ServerEntityAccessor<E, P> extends PersistentEntityAccessor {
    public E fromParent(P model);
    public P toParent(E entity);
    public void wipeCache(String namespace);
    public void wipeCache();
}
