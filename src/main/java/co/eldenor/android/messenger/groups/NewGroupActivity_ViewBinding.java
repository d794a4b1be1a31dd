/*
 * Binds and clears the four NewGroupActivity view fields. The one-argument constructor uses the
 * window's decor view as the root, so the content view must already be set; the two-argument one
 * looks up each required view by id and type, and unbind sets the fields back to null, throwing if
 * called twice.
 */
package co.eldenor.android.messenger.groups;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.contact.chip.ChipHolder;
import co.eldenor.messenger.R;

import com.getbase.floatingactionbutton.FloatingActionButton;

public class NewGroupActivity_ViewBinding implements Unbinder {
  private NewGroupActivity target;

  @UiThread
  public NewGroupActivity_ViewBinding(NewGroupActivity target) {
    // The decor view covers the whole window, so views added by setContentView are found under it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewGroupActivity_ViewBinding(NewGroupActivity target, View source) {
    this.target = target;

    target.mChipHolder = Utils.findRequiredViewAsType(source, R.id.chip_holder, "field 'mChipHolder'", ChipHolder.class);
    target.mGroupName = Utils.findRequiredViewAsType(source, R.id.group_name_edittext, "field 'mGroupName'", EditText.class);
    target.mContactList = Utils.findRequiredViewAsType(source, R.id.contact_list_view, "field 'mContactList'", ListView.class);
    target.mCreateButton = Utils.findRequiredViewAsType(source, R.id.fab_create_group, "field 'mCreateButton'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewGroupActivity target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mChipHolder = null;
    target.mGroupName = null;
    target.mContactList = null;
    target.mCreateButton = null;
  }
}
