/*
 * Collects rows from one or more cursors into an insertion-ordered map keyed by each row's first
 * column. Each new row is converted through the subclass's fromCursor. The projection is kept so
 * callers can query with columns that match what the extractor reads.
 */
package co.eldenor.android.sdk.dao.extractor;

import android.database.Cursor;

import co.eldenor.android.sdk.util.CursorUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ResultExtractor<D> {
    private Map<Long, D> results = new LinkedHashMap<Long, D>();
    private String[] projection;

    public ResultExtractor(String[] projection) {
        this.projection = projection;
    }

    public String[] getProjection() {
        return projection;
    }

    /**
     * Reads every row and keeps only the first row seen for a key, so repeated ids across appended
     * cursors are ignored. The cursor is closed even if conversion throws. Column 0 must hold a
     * long id.
     */
    public void append(Cursor c) {
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    Long key = c.getLong(0);
                    if (!results.containsKey(key)) {
                        D item = fromCursor(c);
                        results.put(key, item);
                    }
                } while (c.moveToNext());
            }
        } finally {
            CursorUtils.safeClose(c);
        }
    }

    public Map<Long, D> getResults() {
        return results;
    }

    /**
     * Copies the map values into a new list in insertion order.
     */
    public List<D> getValues() {
        return new ArrayList<D>(getResults().values());
    }

    public abstract D fromCursor(Cursor cursor);
}
