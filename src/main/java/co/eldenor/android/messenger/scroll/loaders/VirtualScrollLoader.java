/*
 * Loads a windowed slice of a long list on a background thread and wraps it in a VirtualCursor
 * that the subclass builds. loadInBackground first asks the subclass for the total row count and
 * the number of items below. It then lets the subclass set up the query selection and computes an
 * offset from those two numbers. Next it runs the inherited CursorLoader query and picks an anchor
 * row from the result. The three numbers and the anchor stay in fields so callers can read them
 * after a load, and each load overwrites them.
 */
package co.eldenor.android.messenger.scroll.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.scroll.VirtualCursor;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.BaseEntityAccess;

public abstract class VirtualScrollLoader<I> extends CursorLoader {
    private static final String TAG = VirtualScrollLoader.class.getSimpleName();

    private int mCount;
    private int mItemsBelowCount;
    private int mOffset;
    private I mAnchorItem;

    public VirtualScrollLoader(Context context) {
        super(context);
    }

    public VirtualScrollLoader(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    public int getItemsBelowCount() {
        return mItemsBelowCount;
    }

    public int getCount() {
        return mCount;
    }

    public int getOffset() {
        return mOffset;
    }

    public I getAnchorItem() {
        return mAnchorItem;
    }

    public void setAnchorItem(I anchorItem) {
        mAnchorItem = anchorItem;
    }

    /**
     * Picks the row that sits count - itemsBelowCount - offset into the loaded window, clamps it
     * to the window's bounds and leaves the cursor on it. For example, count 100, itemsBelowCount
     * 10 and offset 50 give 40, and with only 30 rows loaded that clamps to 29. Returns null for a
     * null or empty cursor.
     */
    public I initAnchorItem(Cursor cursor, int count, int offset, int itemsBelowCount) {
        int size = cursor == null ? 0 : cursor.getCount();
        if (size == 0) {
            return null;
        }
        int anchorPosition = count - itemsBelowCount - offset;
        anchorPosition = anchorPosition < 0 ? 0 : anchorPosition >= size
            ? size - 1 : anchorPosition;
        cursor.moveToPosition(anchorPosition);
        return fromCursor(cursor);
    }

    @Override
    public VirtualCursor<I> loadInBackground() {
        try {
            System.currentTimeMillis();
            preCursorLoadTask();

            // First, find how many items are in the list
            mCount = queryListCount();
            mItemsBelowCount = queryItemsBelowCount();
            // Runs before calcOffset and the base query, so any selection it sets applies to the
            // rows fetched below.
            initSelectionAndArgs();
            mOffset = calcOffset(mCount, mItemsBelowCount);
            Cursor cursor = super.loadInBackground();
            // initAnchorItem moves the cursor, so the VirtualCursor receives it positioned on the
            // anchor row.
            setAnchorItem(initAnchorItem(cursor, mCount, mOffset, mItemsBelowCount));

            VirtualCursor<I> virtualCursor = getCustomVirtualCursor(
                cursor, mCount, mOffset, mItemsBelowCount, getAnchorItem());
            postCursorLoadTask(virtualCursor);

            return virtualCursor;
        }
        catch (Exception e) {
            // Any failure is logged, and the loader then delivers null instead of a cursor.
            Log.e(TAG, "Failed to load virtual cursor", e);
        }
        return null;
    }

    private long debugTime(String label, long startTime) {
        long endTime = System.currentTimeMillis();
        Log.d(TAG, label + (endTime - startTime));
        return endTime;
    }

    /**
     * Builds a fresh entity through the subclass's access object and fills it from the cursor's
     * current row for the SDK context's user.
     */
    public I fromCursor(Cursor cursor) {
        BaseEntityAccess<I> access = getAccess();
        I entity = access.init();
        return access.fromCursor(getSdkContext().getUserId(), entity, cursor, false);
    }

    public abstract VirtualCursor<I> getCustomVirtualCursor(
        Cursor cursor, int count, int offset, int itemsBelowCount, I anchorItem);
    public abstract BaseEntityAccess<I> getAccess();
    public abstract SdkContext getSdkContext();

    public abstract int queryListCount();
    public abstract int queryItemsBelowCount();
    public abstract int calcOffset(int count, int itemsBelowCount);
    public abstract void initSelectionAndArgs();

    /**
     * Used by sub classes to do special stuff ahead of loading the list
     */
    public void preCursorLoadTask() {

    }

    /**
     * Used by sub classes to do special stuff after loading the list
     */
    public void postCursorLoadTask(VirtualCursor cursor) {

    }
}
