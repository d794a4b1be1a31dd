/*
 * Holds the fixed data one chip shows: a positive id, a display name and the user id whose avatar
 * is loaded. Subclasses choose the two color resources.
 */
package co.eldenor.android.messenger.contact.chip;

import co.eldenor.android.sdk.util.ArgUtils;

public abstract class ChipDetails {
    private final long mId;
    private final String mName;
    private final long mAvatarUserId;

    public ChipDetails(long id, String name, long avatarUserId) {
        // Ids of zero or below fail this check.
        ArgUtils.check(id > 0, "id must be greater than zero");
        mId = id;
        mName = name;
        mAvatarUserId = avatarUserId;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long getAvatarUserId() {
        return mAvatarUserId;
    }

    public abstract int getAvatarBackgroundColorId();

    public abstract int getChipBackgroundColorId();
}
