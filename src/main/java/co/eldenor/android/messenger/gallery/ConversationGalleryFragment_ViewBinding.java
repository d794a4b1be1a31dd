/*
 * Fills the fragment's grid field from the inflated view and fails if the required gallery_grid
 * view is missing; unbind clears the field again.
 */
package co.eldenor.android.messenger.gallery;

import android.view.View;
import android.widget.GridView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class ConversationGalleryFragment_ViewBinding implements Unbinder {
  private ConversationGalleryFragment target;

  public ConversationGalleryFragment_ViewBinding(ConversationGalleryFragment target, View source) {
    this.target = target;

    target.mGalleryGrid = Utils.findRequiredViewAsType(source, R.id.gallery_grid, "field 'mGalleryGrid'", GridView.class);
  }

  @Override
  public void unbind() {
    ConversationGalleryFragment target = this.target;
    // The first unbind drops the target reference, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGalleryGrid = null;
  }
}
