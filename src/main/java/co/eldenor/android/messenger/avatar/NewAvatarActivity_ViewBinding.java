/*
 * Binds NewAvatarActivity's crop image view and floating crop button by id and clears them on
 * unbind. The one-argument constructor searches the activity's window decor view. unbind sets both
 * fields and the target to null and throws IllegalStateException if it is called a second time.
 */
package co.eldenor.android.messenger.avatar;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImageView;

public class NewAvatarActivity_ViewBinding implements Unbinder {
  private NewAvatarActivity target;

  public NewAvatarActivity_ViewBinding(NewAvatarActivity target) {
    // The decor view holds the whole window hierarchy, so both ids are found wherever
    // setContentView placed them.
    this(target, target.getWindow().getDecorView());
  }

  public NewAvatarActivity_ViewBinding(NewAvatarActivity target, View source) {
    this.target = target;

    target.mCropAvatarImageView = Utils.findRequiredViewAsType(source, R.id.action_crop_avatar_crop_img, "field 'mCropAvatarImageView'", CropImageView.class);
    target.mCropAvatarFab = Utils.findRequiredViewAsType(source, R.id.action_crop_avatar_fab, "field 'mCropAvatarFab'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    NewAvatarActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCropAvatarImageView = null;
    target.mCropAvatarFab = null;
  }
}
