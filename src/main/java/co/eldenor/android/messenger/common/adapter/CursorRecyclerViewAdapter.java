/*
 * Feeds a Cursor's rows to a RecyclerView: the item count comes from the cursor, item ids come
 * from its _id column, and binding goes to the abstract three-argument onBindViewHolder. An inner
 * observer registered on the current cursor sets mDataValid and calls notifyDataSetChanged
 * whenever the cursor changes or is invalidated. swapCursor moves that observer from the old
 * cursor to the new one and resets the id column and validity to match.
 */
package co.eldenor.android.messenger.common.adapter;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerViewAdapter that uses a cursor as a data source, for example when loading messages for a conversation.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final String TAG = CursorRecyclerViewAdapter.class.getSimpleName();
    private DataSetObserver mDataSetObserver;
    private Cursor mCursor;
    private boolean mDataValid;
    private int mRowIdColumn;

    /**
     * A null cursor is allowed: the adapter starts empty and registers no observer until
     * swapCursor receives a non-null cursor.
     */
    public CursorRecyclerViewAdapter(Cursor cursor) {
        mCursor=cursor;
        mDataValid = mCursor != null;
        // getItemId reads this column; it is -1 while there is no cursor.
        mRowIdColumn= mDataValid ? mCursor.getColumnIndex("_id") : -1;
        if (mCursor != null) {
            mDataSetObserver = new NotifyingDataSetObserver();
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        // Zero while the data is invalid, such as after onInvalidated or with a null cursor.
        if (mDataValid&&mCursor!=null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // moveToPosition returns false for a position out of range, so such positions get id 0
        // instead of throwing.
        if (mDataValid&&mCursor!=null&&mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        try {
            // An invalid-data state is only logged here; binding is skipped only when the cursor
            // is closed, and any exception from the subclass binder, including one from a null
            // cursor, is logged instead of thrown.
            if (!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
        } catch (IllegalStateException ex) {
            Log.e(TAG, ex.getMessage());
        }

        try {
            if (!mCursor.isClosed()) {
                onBindViewHolder(holder, mCursor, position);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Returning null for the same cursor keeps changeCursor from closing a cursor that is
        // still in use.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null && mDataSetObserver != null) {
            try {
                // Unregistering an observer the cursor does not hold throws IllegalStateException,
                // which is logged so the swap still completes.
                oldCursor.unregisterDataSetObserver(mDataSetObserver);
            } catch (IllegalStateException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        mCursor = newCursor;
        if (newCursor != null) {
            // Created here when the constructor received a null cursor.
            if (mDataSetObserver == null) {
                mDataSetObserver = new NotifyingDataSetObserver();
            }
            mCursor.registerDataSetObserver(mDataSetObserver);
            // Looked up again because the new cursor may place _id in a different column.
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;

            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    /**
     * Non-static, so it can write the adapter's validity flag and notify the adapter directly.
     */
    public class NotifyingDataSetObserver extends DataSetObserver {

        private NotifyingDataSetObserver() {}

        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

    /**
     * The multi-section subclass checks this before counting any rows.
     */
    public boolean isDataValid(){
        return mDataValid;
    }
}
