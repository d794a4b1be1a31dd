/*
 * Fills and clears the list and add-button fields of a MemberListFragment for ButterKnife. The
 * constructor looks up both views in the inflated layout, and unbind releases them.
 */
package co.eldenor.android.messenger.common.fragment;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

import com.getbase.floatingactionbutton.FloatingActionButton;

public class MemberListFragment_ViewBinding implements Unbinder {
  private MemberListFragment target;

  @UiThread
  public MemberListFragment_ViewBinding(MemberListFragment target, View source) {
    this.target = target;

    // Both views are required: if the layout lacks either id, or holds a view of another type
    // there, the lookup throws.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", ListView.class);
    target.mAddMemberFab = Utils.findRequiredViewAsType(source, R.id.add_button, "field 'mAddMemberFab'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MemberListFragment target = this.target;
    // Makes a second unbind fail instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mAddMemberFab = null;
  }
}
