/*
 * Finds the search bar, list and new-contact button in ContactListFragment's inflated layout and
 * assigns them to its fields, then sets them back to null on unbind. findRequiredViewAsType fails
 * when an id is absent or holds a view of another type.
 */
package co.eldenor.android.messenger.contact;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.common.component.BasicSearchBar;

import co.eldenor.android.messenger.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

public class ContactListFragment_ViewBinding implements Unbinder {
  private ContactListFragment target;

  public ContactListFragment_ViewBinding(ContactListFragment target, View source) {
    this.target = target;

    target.mSearchBar = Utils.findRequiredViewAsType(source, R.id.search_bar, "field 'mSearchBar'", BasicSearchBar.class);
    target.mListView = Utils.findRequiredViewAsType(source, co.eldenor.messenger.R.id.listview, "field 'mListView'", ListView.class);
    target.mNewContactFab = Utils.findRequiredViewAsType(source, co.eldenor.messenger.R.id.fab_new_contact, "field 'mNewContactFab'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    ContactListFragment target = this.target;
    // Clearing target makes unbind single-use, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchBar = null;
    target.mListView = null;
    target.mNewContactFab = null;
  }
}
