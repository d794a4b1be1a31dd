/*
 * Connects a ContactProfileFragment to the views of an inflated layout and later disconnects it.
 * The constructor looks up fifteen views in the given source view by id and stores each one in the
 * matching field of the fragment. unbind clears the same fields and the held fragment reference,
 * so it can run only once per binding.
 */
package co.eldenor.android.messenger.contact;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class ContactProfileFragment_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind; a null value marks the binding as already cleared.
   */
  private ContactProfileFragment target;

  /**
   * Each lookup throws an exception naming the field if the id is absent from source or the view
   * is not of the requested class. The layout must therefore contain all fifteen ids, each with a
   * compatible view type.
   */
  public ContactProfileFragment_ViewBinding(ContactProfileFragment target, View source) {
    this.target = target;

    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", RelativeLayout.class);
    target.mTitleDisplayName = Utils.findRequiredViewAsType(source, R.id.title_display_name, "field 'mTitleDisplayName'", TextView.class);
    target.mTitleStatus = Utils.findRequiredViewAsType(source, R.id.title_status, "field 'mTitleStatus'", LinearLayout.class);
    target.mTitleStatusIndicator = Utils.findRequiredViewAsType(source, R.id.title_status_indicator, "field 'mTitleStatusIndicator'", TextView.class);
    target.mTitleStatusName = Utils.findRequiredViewAsType(source, R.id.title_status_name, "field 'mTitleStatusName'", TextView.class);
    target.mDisplayNameField = Utils.findRequiredViewAsType(source, R.id.field_display_name, "field 'mDisplayNameField'", TextView.class);
    target.mUserNameField = Utils.findRequiredViewAsType(source, R.id.field_user_name, "field 'mUserNameField'", TextView.class);
    target.mFirstNameField = Utils.findRequiredViewAsType(source, R.id.field_first_name, "field 'mFirstNameField'", TextView.class);
    target.mLastNameField = Utils.findRequiredViewAsType(source, R.id.field_last_name, "field 'mLastNameField'", TextView.class);
    target.mPhoneLayout = Utils.findRequiredViewAsType(source, R.id.layout_phone_number, "field 'mPhoneLayout'", LinearLayout.class);
    target.mPhoneField = Utils.findRequiredViewAsType(source, R.id.field_phone_number, "field 'mPhoneField'", TextView.class);
    target.mEmailLayout = Utils.findRequiredViewAsType(source, R.id.layout_email, "field 'mEmailLayout'", LinearLayout.class);
    target.mEmailField = Utils.findRequiredViewAsType(source, R.id.field_email, "field 'mEmailField'", TextView.class);
    target.mSaveChangesButton = Utils.findRequiredViewAsType(source, R.id.button_save_changes, "field 'mSaveChangesButton'", Button.class);
    target.mNewConversationButton = Utils.findRequiredViewAsType(source, R.id.button_new_conversation, "field 'mNewConversationButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    // The reference is copied into a local and the field is nulled before the views are cleared,
    // so a second call hits the null check and throws.
    ContactProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each view field makes the fragment drop its references to the old view tree;
    // fragment code that reads these fields afterwards sees null.
    target.mAvatar = null;
    target.mTitleDisplayName = null;
    target.mTitleStatus = null;
    target.mTitleStatusIndicator = null;
    target.mTitleStatusName = null;
    target.mDisplayNameField = null;
    target.mUserNameField = null;
    target.mFirstNameField = null;
    target.mLastNameField = null;
    target.mPhoneLayout = null;
    target.mPhoneField = null;
    target.mEmailLayout = null;
    target.mEmailField = null;
    target.mSaveChangesButton = null;
    target.mNewConversationButton = null;
  }
}
