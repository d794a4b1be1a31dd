/*
 * Fills ContactChip's five view fields by id from the inflated chip layout and clears them all on
 * unbind.
 */
package co.eldenor.android.messenger.contact.chip;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class ContactChip_ViewBinding implements Unbinder {
  private ContactChip target;

  public ContactChip_ViewBinding(ContactChip target) {
    // The chip itself is the source view, since its layout is inflated into it.
    this(target, target);
  }

  public ContactChip_ViewBinding(ContactChip target, View source) {
    this.target = target;

    // Each lookup searches under source and casts to the field type; a required id that is absent
    // makes the lookup fail instead of leaving a null field.
    target.mAvatarView = Utils.findRequiredViewAsType(source, R.id.rl_contactAvatarView, "field 'mAvatarView'", RelativeLayout.class);
    target.mAvatarBackground = Utils.findRequiredViewAsType(source, R.id.iv_avatarBackground, "field 'mAvatarBackground'", ImageView.class);
    target.mContactInitials = Utils.findRequiredViewAsType(source, R.id.tv_contactInitials, "field 'mContactInitials'", TextView.class);
    target.mContactImage = Utils.findRequiredViewAsType(source, R.id.iv_contactImage, "field 'mContactImage'", ImageView.class);
    target.mContactName = Utils.findRequiredViewAsType(source, R.id.tv_contactName, "field 'mContactName'", TextView.class);
  }

  @Override
  public void unbind() {
    ContactChip target = this.target;
    // A second unbind throws, since the target reference is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatarView = null;
    target.mAvatarBackground = null;
    target.mContactInitials = null;
    target.mContactImage = null;
    target.mContactName = null;
  }
}
