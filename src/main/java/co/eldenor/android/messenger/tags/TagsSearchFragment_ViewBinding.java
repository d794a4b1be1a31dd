/*
 * Binds TagsSearchFragment's three view fields to views found by id in the inflated layout,
 * failing if any view is missing or of the wrong type; unbind sets the fields back to null.
 */
package co.eldenor.android.messenger.tags;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.common.component.BasicSearchBar;

import co.eldenor.android.messenger.R;

public class TagsSearchFragment_ViewBinding implements Unbinder {
  private TagsSearchFragment target;

  public TagsSearchFragment_ViewBinding(TagsSearchFragment target, View source) {
    this.target = target;

    target.mFilteredResultRecyclerView = Utils.findRequiredViewAsType(source, R.id.filtered_result_recycler_view, "field 'mFilteredResultRecyclerView'", RecyclerView.class);
    target.mSearchBar = Utils.findRequiredViewAsType(source, R.id.search_bar, "field 'mSearchBar'", BasicSearchBar.class);
    target.mProgressBarSpinnerRL = Utils.findRequiredViewAsType(source, R.id.progressbar_spinner, "field 'mProgressBarSpinnerRL'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    TagsSearchFragment target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFilteredResultRecyclerView = null;
    target.mSearchBar = null;
    target.mProgressBarSpinnerRL = null;
  }
}
