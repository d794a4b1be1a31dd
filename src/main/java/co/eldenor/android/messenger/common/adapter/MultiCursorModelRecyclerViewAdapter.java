/*
 * Shows several sections, each backed by its own cursor, in one RecyclerView as a flat list where
 * each visible, non-empty section contributes a title row followed by its item rows. Each section
 * gets a pair of view types from its index when added, and the view type, view holder creation and
 * binding methods walk the sections in order to map a flat position back to a section and an
 * offset. resetCursor merges the sections' open cursors into one MergeCursor and swaps it into the
 * base adapter, which makes the data valid; before that, getItemCount returns zero. Delete mode,
 * clearing of selections and deletion are passed on to the sections.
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

public class MultiCursorModelRecyclerViewAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    private SdkContext mSdkContext;
    private List<SectionModelDataAdapter> mSections;
    private LayoutInflater mLayoutInflater;
    private boolean mDeleteMode;
    private long[] mSelectedTagGroupIds;

    public MultiCursorModelRecyclerViewAdapter(Context context) {
        // No cursor yet, so the base adapter stays invalid and empty until resetCursor swaps one
        // in.
        super(null);
        mSections = new ArrayList<SectionModelDataAdapter>();
        // Taken once here; title and item setup later use this user context.
        mSdkContext = MainApplication.getActiveUserContext();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<SectionModelDataAdapter> getSections() {
        return mSections;
    }

    /**
     * Stored for deleteSelectedItems, which hands the ids to the sections or to a delete task.
     */
    public void setSelectedTagIds(long[] tagIds) {
        mSelectedTagGroupIds = tagIds;
    }

    public void addSection(SectionModelDataAdapter section) {
        mSections.add(section);

        int viewIdx = mSections.indexOf(section);
        // Index i gets title type 2i+1 and item type 2i+2, so index 0 uses 1 and 2 and index 1
        // uses 3 and 4; types stay distinct and never equal the -1 returned for unknown positions.
        int titleViewType = (2 * viewIdx) + 1;
        int itemViewType = (2 * viewIdx) + 2;

        section.setTitleViewType(titleViewType);
        section.setItemViewType(itemViewType);
    }

    @Override
    public int getItemViewType(int position) {

        int viewStartIndex = 0;

        for (SectionModelDataAdapter section : mSections) {

            if (section == null || section.isHidden())
                continue;

            int sectionSize = section.getSize();
            // Empty and hidden sections take up no rows in this walk.
            if (sectionSize <= 0)
                continue;

            if (viewStartIndex == position) {
                // return section title view type
                return section.getTitleViewType();
            }

            // check section item view type
            int sectionEndIndex = viewStartIndex + sectionSize + 1;

            if (position < sectionEndIndex) {
                // return section item view type for this position
                return section.getItemViewType();
            }

            // check next section
            viewStartIndex = sectionEndIndex;
        }

        // Positions past the last section give -1.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        for (SectionModelDataAdapter section : mSections) {

            // Hidden sections are skipped, so a view type belonging to a hidden section makes this
            // throw.
            if (section == null || section.isHidden())
                continue;

            if (section.getItemViewType() == viewType) {
                // return item view holder
                return section.createItemViewHolder(mLayoutInflater, parent);
            } else if (section.getTitleViewType() == viewType) {
                // return title view holder
                return section.createTitleViewHolder(mLayoutInflater, parent);
            }
        }

        throw new IllegalArgumentException("Invalid view type: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {

        // The cursor argument is not read; each section binds from its own data, using the same
        // position walk as getItemViewType.
        int viewStartIndex = 0;

        for (SectionModelDataAdapter section : mSections) {

            if (section == null || section.isHidden())
                continue;

            int sectionSize = section.getSize();
            if (sectionSize <= 0)
                continue;

            if (viewStartIndex == position) {
                // bind section title view holder
                if (holder instanceof TitleViewHolder) {
                    section.setupTitleView(mSdkContext, (TitleViewHolder)holder);
                }
                return;
            }

            // check section item view type
            int sectionEndIndex = viewStartIndex + sectionSize + 1;

            if (position < sectionEndIndex) {
                // bind section item view holder
                if (holder instanceof ItemViewHolder) {
                    // Offset within the section: in the example above, position 5 with the section
                    // starting at 4 gives item 0.
                    int itemPos = position - viewStartIndex - 1;
                    section.setupItemView(mSdkContext, (ItemViewHolder)holder, itemPos);
                }
                return;
            }

            // check next section
            viewStartIndex = sectionEndIndex;
        }

        // The base onBindViewHolder catches and logs this.
        throw new IllegalArgumentException("Invalid position: " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;

        // False until resetCursor has swapped in a merged cursor, and false again if that cursor
        // is invalidated.
        if (isDataValid()) {
            for (SectionModelDataAdapter section : mSections) {
                if (section == null || section.isHidden())
                    continue;

                if (!isCursorValid(section.getCursor()))
                    continue;

                // A section counts only when its open cursor has rows, and then adds getSize()
                // items plus one title row.
                if (section.getCursor().getCount() > 0) {
                    count += section.getSize();
                    count++; // for section title
                }
            }
        }

        return count;
    }

    public void resetCursor() {
        List<Cursor> cursors = new ArrayList<Cursor>();

        for (SectionModelDataAdapter section : mSections) {
            // Unlike the counting and binding loops, this includes the cursors of hidden sections.
            if (section == null)
                continue;

            if (isCursorValid(section.getCursor())) {
                cursors.add(section.getCursor());
            }
        }

        // MergeCursor joins the cursors in section order, and swapCursor then notifies the list to
        // rebuild.
        MergeCursor mergeCursor = new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
        swapCursor(mergeCursor);
    }

    public boolean isDeleteMode() {
        return mDeleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        mDeleteMode = deleteMode;

        for (SectionModelDataAdapter section : mSections) {
            // Keeps each section's delete mode in step with the adapter's flag.
            section.setDeleteMode(deleteMode);
        }
    }

    public void mSelectAll() {
    }

    public void clearToBeDeleted() {
        for (SectionModelDataAdapter section : mSections) {
            section.clearToBeDeleted();
        }
    }

    private boolean isCursorValid(Cursor cursor) {
        return cursor != null && !cursor.isClosed();
    }

    public void deleteSelectedItems(SdkContext sdkContext) {

        for (SectionModelDataAdapter section : mSections) {
            section.deleteSelectedItems(sdkContext, mSelectedTagGroupIds);
        }

        // With no sections at all, the selected tag group ids go straight to a DeleteTagGroupTask.
        if (mSections.isEmpty()) {
            DeleteTagGroupTask deleteTagGroupTask = new DeleteTagGroupTask(mSelectedTagGroupIds);
            deleteTagGroupTask.execute();
        }
    }
}
