/*
 * Presents several data sections as one scrolling list, in the order they were added: each
 * visible, non-empty section adds a title row followed by its item rows. getItemViewType and
 * onBindViewHolder walk the sections in order, adding size plus one per section, to find which
 * section and row a list position belongs to. addSection gives each section its own pair of view
 * types, which onCreateViewHolder matches back to the section that inflates the holder.
 * resetCursor merges the sections' open cursors for the base adapter, and delete mode and deletion
 * are forwarded to each section.
 */
package co.eldenor.android.messenger.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.eldenor.android.messenger.common.viewholder.ItemViewHolder;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tasks.DeleteTagGroupTask;
import co.eldenor.android.sdk.context.SdkContext;

import java.util.ArrayList;
import java.util.List;

public class MultiCursorRecyclerViewAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

  private LayoutInflater mLayoutInflater;
  private SdkContext mSdkContext;
  private List<SectionDataAdapter> mSections;
  private boolean mDeleteMode;
  /**
   * Set by setSelectedTagIds and passed unchanged to each section's deleteSelectedItems and to
   * DeleteTagGroupTask; null until set.
   */
  private long[] mSelectedTagGroupIds;

  public MultiCursorRecyclerViewAdapter(Context context) {
    super(null);
    mSdkContext = MainApplication.getActiveUserContext();
    mSections = new ArrayList<>();
    mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public List<SectionDataAdapter> getSections() {
    return mSections;
  }

  public void setSelectedTagIds(long[] selectedTagIds) {
    mSelectedTagGroupIds = selectedTagIds;
  }

  public void addSection(SectionDataAdapter sectionAdapter) {
    mSections.add(sectionAdapter);
    // View types come from the section's list index i: title 2i+1, items 2i+2. The first section
    // gets 1 and 2 and the second gets 3 and 4, so no two pairs overlap.
    int typeId = mSections.indexOf(sectionAdapter) * 2;
    sectionAdapter.setTitleViewType(typeId+1);
    sectionAdapter.setItemViewType(typeId+2);
  }

  @Override
  public int getItemViewType(int position) {
    // Rows taken by earlier visible sections. With sections of 3 and 2 items, position 0 is the
    // first title, 1 to 3 its items, 4 the second title and 5 to 6 its items.
    int previousCursorSize = 0;
    for(SectionDataAdapter adapter: mSections) {
      if(adapter == null) {
        continue;
      }
      // If hidden don't show title nor items
      else if (adapter.isHidden()) {
        continue;
      }
      int currentCursorSize = adapter.getSize();
      if (currentCursorSize <= 0) {
        continue;
      }

      if (previousCursorSize == position) {
        // Title
        return adapter.getTitleViewType();
      }

      previousCursorSize += currentCursorSize + 1;
      if (position < previousCursorSize) {
        // List Item
        return adapter.getItemViewType();
      }
    }
    return -1; // Should not reach this point
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    for(SectionDataAdapter adapter: mSections) {
      // If null continue
      if(adapter == null) {
        continue;
      }
      // If hidden don't show title nor items
      else if (adapter.isHidden()) {
        continue;
      }
      // Hidden sections are skipped here too, so a view type that belongs to a hidden section
      // falls through to the exception.
      if (adapter.getItemViewType() == viewType) {
        return adapter.createItemViewHolder(mLayoutInflater, parent);
      }
      if (adapter.getTitleViewType() == viewType) {
        return adapter.createTitleViewHolder(mLayoutInflater, parent);
      }
    }
    throw new IllegalArgumentException("Invalid view type: "+viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {

    int previousCursorSize = 0;

    for (SectionDataAdapter adapter: mSections) {
      // If null continue
      if(adapter == null) {
        continue;
      }
      // if hidden don't show title nor items
      else if (adapter.isHidden()) {
        continue;
      }

      int currentCursorSize = adapter.getSize();
      if (currentCursorSize <= 0) {
        continue;
      }

      // Title
      if (previousCursorSize == position) {
        if (viewHolder instanceof TitleViewHolder) {
          adapter.setupTitleView(mSdkContext, (TitleViewHolder) viewHolder);
        }
        return;
      }

      previousCursorSize += currentCursorSize + 1; // The +1 is for the title view
      if (position < previousCursorSize) {
        // List Items
        if (viewHolder instanceof ItemViewHolder) {
          // Index within the section is the position minus the rows before this title, minus the
          // title itself. With sections of 3 and 2, position 5 ends here with previousCursorSize
          // 7, giving 5 - (7 - 2 - 1) - 1 = 0, the first item of the second section.
          adapter.setupItemView(mSdkContext, (ItemViewHolder) viewHolder,
                  position - (previousCursorSize - currentCursorSize - 1) - 1); // subtract one for the title view
        }
        return;
      }
    }
    throw new IllegalArgumentException("Invalid position: "+position);
  }

  @Override
  public int getItemCount() {
    int itemCount = 0;
    // When the base adapter's isDataValid is false, the list reports no rows at all.
    if (isDataValid()) {
      for (SectionDataAdapter adapter: mSections) {
        // If null continue
        if(adapter == null) {
          continue;
        }
        // If hidden don't show title nor items
        else if (adapter.isHidden()) {
          continue;
        }

        // A section adds its items plus one title only when its cursor is non-null, open and has
        // at least one row.
        if (isCursorValid(adapter.getCursor()) && adapter.getCursor().getCount() > 0) {
          itemCount += adapter.getSize() + 1;
        }
      }
    }

    return itemCount;
  }

  public void resetCursor() {
    // Hidden sections are not filtered here, so their open cursors are merged too. With no open
    // cursors, the MergeCursor wraps an empty array.
    List<Cursor> cl = new ArrayList<>();
    for (SectionDataAdapter adapter: mSections) {
      // If null continue
      if(adapter == null) {
        continue;
      }
      if (isCursorValid(adapter.getCursor())) {
        cl.add(adapter.getCursor());
      }
    }
    swapCursor(new MergeCursor(cl.toArray(new Cursor[cl.size()])));
  }

  public void mSelectAll() { }


  public boolean isDeleteMode() {
    return mDeleteMode;
  }

  public void setDeleteMode(boolean mode) {
    mDeleteMode = mode;
    for(SectionDataAdapter adapter : mSections) {
      adapter.setDeleteMode(mode);
    }
  }

  public void clearToBeDeleted() {
    for(SectionDataAdapter adapter : mSections) {
      adapter.clearToBeDeleted();
    }
  }

  private boolean isCursorValid(Cursor cursor) {
    return cursor != null && !cursor.isClosed();
  }

  /**
   * Each section deletes its own selection and receives the ids from setSelectedTagIds as extra
   * ids. DeleteTagGroupTask runs only when no sections are registered.
   */
  public void deleteSelectedItems(final SdkContext sdkContext) {
    // delete tags
    for(SectionDataAdapter adapter : mSections) {
      adapter.deleteSelectedItems(sdkContext, mSelectedTagGroupIds);
    }

    // delete tag groups
    if(mSections.isEmpty()) {
      new DeleteTagGroupTask(mSelectedTagGroupIds).execute();
    }
  }

}
