/*
 * Connects SelfProfileFragment's fifteen annotated view fields to views in its inflated layout and
 * clears them again. The constructor looks up each id in the source view and casts it to the
 * field's type. unbind sets every field back to null, which the fragment's null checks on its
 * views rely on. A binding instance can be unbound only once.
 */
package co.eldenor.android.messenger.profile;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class SelfProfileFragment_ViewBinding implements Unbinder {
  private SelfProfileFragment target;

  public SelfProfileFragment_ViewBinding(SelfProfileFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // field name goes into the message.
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", RelativeLayout.class);
    target.mAvatarStatus = Utils.findRequiredViewAsType(source, R.id.avatar_status, "field 'mAvatarStatus'", RelativeLayout.class);
    target.mAvatarStatusEdit = Utils.findRequiredViewAsType(source, R.id.avatar_edit, "field 'mAvatarStatusEdit'", ImageView.class);
    target.mTitleDisplayName = Utils.findRequiredViewAsType(source, R.id.title_display_name, "field 'mTitleDisplayName'", TextView.class);
    target.mTitleStatus = Utils.findRequiredViewAsType(source, R.id.title_status, "field 'mTitleStatus'", LinearLayout.class);
    target.mTitleStatusIndicator = Utils.findRequiredViewAsType(source, R.id.title_status_indicator, "field 'mTitleStatusIndicator'", TextView.class);
    target.mTitleStatusName = Utils.findRequiredViewAsType(source, R.id.title_status_name, "field 'mTitleStatusName'", TextView.class);
    target.mUserNameField = Utils.findRequiredViewAsType(source, R.id.field_username, "field 'mUserNameField'", TextView.class);
    target.mEmailField = Utils.findRequiredViewAsType(source, R.id.field_email, "field 'mEmailField'", TextView.class);
    target.mFirstNameField = Utils.findRequiredViewAsType(source, R.id.field_first_name, "field 'mFirstNameField'", EditText.class);
    target.mLastNameField = Utils.findRequiredViewAsType(source, R.id.field_last_name, "field 'mLastNameField'", EditText.class);
    target.mPhoneField = Utils.findRequiredViewAsType(source, R.id.field_phone, "field 'mPhoneField'", EditText.class);
    target.mDevicesButton = Utils.findRequiredViewAsType(source, R.id.show_devices_button, "field 'mDevicesButton'", ImageButton.class);
    target.mSaveChangesButton = Utils.findRequiredViewAsType(source, R.id.save_changes, "field 'mSaveChangesButton'", Button.class);
    target.mChangePasswordButton = Utils.findRequiredViewAsType(source, R.id.show_change_password_button, "field 'mChangePasswordButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    SelfProfileFragment target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first lets the check above detect a repeated call.
    this.target = null;

    target.mAvatar = null;
    target.mAvatarStatus = null;
    target.mAvatarStatusEdit = null;
    target.mTitleDisplayName = null;
    target.mTitleStatus = null;
    target.mTitleStatusIndicator = null;
    target.mTitleStatusName = null;
    target.mUserNameField = null;
    target.mEmailField = null;
    target.mFirstNameField = null;
    target.mLastNameField = null;
    target.mPhoneField = null;
    target.mDevicesButton = null;
    target.mSaveChangesButton = null;
    target.mChangePasswordButton = null;
  }
}
