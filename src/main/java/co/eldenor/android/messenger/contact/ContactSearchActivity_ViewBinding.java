/*
 * Binds the search bar, contact list and progress bar of a ContactSearchActivity, and clears them
 * again on unbind.
 */
package co.eldenor.android.messenger.contact;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.common.component.BasicSearchBar;

import co.eldenor.android.messenger.R;

public class ContactSearchActivity_ViewBinding implements Unbinder {
  private ContactSearchActivity target;

  /**
   * Without an explicit source, views are searched from the activity window's decor view, so the
   * content view must already be set.
   */
  public ContactSearchActivity_ViewBinding(ContactSearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ContactSearchActivity_ViewBinding(ContactSearchActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view has a different type.
    target.mSearchBar = Utils.findRequiredViewAsType(source, R.id.search_bar, "field 'mSearchBar'", BasicSearchBar.class);
    target.mContactList = Utils.findRequiredViewAsType(source, co.eldenor.messenger.R.id.contacts, "field 'mContactList'", ListView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, co.eldenor.messenger.R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ContactSearchActivity target = this.target;
    // A second unbind throws, because the first one nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchBar = null;
    target.mContactList = null;
    target.mProgressBar = null;
  }
}
