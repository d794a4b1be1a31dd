/*
 * Connects PolicyListFragment's list and title fields to views in the inflated layout, failing if
 * either view is missing or of the wrong type. unbind nulls both fields and throws if called a
 * second time.
 */
package co.eldenor.android.messenger.management;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class PolicyListFragment_ViewBinding implements Unbinder {
  private PolicyListFragment target;

  public PolicyListFragment_ViewBinding(PolicyListFragment target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", ListView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'mTitleView'", TextView.class);
  }

  @Override
  public void unbind() {
    PolicyListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mTitleView = null;
  }
}
