/*
 * Holds a Status, its display colour, and a mutable active flag. getStatus returns
 * Status.toString(), so a null status throws when it is called.
 */
package co.eldenor.android.messenger.avatar;

import co.eldenor.client.api.ApiUser.Status;

public class AvatarStatusItem {
    private final Status mStatus;
    private final int mColor;
    private boolean mActive;

    public AvatarStatusItem(Status status, int color, boolean active) {
        mStatus = status;
        mColor = color;
        mActive = active;
    }

    public String getStatus() {
        return mStatus.toString();
    }

    public int getColor() {
        return mColor;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }
}
