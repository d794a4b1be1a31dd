/*
 * Connects a ReactorAdapter row holder to its two text views. The constructor finds the
 * display-name and icon views inside the given row view and stores them on the holder; unbind
 * clears them again.
 */
package co.eldenor.android.messenger.reactions;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class ReactorAdapter$ReactorViewHolder_ViewBinding implements Unbinder {
  private ReactorAdapter.ReactorViewHolder target;

  public ReactorAdapter$ReactorViewHolder_ViewBinding(ReactorAdapter.ReactorViewHolder target,
      View source) {
    this.target = target;

    target.displayName = Utils.findRequiredViewAsType(source, R.id.display_name, "field 'displayName'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.reaction_icon, "field 'icon'", TextView.class);
  }

  @Override
  public void unbind() {
    ReactorAdapter.ReactorViewHolder target = this.target;
    // A second unbind fails here because the first one set target to null. After this check the
    // holder's view fields are nulled, so it no longer points at the row.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.displayName = null;
    target.icon = null;
  }
}
