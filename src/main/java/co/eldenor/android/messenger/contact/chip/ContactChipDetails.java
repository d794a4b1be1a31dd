/*
 * Chip data for a single contact, with contact colors and identity by id.
 */
package co.eldenor.android.messenger.contact.chip;

import co.eldenor.messenger.R;

public class ContactChipDetails extends ChipDetails{
    public ContactChipDetails(long id, String name) {
        // -1 marks no avatar user, so ChipHolder skips avatar binding for these chips.
        super(id, name, -1L);
    }

    public ContactChipDetails(long id, String name, long avatarUserId) {
        super(id, name, avatarUserId);
    }

    @Override
    public final boolean equals(Object o) {
        // Only another contact chip can be equal, so a group with the same id stays distinct.
        if (!(o instanceof ContactChipDetails)) return false;

        ContactChipDetails contactToAdd = (ContactChipDetails) o;
        return getId() == contactToAdd.getId();
    }

    @Override
    public int hashCode() {
        return ((Long)getId()).hashCode();
    }

    @Override
    public int getAvatarBackgroundColorId() {
        return R.color.at_chip_contact_avatar_bg;
    }

    @Override
    public int getChipBackgroundColorId() {
        return R.color.at_chip_contact_bg;
    }
}
