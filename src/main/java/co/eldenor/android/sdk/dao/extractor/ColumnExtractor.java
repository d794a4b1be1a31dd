/*
 * Turns a cursor row into one value taken from a single named column. The constructor finds that
 * column's position in the projection once, and each row read passes that position to the
 * subclass's typed getter.
 */
package co.eldenor.android.sdk.dao.extractor;

import android.database.Cursor;

public abstract class ColumnExtractor<D> extends ResultExtractor<D> {
    /**
     * Stays -1 when the named column does not appear in the projection.
     */
    private int columnIndex = -1;

    public ColumnExtractor(String[] columns, String column) {
        super(columns);
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(column)) {
                this.columnIndex = i;
                break;
            }
        }
    }

    @Override
    public D fromCursor(Cursor cursor) {
        return getColumnValue(cursor, columnIndex);
    }

    public abstract D getColumnValue(Cursor cursor, int columnIndex);
}
