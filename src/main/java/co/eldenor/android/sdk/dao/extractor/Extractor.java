/*
 * Supplies two ready column extractors: one reads the column as a String and the other as a long
 * boxed to Long. Callers pick the result type by choosing the nested class and naming the column.
 */
package co.eldenor.android.sdk.dao.extractor;

import android.database.Cursor;

public class Extractor {
    public static class StringColumnExtractor extends ColumnExtractor<String> {
        public StringColumnExtractor(String[] columns, String column) {
            super(columns, column);
        }

        @Override
        public String getColumnValue(Cursor cursor, int columnIndex) {
            return cursor.getString(columnIndex);
        }
    }

    public static class LongColumnExtractor extends ColumnExtractor<Long> {
        public LongColumnExtractor(String[] columns, String column) {
            super(columns, column);
        }

        @Override
        public Long getColumnValue(Cursor cursor, int columnIndex) {
            return cursor.getLong(columnIndex);
        }
    }
}
