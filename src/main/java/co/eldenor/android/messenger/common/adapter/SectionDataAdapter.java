/*
 * Drives one section of the combined list. It holds that section's cursor and row count, the title
 * and item view types the parent assigns, a hidden flag, delete mode and the local ids picked for
 * deletion. setupItemView moves the cursor to the requested row and builds a model through the
 * data access object. It then lets the subclass fill the holder and installs a click handler that
 * either toggles the row's selection in delete mode or forwards the model to the
 * ItemClickListener. Subclasses supply layouts, holder factories, title binding, a CursorLoader
 * and deletion.
 */
package co.eldenor.android.messenger.common.adapter;

import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.common.viewholder.ItemViewHolder;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.BaseEntityAccess;
import co.eldenor.android.sdk.model.view.BaseViewModel;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SectionDataAdapter<E extends BaseViewModel, DataAccess extends BaseEntityAccess<E>, TVH extends TitleViewHolder, IVH extends ItemViewHolder> {

  private final String TAG = SectionDataAdapter.class.getSimpleName();

  private DataAccess mDataAccess;
  private Cursor mCursor;
  /**
   * Row count from the last non-null cursor; setCursor(null) keeps the previous count.
   */
  private int mSize;
  private int mTitleViewType = -1;
  private int mItemViewType = -1;
  private boolean mHideSection;
  private boolean mDeleteMode;
  /**
   * Local ids toggled while in delete mode, kept in insertion order. getToBeDeleted returns this
   * same live set.
   */
  private Set<Long> mIdsToDelete;
  private ItemClickListener<E> mClickListener;

  public interface ItemClickListener<E> {
    void onClick(E item);
  }

  public SectionDataAdapter(DataAccess dataAccess) {
    mDataAccess = dataAccess;
    mDeleteMode = false;
    mHideSection = false;
    mIdsToDelete = new LinkedHashSet<>();
  }

  public Cursor getCursor() {
    return mCursor;
  }

  public void setCursor(Cursor cursor) {
    if (cursor != null) {
      mSize = cursor.getCount();
    }
    mCursor = cursor;
  }

  private boolean isCursorValid() {
    // moveToFirst makes an empty cursor count as invalid too, and it moves the cursor, which
    // setupItemView then repositions.
    return mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst();
  }

  public void hideSection(boolean flag) {
    mHideSection = flag;
  }

  public boolean isHidden() {
    return mHideSection;
  }

  public int getSize() {
    return (mHideSection) ? 0 : mSize;
  }

  public boolean isDeleteMode() {
    return mDeleteMode;
  }

  public void setDeleteMode(boolean mode) {
    mDeleteMode = mode;
  }

  public void clearToBeDeleted() {
    mIdsToDelete.clear();
  }

  public Set<Long> getToBeDeleted() {
    return mIdsToDelete;
  }

  public ItemClickListener<E> getClickListener() {
    return mClickListener;
  }

  public void setClickListener(ItemClickListener<E> clickListener) {
    mClickListener = clickListener;
  }

  private void initOnClickListener(final IVH holder, final E item) {
    Log.d(TAG, "initOnClickListener");
    // Setting the listener on every bind replaces the one left from the holder's previous row, so
    // clicks refer to the row bound last. mDeleteMode is read when the click happens, not when the
    // row was bound.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Long id = item.getLocalId();
        Log.d(TAG, "onClick(id = "+id+")");
        if(mDeleteMode) {
          if (mIdsToDelete.contains(id)) {
            mIdsToDelete.remove(id);
            holder.setItemSelectionState(false);
          } else {
            mIdsToDelete.add(id);
            holder.setItemSelectionState(true);
          }
        }
        else if(mClickListener != null) {
          Log.d(TAG, "delegate.onClick(id = "+id+")");
          mClickListener.onClick(item);
        }
      }
    });
  }


  public int getTitleViewType() {
    return mTitleViewType;
  }

  public void setTitleViewType(int type) {
    if(mTitleViewType != -1) {
      new IllegalStateException("Title view type has been already assigned");
    }
    mTitleViewType = type;
  }

  public int getItemViewType() {
    return mItemViewType;
  }

  public void setItemViewType(int type) {
    if(mItemViewType != -1) {
      new IllegalStateException("Item view type has been already assigned");
    }
    mItemViewType = type;
  }

  public IVH createItemViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
    // Inflated with attachToRoot false because RecyclerView attaches the holder's view itself.
    return createItemViewHolder(layoutInflater.inflate(getItemViewResource(), parent, false), getItemViewType());
  }

  public TVH createTitleViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
    return createTVH(layoutInflater.inflate(getTitleViewResource(), parent, false), getTitleViewType());
  }

  public void setupItemView(SdkContext sdkContext, IVH viewHolder, int position) {

    // Exit if cursor is not valid
    if (!isCursorValid()) {
      return;
    }

    mCursor.moveToPosition(position);
    // A fresh instance from init() is filled from the current row for the active user.
    E item = mDataAccess.fromCursor(sdkContext.getUserId(), mDataAccess.init(), mCursor, true);
    // Set View
    setupView(sdkContext, viewHolder, item);
    // Delete Mode
    viewHolder.setupDeleteMode(mDeleteMode);
    // Click Listener
    initOnClickListener(viewHolder, item);
    // In delete mode the highlight is restored from mIdsToDelete, so a recycled holder shows this
    // row's selection.
    if (mDeleteMode) {
      viewHolder.setItemSelectionState(mIdsToDelete.contains(item.getLocalId()));
    }
  }

  // to be defined by client
  public abstract void setupView(SdkContext sdkContext, IVH itemViewHolder, E item);
  public abstract int getItemViewResource();
  public abstract IVH createItemViewHolder(View itemView, int viewType);

  public abstract void setupTitleView(SdkContext sdkContext, TVH viewHolder);
  public abstract int getTitleViewResource();
  public abstract TVH createTVH(View itemView, int viewType);

  public abstract CursorLoader getLoader();
  /**
   * otherSelectedIds receives the tag group ids the parent list holds.
   */
  public abstract void deleteSelectedItems(SdkContext sdkContext, long[] otherSelectedIds);

}
