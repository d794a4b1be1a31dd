package co.eldenor.android.messenger.gallery;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.image.worker.ThumbImageWorker;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.messenger.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * An adapter for displaying conversations with attachments as a full media library,
 * using one row of thumbnails for each conversation. The thumbnails are loaded lazily.
 * The number of thumbnails that fit within a row is measured so the adapter knows when
 * to additionally display a <code>more</code> button in the last position of the row.
 * When the view is resized to a new dimension, the calling code must call
 * <code>resetViews</code> so the adapter knows that it must recalculate the number of
 * thumbnails that can fit within a row.
 */
public class FullGalleryAdapter extends CursorAdapter {

    private static final String TAG = FullGalleryAdapter.class.getName();

    private final ThumbImageWorker mThumbWorker;
    private final boolean mSelectionModeEnabled;
    /**
     * -1 means the row capacity is unknown. The next bindView measures a row before binding
     * anything.
     */
    private int mCurrentMaxThumbs;
    private LayoutInflater mInflater;
    private LinkedHashMap<Long, List<GalleryItem>> mItemMap;
    private GalleryItemListener mListener;

    public FullGalleryAdapter(Context context, LinkedHashMap<Long, List<GalleryItem>> itemMap,
                              GalleryItemListener listener, boolean selectionModeEnabled) {
        // Starts with no cursor and with auto-requery off. The fragment supplies the cursor later
        // through changeCursor.
        super(context, null, false);
        mCurrentMaxThumbs = -1;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbWorker = new ThumbImageWorker(context, true);
        // The map is kept by reference, not copied. bindGallerySection sorts its lists in place.
        mItemMap = itemMap;
        mListener = listener;
        mSelectionModeEnabled = selectionModeEnabled;
    }

