/*
 * Fills ChipHolder's two view fields by id from its inflated layout and clears them again on
 * unbind.
 */
package co.eldenor.android.messenger.contact.chip;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class ChipHolder_ViewBinding implements Unbinder {
  private ChipHolder target;

  public ChipHolder_ViewBinding(ChipHolder target) {
    // The holder is its own source view, because its layout is inflated into it.
    this(target, target);
  }

  public ChipHolder_ViewBinding(ChipHolder target, View source) {
    this.target = target;

    target.mEntryLine = Utils.findRequiredViewAsType(source, R.id.rli_contactEntryLine, "field 'mEntryLine'", LinearLayout.class);
    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.sdv_searchView, "field 'mSearchView'", EditText.class);
  }

  @Override
  public void unbind() {
    ChipHolder target = this.target;
    // A second unbind throws, since the target reference is dropped on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEntryLine = null;
    target.mSearchView = null;
  }
}
