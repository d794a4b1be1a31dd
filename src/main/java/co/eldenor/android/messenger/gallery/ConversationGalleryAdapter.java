/*
 * Feeds a GridView with square thumbnails for a fixed list of gallery items and loads each
 * thumbnail through a ThumbImageWorker. A tap on a thumbnail goes to the listener's click handler.
 * In selection mode, a selector icon on each cell toggles its item through the listener and then
 * redraws itself from the listener's answer. The adapter keeps no selection state of its own, so
 * the selector's look comes from isItemSelected.
 */
package co.eldenor.android.messenger.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import co.eldenor.android.messenger.image.worker.ThumbImageWorker;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.messenger.R;

import java.util.List;

/**
 * ConversationGalleryAdapter is an implementation of BaseAdapter for GridView used by the
 * ConversationGalleryFragment to support bitmaps in a grid pattern.
 *
 */
public class ConversationGalleryAdapter extends BaseAdapter {

    private final ThumbImageWorker mThumbWorker;
    private final GalleryItemListener mListener;
    private final List<GalleryItem> mItems;

    private LayoutInflater mInflater;
    private boolean mSelectionModeEnabled;

    public ConversationGalleryAdapter(
            Context context, List<GalleryItem> items, GalleryItemListener listener,
            boolean selectionModeEnabled) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbWorker = new ThumbImageWorker(context);
        mItems = items;
        mListener = listener;
        mSelectionModeEnabled = selectionModeEnabled;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the gallery item ids, not the list positions.
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        GalleryItem item = mItems.get(position);

        if (view == null) {
            // A recycled view is reused as it is; its image tag and click listener are overwritten
            // below for the new position.
            view = mInflater.inflate(R.layout.view_item_gallery_thumb_square, parent, false);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.gallery_image);

        // Store the latest attachment id in the view tag to avoid image view recycling issues in
        // the load strategy.
        imageView.setTag(R.id.gallery_item_id, item.getId());

        mThumbWorker.load(item.getId(), imageView, null, null, null);

        imageView.setOnClickListener(getThumbOnClickListener(item));

        // Outside selection mode the selector view is never touched, so it shows whatever the
        // layout gives it.
        if (mSelectionModeEnabled) {
            ImageView selectorImage = (ImageView) view.findViewById(R.id.gallery_selector);
            selectorImage.setOnClickListener(getSelectorOnClickListener(item));

            bindSelectorView(selectorImage, item);
        }

        return view;
    }

    private void bindSelectorView(ImageView selectorView, GalleryItem item) {
        // The drawable is chosen from the listener's current state, not from the last click, so
        // the icon matches the real selection.
        int drawable = (mListener.isItemSelected(item.getId()) ?
                R.drawable.gallery_item_selected : R.drawable.gallery_item_unselected);

        selectorView.setImageDrawable(CompatUtils.getDrawable(selectorView.getResources(), drawable));
        selectorView.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener getThumbOnClickListener(final GalleryItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) { mListener.onGalleryItemClick(item.getId()); }
            }
        };
    }

    private View.OnClickListener getSelectorOnClickListener(final GalleryItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (mListener.isItemSelected(item.getId())) {
                        mListener.onGalleryItemDeselect(item.getId());
                    }
                    else {
                        mListener.onGalleryItemSelect(item.getId());
                    }

                    // The icon is rebound after the toggle by reading the state back from the
                    // listener, so when a selection is refused, e.g. because the collector is
                    // full, the icon stays unselected.
                    bindSelectorView((ImageView) v, item);
                }
            }
        };
    }
}
