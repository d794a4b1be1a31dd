/*
 * Chip data for a group, which never carries an avatar user id and uses group colors.
 */
package co.eldenor.android.messenger.contact.chip;

import co.eldenor.messenger.R;

public class GroupChipDetails extends ChipDetails {
    public GroupChipDetails(long id, String name) {
        super(id, name, -1L);
    }

    @Override
    public final boolean equals(Object o) {
        // Equality needs the same class and id, so a contact chip with an equal id is a different
        // chip and both can be selected.
        if (!(o instanceof GroupChipDetails)) return false;

        GroupChipDetails contactToAdd = (GroupChipDetails) o;
        return getId() == contactToAdd.getId();
    }

    @Override
    public int hashCode() {
        return ((Long)getId()).hashCode();
    }

    @Override
    public int getAvatarBackgroundColorId() {
        return R.color.at_chip_group_avatar_bg;
    }

    @Override
    public int getChipBackgroundColorId() {
        return R.color.at_chip_group_bg;
    }
}
