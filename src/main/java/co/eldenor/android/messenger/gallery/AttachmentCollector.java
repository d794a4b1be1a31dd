/*
 * Tracks a bounded, insertion-ordered set of attachment ids that can be passed between fragments
 * as a Parcelable. add and remove lock on the set, so the size check and the change happen
 * together, and getCollected copies the ids out in the order they were added. The parcel layout is
 * the limit, then the count, then the id array, and the parcel constructor reads them back in that
 * same order.
 */
package co.eldenor.android.messenger.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashSet;

/**
 * An AttachmentCollector is a class to collect and identify attachments across
 * multiple fragments (e.g. For select and attach)
 *
 */
public class AttachmentCollector implements Parcelable
{
    // Parcelable definitions
    public static final Creator<AttachmentCollector> CREATOR = new Creator<AttachmentCollector>()
    {
        @Override
        public AttachmentCollector createFromParcel(Parcel parcel)
        {
            return new AttachmentCollector(parcel);
        }

        @Override
        public AttachmentCollector[] newArray(int size)
        {
            return new AttachmentCollector[size];
        }
    };

    // Member definitions
    private final LinkedHashSet<Long> mCollected;
    private final int mLimit;

    public AttachmentCollector(final int limit) {
        mLimit = limit;
        // The limit is also the set's initial capacity, so a negative limit throws
        // IllegalArgumentException from the set constructor.
        mCollected = new LinkedHashSet<>(mLimit);
    }

    // Parcelable contract
    private AttachmentCollector(Parcel parcel) {
        mLimit = parcel.readInt();
        mCollected = new LinkedHashSet<>(mLimit);

        int count = parcel.readInt();
        // The buffer is sized from the count written just before the array, so readLongArray fills
        // it exactly.
        long[] buffer = new long[count];

        parcel.readLongArray(buffer);

        for (int i = 0; i < count; i++)
        { mCollected.add(buffer[i]); }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        long[] collected = getCollected();

        parcel.writeInt(mLimit);
        parcel.writeInt(collected.length);
        parcel.writeLongArray(collected);
    }

    public boolean add(final long item) {
        synchronized (mCollected) {
            // Returns false when the set already holds limit ids and also when the id is a
            // duplicate; e.g. with limit 3 and ids {4, 7, 9}, add(5) fails and the set is
            // unchanged.
            return (mCollected.size() < mLimit) && mCollected.add(item);
        }
    }

    public boolean remove(final long item) {
        synchronized (mCollected) {
            return (mCollected.size() > 0) && mCollected.remove(item);
        }
    }

    public boolean contains(final long item) {
        return mCollected.contains(item);
    }

    public int getCount() {
        return mCollected.size();
    }

    public int getLimit() {
        return mLimit;
    }

    public long[] getCollected() {
        // The copy is made under the lock, so later add or remove calls do not change an array
        // that was already returned.
        synchronized (mCollected) {
            long[] result = new long[mCollected.size()];

            int index = 0;
            for (long item : mCollected) {
                result[index] = item;
                index += 1;
            }

            return result;
        }
    }
}
