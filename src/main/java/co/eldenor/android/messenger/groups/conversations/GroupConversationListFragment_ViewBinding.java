/*
 * Sets and clears the fragment's two bound view fields for ButterKnife. The constructor looks up
 * each required view by id in the inflated layout and casts it; unbind nulls both fields and the
 * stored target, so a second unbind throws IllegalStateException.
 */
package co.eldenor.android.messenger.groups.conversations;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class GroupConversationListFragment_ViewBinding implements Unbinder {
  private GroupConversationListFragment target;

  public GroupConversationListFragment_ViewBinding(GroupConversationListFragment target,
      View source) {
    this.target = target;

    target.mGroupConversationList = Utils.findRequiredViewAsType(source, R.id.group_conversation_list, "field 'mGroupConversationList'", ListView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupConversationListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroupConversationList = null;
    target.mEmptyView = null;
  }
}
