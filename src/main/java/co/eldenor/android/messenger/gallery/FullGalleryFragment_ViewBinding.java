/*
 * Sets the fragment's list field from the view with the matching layout id when constructed, and
 * sets it back to null when unbind is called; unbind works once per binding.
 */
package co.eldenor.android.messenger.gallery;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class FullGalleryFragment_ViewBinding implements Unbinder {
  private FullGalleryFragment target;

  public FullGalleryFragment_ViewBinding(FullGalleryFragment target, View source) {
    this.target = target;

    target.mGallerySections = Utils.findRequiredViewAsType(source, R.id.gallery_sections, "field 'mGallerySections'", ListView.class);
  }

  @Override
  public void unbind() {
    FullGalleryFragment target = this.target;
    // A null target means unbind already ran, so a second call throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGallerySections = null;
  }
}
