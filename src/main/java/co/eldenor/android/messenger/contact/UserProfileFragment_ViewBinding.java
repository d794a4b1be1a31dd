/*
 * Binds the profile views of a UserProfileFragment from an inflated view and releases them on
 * unbind. The fragment keeps the returned Unbinder and calls unbind when its view is destroyed.
 */
package co.eldenor.android.messenger.contact;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class UserProfileFragment_ViewBinding implements Unbinder {
  private UserProfileFragment target;

  /**
   * Seven views are looked up and cast to their declared types; a missing id or a mismatched type
   * throws with the field name in the message.
   */
  public UserProfileFragment_ViewBinding(UserProfileFragment target, View source) {
    this.target = target;

    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", RelativeLayout.class);
    target.mTitleDisplayName = Utils.findRequiredViewAsType(source, R.id.title_display_name, "field 'mTitleDisplayName'", TextView.class);
    target.mUserNameField = Utils.findRequiredViewAsType(source, R.id.field_user_name, "field 'mUserNameField'", TextView.class);
    target.mEmailField = Utils.findRequiredViewAsType(source, R.id.field_email, "field 'mEmailField'", TextView.class);
    target.mFirstNameField = Utils.findRequiredViewAsType(source, R.id.field_first_name, "field 'mFirstNameField'", TextView.class);
    target.mLastNameField = Utils.findRequiredViewAsType(source, R.id.field_last_name, "field 'mLastNameField'", TextView.class);
    target.mPhoneField = Utils.findRequiredViewAsType(source, R.id.field_phone_number, "field 'mPhoneField'", TextView.class);
    // The two group containers are fetched as plain View without a cast, so any view type is
    // accepted for these ids.
    target.mFieldGroupEmail = Utils.findRequiredView(source, R.id.field_group_email, "field 'mFieldGroupEmail'");
    target.mFieldGroupPhone = Utils.findRequiredView(source, R.id.field_group_phone, "field 'mFieldGroupPhone'");
  }

  @Override
  public void unbind() {
    UserProfileFragment target = this.target;
    // The first unbind nulls the target, so calling it twice throws; the fragment fields then stay
    // null until the next bind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatar = null;
    target.mTitleDisplayName = null;
    target.mUserNameField = null;
    target.mEmailField = null;
    target.mFirstNameField = null;
    target.mLastNameField = null;
    target.mPhoneField = null;
    target.mFieldGroupEmail = null;
    target.mFieldGroupPhone = null;
  }
}
