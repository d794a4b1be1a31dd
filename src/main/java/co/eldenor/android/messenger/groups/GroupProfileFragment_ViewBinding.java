/*
 * Binds and clears the GroupProfileFragment view fields: the constructor looks up each required
 * view by id in the given root view and casts it to the field's type, and unbind sets every field
 * back to null so the fragment holds no views once its layout is gone. A missing or wrongly typed
 * view makes the lookup fail, naming the field in the message.
 */
package co.eldenor.android.messenger.groups;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class GroupProfileFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which uses the null to detect a second call.
   */
  private GroupProfileFragment target;

  @UiThread
  public GroupProfileFragment_ViewBinding(GroupProfileFragment target, View source) {
    this.target = target;

    // Each id must exist in the view tree passed as source, normally the inflated
    // fragment_group_profile layout.
    target.mNameLabel = Utils.findRequiredViewAsType(source, R.id.name_label, "field 'mNameLabel'", TextView.class);
    target.mNameField = Utils.findRequiredViewAsType(source, R.id.group_name_field, "field 'mNameField'", EditText.class);
    target.mCreatorField = Utils.findRequiredViewAsType(source, R.id.group_created_by_field, "field 'mCreatorField'", TextView.class);
    target.mCreatedAtField = Utils.findRequiredViewAsType(source, R.id.group_created_at_field, "field 'mCreatedAtField'", TextView.class);
    target.mMembersField = Utils.findRequiredViewAsType(source, R.id.group_member_list_button, "field 'mMembersField'", ImageButton.class);
    target.mConversationsField = Utils.findRequiredViewAsType(source, R.id.group_conversation_list_button, "field 'mConversationsField'", ImageButton.class);
    target.mNewConversationButton = Utils.findRequiredViewAsType(source, R.id.group_new_conversation_button, "field 'mNewConversationButton'", ImageButton.class);
    target.mLeaveGroupButton = Utils.findRequiredViewAsType(source, R.id.group_leave_button, "field 'mLeaveGroupButton'", ImageButton.class);
    target.mSaveChangesButton = Utils.findRequiredViewAsType(source, R.id.group_save_changes_button, "field 'mSaveChangesButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupProfileFragment target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so the binding no longer points at
    // the fragment.
    this.target = null;

    target.mNameLabel = null;
    target.mNameField = null;
    target.mCreatorField = null;
    target.mCreatedAtField = null;
    target.mMembersField = null;
    target.mConversationsField = null;
    target.mNewConversationButton = null;
    target.mLeaveGroupButton = null;
    target.mSaveChangesButton = null;
  }
}
