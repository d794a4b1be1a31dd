/*
 * Closes a cursor only when it is open, and copies every row of a cursor into an in-memory
 * MatrixCursor, column by column with the matching Java type. The copy holds its own data and
 * keeps the source's current position.
 */
package co.eldenor.android.sdk.util;

import android.database.Cursor;
import android.database.MatrixCursor;

public final class CursorUtils {

    private CursorUtils() {
    }

    public static void safeClose( Cursor cursor ) {
        if ( cursor != null && ! cursor.isClosed() ) {
            cursor.close();
        }
    }

    public static Cursor cloneCursor( Cursor cursor ) {
        if ( cursor == null ) {
            return null;
        }

        // Saved so both cursors can be left at the caller's row, including -1 before the first
        // row.
        int startPosition = cursor.getPosition();
        String[] columnNames = cursor.getColumnNames();
        MatrixCursor newCursor = new MatrixCursor( columnNames );
        int columnCount = cursor.getColumnCount();
        int fieldType;

        // Iteration starts before the first row, so every row is copied whatever the current
        // position is.
        cursor.moveToPosition( -1 );
        while ( cursor.moveToNext() ) {
            Object[] fields = new Object[ columnCount ];

            for ( int i = 0; i < columnCount; i ++ ) {
                // Values keep their storage class, integers as Long and floats as Double, so the
                // copy reports the same getType per column.
                fieldType = cursor.getType( i );
                if ( fieldType == Cursor.FIELD_TYPE_BLOB ) {
                    fields[ i ] = cursor.getBlob( i );
                }

                else if ( fieldType == Cursor.FIELD_TYPE_FLOAT ) {
                    fields[ i ] = cursor.getDouble( i );
                }

                else if ( fieldType == Cursor.FIELD_TYPE_INTEGER ) {
                    fields[ i ] = cursor.getLong( i );
                }

                else if ( fieldType == Cursor.FIELD_TYPE_STRING ) {
                    fields[ i ] = cursor.getString( i );
                }

                else if ( fieldType == Cursor.FIELD_TYPE_NULL ) {
                    fields[ i ] = null;
                }

                else {
                    // An unrecognised type aborts the whole copy, and the source is not moved back
                    // to startPosition.
                    throw new RuntimeException( "Unknown fieldType (" + fieldType + ") for column" + i );
                }
            }
            newCursor.addRow( fields );
        }

        cursor.moveToPosition( startPosition );
        // MatrixCursor positions by row index, so the same index puts the copy on the same row as
        // the source.
        newCursor.moveToPosition( startPosition );
        return newCursor;
    }
}
