package co.eldenor.android.messenger.scroll;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

/**
 * A cursor that takes a data window and offset, along with the anchor item
 * and backing data cursor used to load, and provides a virtual scrolling capability.
 * List count determines the cursor count and the dev implementing VirtualCursorAdapter
 * is responsible for determining how to handle the disparity of list count to data range.
 * Positions outside the data window return empty values.
 */
public class VirtualCursor<I> extends AbstractCursor {

    // Any change in the data cursor resets the list position
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Resetting to -1 forces the next moveToPosition to run onMove again, so the data
            // cursor is re-positioned after its contents change.
            mPos = -1;
        }

        @Override
        public void onInvalidated() {
            mPos = -1;
        }
    };

    /**
     * Count is the full list length; positions outside [offset, offset + data count) read as
     * empty.
     */
    private Cursor mCursor;  // The data cursor, which is limit length
    private int mCount;   // Total number of rows (may not equal data length)
    private int mOffset;  // List position of the first row in the data cursor
    private int mItemsBelowCount;
    private I mAnchorItem;


    public VirtualCursor(Cursor cursor, int count, int offset, int itemsBelowCount, I anchorItem) {
        mCursor = cursor;
        mCount = count;
        mOffset = offset;
        mItemsBelowCount = itemsBelowCount;
        mAnchorItem = anchorItem;

        // Only the data cursor's changes are observed; observers registered on this cursor are
        // forwarded to the data cursor as well.
        cursor.registerDataSetObserver(mObserver);
    }

    /**
     * List position minus offset gives the data row, e.g. offset 200 and list position 230 map to
     * data row 30.
     */
    private boolean isPositionInData(int position) {
        int posInData = VirtualScrollUtil.calcPositionInListToPositionInData(mOffset, position);
        return posInData >= 0 && mCursor != null && posInData < mCursor.getCount();
    }

    /**
     * Checks the current list position, so callers must move first; the getters below rely on
     * this.
     */
    public boolean isPositionInData() {
        return isPositionInData(getPosition());
    }

    public Cursor getDataWindow() {
        return mCursor;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getItemsBelowCount() {
        return mItemsBelowCount;
    }

    public I getAnchorItem() {
        return mAnchorItem;
    }

    /**
     * This is the list count, which may be larger than the actual length
     * of the data because we wish to have a count that preserves list
     * indexes.
     *
     * @return count
     */
    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // When the list position is outside the data window the move still succeeds, leaving the
        // data cursor where it was so the getters return empty values.
        if (!super.onMove(oldPosition, newPosition)) {
            return false;
        }

        if (mCursor == null || mCursor.isClosed() || !isPositionInData(newPosition)) {
            return true;
        }

        int posInData = VirtualScrollUtil.calcPositionInListToPositionInData(mOffset, newPosition);
        return mCursor.moveToPosition(posInData);
    }

    @Override
    public String getString(int column) {
        // Outside the data window, string and blob getters return null and numeric getters return
        // 0.
        String retVal = null;
        if (isPositionInData()) {
            retVal = mCursor.getString(column);
        }
        return retVal;
    }

    @Override
    public short getShort(int column) {
        short retVal = 0;
        if (isPositionInData()) {
            retVal = mCursor.getShort(column);
        }
        return retVal;
    }

    @Override
    public int getInt(int column) {
        int retVal = 0;
        if (isPositionInData()) {
            retVal = mCursor.getInt(column);
        }
        return retVal;
    }

    @Override
    public long getLong(int column) {
        long retVal = 0;
        if (isPositionInData()) {
            retVal = mCursor.getLong(column);
        }
        return retVal;
    }

    @Override
    public float getFloat(int column) {
        float retVal = 0;
        if (isPositionInData()) {
            retVal = mCursor.getFloat(column);
        }
        return retVal;
    }

    @Override
    public double getDouble(int column) {
        double retVal = 0;
        if (isPositionInData()) {
            retVal = mCursor.getDouble(column);
        }
        return retVal;
    }

    @Override
    public int getType(int column) {
        // Type and column metadata read straight from the data cursor and ignore
        // whether the current position is in the window.
        return mCursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return !isPositionInData() || mCursor.isNull(column);
    }

    @Override
    public byte[] getBlob(int column) {
        byte[] retVal = null;
        if (isPositionInData()) {
            retVal = mCursor.getBlob(column);
        }
        return retVal;
    }

    @Override
    public String[] getColumnNames() {
        return mCursor.getColumnNames();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return mCursor.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return mCursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return mCursor.getColumnName(columnIndex);
    }

    @Override
    public void deactivate() {
        mCursor.deactivate();
        super.deactivate();
    }

    @Override
    public void close() {
        // Closing this cursor also closes the data cursor it wraps.
        mCursor.close();
        super.close();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        mCursor.registerContentObserver(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        mCursor.unregisterContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mCursor.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mCursor.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean requery() {
        return mCursor.requery();
    }

}
