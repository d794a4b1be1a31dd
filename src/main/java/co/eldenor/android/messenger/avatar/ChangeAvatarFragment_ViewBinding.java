/*
 * Connects ChangeAvatarFragment's view fields to the inflated dialog layout and clears them again.
 * The constructor finds each view by id in the given root and assigns it with the expected type.
 * unbind sets the target reference and every field to null, so a second call throws
 * IllegalStateException.
 */
package co.eldenor.android.messenger.avatar;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class ChangeAvatarFragment_ViewBinding implements Unbinder {
  private ChangeAvatarFragment target;

  public ChangeAvatarFragment_ViewBinding(ChangeAvatarFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing or the view has another class, so the
    // layout must contain all six views with these types.
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.action_change_avatar_avatar_layout, "field 'mAvatar'", RelativeLayout.class);
    target.mAvatarImage = Utils.findRequiredViewAsType(source, R.id.action_change_avatar_avatar_img, "field 'mAvatarImage'", ImageView.class);
    target.mChangeFromCameraButton = Utils.findRequiredViewAsType(source, R.id.action_change_camera_button, "field 'mChangeFromCameraButton'", Button.class);
    target.mChangeFromPickerButton = Utils.findRequiredViewAsType(source, R.id.action_change_picker_button, "field 'mChangeFromPickerButton'", Button.class);
    target.mResetButton = Utils.findRequiredViewAsType(source, R.id.action_change_reset_button, "field 'mResetButton'", Button.class);
    target.mSaveButton = Utils.findRequiredViewAsType(source, R.id.action_change_save_button, "field 'mSaveButton'", Button.class);
  }

  @Override
  public void unbind() {
    ChangeAvatarFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatar = null;
    target.mAvatarImage = null;
    target.mChangeFromCameraButton = null;
    target.mChangeFromPickerButton = null;
    target.mResetButton = null;
    target.mSaveButton = null;
  }
}
