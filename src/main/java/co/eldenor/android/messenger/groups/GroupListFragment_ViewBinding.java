/*
 * Wires GroupListFragment's three bound fields to views looked up in the inflated fragment layout,
 * and clears them again on unbind.
 */
package co.eldenor.android.messenger.groups;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.common.component.BasicSearchBar;

import co.eldenor.android.messenger.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

public class GroupListFragment_ViewBinding implements Unbinder {
  private GroupListFragment target;

  /**
   * Each lookup uses ButterKnife's findRequiredViewAsType, which throws if the ID is missing from
   * the layout. The quoted field name only appears in that error message.
   */
  public GroupListFragment_ViewBinding(GroupListFragment target, View source) {
    this.target = target;

    target.mSearchBar = Utils.findRequiredViewAsType(source, R.id.search_bar, "field 'mSearchBar'", BasicSearchBar.class);
    target.mListView = Utils.findRequiredViewAsType(source, co.eldenor.messenger.R.id.list_view, "field 'mListView'", ListView.class);
    target.mNewGroupFab = Utils.findRequiredViewAsType(source, co.eldenor.messenger.R.id.new_group_button, "field 'mNewGroupFab'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    GroupListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchBar = null;
    target.mListView = null;
    target.mNewGroupFab = null;
  }
}
