/*
 * Contract for ORM entity accessors: defaults, projections keyed by ProjectionKind, sort order,
 * name, and per-namespace duplicate check and timestamp repair.
 */
package co.eldenor.android.orm;

import java.util.Map;

public interface BaseEntityAccessor {
    public Map<String, Object> getDefaults();
    public String[] getDefaultProjection();
    public String getDefaultSortOrder();
    public Map<ProjectionKind, String[]> initProjections();
    public boolean hasDuplicates(String namespace);
    public void fixTimestamps(String namespace);
    public String getName();
}
