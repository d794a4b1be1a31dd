/*
 * A recycler adapter over a VirtualCursor whose item count is the full list count held in
 * mListCount rather than the window length. Rows outside the loaded window get VIEW_TYPE_BLANK,
 * and subclasses choose a view type only for rows inside it.
 */
package co.eldenor.android.messenger.scroll;

import android.database.Cursor;

import co.eldenor.android.messenger.common.adapter.CursorRecyclerViewAdapter;

public abstract class VirtualCursorAdapter extends CursorRecyclerViewAdapter {
    public static final int VIEW_TYPE_BLANK = 10;
    public int mListCount;
    public int mOffset;
    private static final String TAG = VirtualCursorAdapter.class.getSimpleName();

    public VirtualCursorAdapter(Cursor cursor) {
        super(cursor);
    }

    public abstract void setListCount(int count);
    public abstract void setOffset(int offset);

    @Override
    public int getItemViewType(int position) {
        VirtualCursor cursor = (VirtualCursor) getCursor();
        int type = VIEW_TYPE_BLANK;
        // VirtualCursor.onMove also succeeds for positions outside the window, so the window check
        // below is still needed.
        if(cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            if(cursor.isPositionInData()) {
                type = getItemViewType(cursor, position);
            }
        }

        return type;
    }

    /**
     * Gets the view type for a {@code position} that lies in the data window.
     * @param cursor {@code cursor}
     * @param position {@code position}
     * @return viewType
     */
    public abstract int getItemViewType(Cursor cursor, int position);


    @Override
    public int getItemCount() {
        return mListCount;
    }
}