    /**
     * Indicate that view configuration state has changed and that the next call to
     * <code>bindView</code> should recalculate the number of thumbnails per view row and
     * replace any existing thumbnails in the view children as necessary.
     */
    public void resetViews() {
        mCurrentMaxThumbs = -1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.view_item_gallery_section, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            FullGalleryRow fullGalleryRow = view.findViewById(R.id.full_gallery_row);
            // Measured once per reset rather than once per row, because every row is measured
            // against the same display width and row height.
            if (mCurrentMaxThumbs == -1) {
                measureGalleryRow(context, fullGalleryRow);
            }
            // A recycled row may still hold children built for an older capacity. bindThumbs
            // indexes children 0 to mCurrentMaxThumbs - 1, so the set must be rebuilt to exactly
            // that count.
            if (fullGalleryRow.getChildCount() != mCurrentMaxThumbs) {
                replaceGalleryRowChildren(fullGalleryRow);
            }
            bindGallerySection(view, cursor);
        }
        catch (Exception e) {
            // Any failure, including a missing child view, is logged and the row is left as it
            // was. One bad section does not break the whole list.
            Log.e(TAG, "Failed to bind view for gallery section", e);
        }
    }

    /**
     * Builds mCurrentMaxThumbs - 1 thumbnail children followed by one more-button child in the
     * last slot. A capacity of 1 gives only the more child, and 0 leaves the row empty. bindThumbs
     * casts both layouts to FrameLayout and expects each to contain gallery_thumb.
     */
    private void replaceGalleryRowChildren(FullGalleryRow row) {
        row.removeAllViews();
        for (int i = 0; i < mCurrentMaxThumbs; i++) {
            if (i < mCurrentMaxThumbs - 1) {
                mInflater.inflate(R.layout.view_item_full_gallery_thumb, row);
            }
            else {
                mInflater.inflate(R.layout.view_item_full_gallery_more, row);
            }
        }
    }

    /**
     * Measures against the full display width, not the list's own width. It uses EXACTLY specs
     * because FullGalleryRow rejects UNSPECIFIED. The row's padding is still taken off inside
     * onMeasure.
     */
    private void measureGalleryRow(Context context, FullGalleryRow row) {
        // measure with the display width and gallery row target height hints
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                context.getResources().getDisplayMetrics().widthPixels,
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                (int) context.getResources().getDimension(R.dimen.gallery_row_height),
                View.MeasureSpec.EXACTLY);
        // measure the row to find how many thumbnails fit into it
        row.measure(widthSpec, heightSpec);
        mCurrentMaxThumbs = row.getMaxVisibleChildren();
    }

    private void bindGallerySection(View view, Cursor cursor) {
        try {
            // fetch the item map for this conversation id from inside the cursor
            Long conversationId = AccessHelper.getLocalId(cursor);
            List<GalleryItem> conversationItems = mItemMap.get(conversationId);
            // hide the item if there are no items for this conversation
            if (CollectionUtils.isEmpty(conversationItems)) {
                // The row is kept but shrunk to an invisible 1px strip. The visible branch below
                // must restore both visibility and height because row views are recycled.
                view.setVisibility(View.INVISIBLE);
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                return;
            }
            // bind the outer container and its subject
            view.setVisibility(View.VISIBLE);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            String conversationSubject = getSubject(cursor);
            bindSubject(view, conversationSubject);
            // bind the inner row of thumbnails and associated click listeners
            FullGalleryRow fullGalleryRow = view.findViewById(R.id.full_gallery_row);
            // Sorts the shared list in place, newest first by GalleryItem.compareTo, so the first
            // thumbnails are the most recent attachments.
            Collections.sort(conversationItems);
            bindThumbs(fullGalleryRow, conversationItems);
            bindViewMoreOverlay(fullGalleryRow, conversationId, conversationSubject,
                    conversationItems);
        }
        catch (FieldNotFoundException e) {
            Log.e(TAG, "Failed to find required field during gallery section binding", e);
        }
    }

    private void bindSubject(View view, String subject) {
        TextView subjectView = view.findViewById(R.id.gallery_section_subject);
        subjectView.setText(subject);
    }

    private void bindThumbs(FullGalleryRow row, List<GalleryItem> items) {
        // Example: with capacity 5 and 8 items, slots 0-3 are clickable thumbnails and slot 4
        // shows item 4 with no click listener. With 3 items, slots 3 and 4 are hidden.
        for (int i = 0; i < mCurrentMaxThumbs; i++) {
            FrameLayout childFrame = (FrameLayout) row.getChildAt(i);
            ImageView thumbView = childFrame.findViewById(R.id.gallery_thumb);
            if (i < items.size()) {
                // bind the item if there are enough items but only use the more button
                // for this thumbnail if it is the last thumbnail and there are more items
                // than thumbnails (otherwise this button would duplicate the existing thumb)
                boolean useMoreButton = i == mCurrentMaxThumbs - 1 &&
                        items.size() > mCurrentMaxThumbs;
                // The last argument is true for an ordinary thumbnail and false only for the more
                // slot.
                bindThumbView(thumbView, childFrame.findViewById(R.id.gallery_overlay),
                        items.get(i), !useMoreButton);
            }
            else {
                // hide the item if there are not enough existing items to show it
                // must also release the cached identifier as it will get set again
                // when this view is re-used for another gallery section
                thumbView.setTag(R.id.item_unbound_id, -1);
                thumbView.setVisibility(View.GONE);
                // must also hide the selector
                ImageView selectorView = childFrame.findViewById(R.id.gallery_selector);
                selectorView.setVisibility(View.INVISIBLE);
                selectorView.setOnClickListener(null);
            }
        }
    }

    private void bindThumbView(ImageView thumbView, View overlayView, GalleryItem item,
                               boolean viewItemMore) {
        // In the more slot the overlay is hidden before loading. Ordinary slots leave its
        // visibility as it is and hand it to the worker.
        if (!viewItemMore) {
            overlayView.setVisibility(View.INVISIBLE);
        }
        thumbView.setVisibility(View.VISIBLE);
        // The more slot's thumbnail gets no click. Its action is the listener bound in
        // bindViewMoreOverlay.
        thumbView.setOnClickListener(viewItemMore ? getThumbOnClickListener(item) : null);
        // Set before loading so the view carries the id of the item now bound to it, replacing the
        // -1 set for empty slots.
        thumbView.setTag(R.id.item_unbound_id, item.getId());
        mThumbWorker.load(item.getId(), thumbView, null, overlayView, null);
        // show the selector view in selection mode for all items except if the item
        // is the more button but always hide it otherwise
        if (mSelectionModeEnabled) {
            // The selector is looked up inside the overlay view, so the overlay layout must
            // contain it. Outside selection mode the selector is not touched here.
            ImageView selectorView = overlayView.findViewById(R.id.gallery_selector);
            if (viewItemMore) {
                selectorView.setVisibility(View.VISIBLE);
                selectorView.setOnClickListener(getSelectorOnClickListener(item));
                bindSelectorView(selectorView, item);
            }
            else {
                // hide the selector in case this view was recycled from a selectable item
                selectorView.setVisibility(View.INVISIBLE);
                selectorView.setOnClickListener(null);
            }
        }
    }

    private void bindSelectorView(ImageView selectorView, GalleryItem item) {
        // Selection state lives in the listener, not the adapter, so each rebind reflects the
        // listener's current answer.
        int resId = mListener.isItemSelected(item.getId())
                ? R.drawable.gallery_item_selected : R.drawable.gallery_item_unselected;
        selectorView.setImageDrawable(CompatUtils.getDrawable(
                selectorView.getResources(), resId));
    }

    private void bindViewMoreOverlay(FullGalleryRow fullGalleryRow, Long conversationId,
                                     String conversationSubject, List<GalleryItem> items) {
        // Looked up across the whole row; the first child carrying this id is used.
        TextView overlaySubject = fullGalleryRow.findViewById(R.id.gallery_more_overlay);
        if (items.size() > mCurrentMaxThumbs) {
            // show the more subject if there are more items than thumbs to show
            overlaySubject.setVisibility(View.VISIBLE);
            // Example: 12 items with 5 thumbnails gives "7 more".
            String moreSubject = String.format(Locale.getDefault(), "%d more",
                    items.size() - mCurrentMaxThumbs);
            overlaySubject.setText(moreSubject);
            overlaySubject.setOnClickListener(
                    getMoreOnClickListener(conversationId, conversationSubject));
        }
        else {
            // hide the more subject if there are not more items than thumbs to show
            overlaySubject.setVisibility(View.GONE);
            overlaySubject.setOnClickListener(null);
        }
    }

    /**
     * Falls back to member names only when the subject is null. An empty subject is kept as is.
     */
    private String getSubject(Cursor cursor) throws FieldNotFoundException {
        // use the conversation subject if it exists, otherwise use the conversation member names
        String conversationSubject = AccessHelper.getConversationSubject(cursor);
        if (conversationSubject == null) {
            conversationSubject = AccessHelper.getConversationMemberNames(cursor);
        }
        return conversationSubject;
    }

    private View.OnClickListener getMoreOnClickListener(final Long conversationId,
                                                        final String conversationSubject) {
        // Ids are captured at bind time. Recycled views get a fresh listener on every bind, so a
        // click always reports the section currently bound.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onGalleryMoreClick(conversationId, conversationSubject);
                }
            }
        };
    }

    private View.OnClickListener getThumbOnClickListener(final GalleryItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onGalleryItemClick(item.getId());
                }
            }
        };
    }

    private View.OnClickListener getSelectorOnClickListener(final GalleryItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is decided from the state at click time. The drawable is then redrawn
                // from the listener's updated state rather than assumed.
                if (mListener != null) {
                    // do the selection state updates while the item is in current state
                    if (mListener.isItemSelected(item.getId())) {
                        mListener.onGalleryItemDeselect(item.getId());
                    }
                    else {
                        mListener.onGalleryItemSelect(item.getId());
                    }
                    // update the selector view on item state update
                    bindSelectorView((ImageView) v, item);
                }
            }
        };
    }

}
