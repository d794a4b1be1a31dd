package co.eldenor.android.messenger.gallery;

import java.util.Date;

/**
 * Galleries are used to display items with associated attributes to assist in sorting,
 * filtering, or any other viewing enhancements. These objects are not suitable as a
 * replacement for a database backed object.
 */
public class GalleryItem implements Comparable<GalleryItem> {

    private final long mId;
    private final Date mCreatedAt;
    private final String mContentType;


    public GalleryItem(long id, Date createdAt, String contentType) {
        // store the necessary reference to item to display and properties associated with it
        mId = id;
        mCreatedAt = createdAt;
        mContentType = contentType;
    }

    public long getId() {
        return mId;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * Equal ids compare as equal. Otherwise the newer createdAt sorts first, and if either date is
     * null the higher id sorts first. Different ids with equal dates also compare as 0.
     */
    @Override
    public int compareTo(GalleryItem another) {
        if (mId == another.mId) {
            return 0;
        }
        else if (mCreatedAt != null && another.mCreatedAt != null) {
            return -mCreatedAt.compareTo(another.mCreatedAt);
        }
        return mId < another.mId ? 1 : -1;
    }
}
