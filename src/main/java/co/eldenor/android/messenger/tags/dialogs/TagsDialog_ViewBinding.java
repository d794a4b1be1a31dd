/*
 * Connects TagsDialog's five view fields to views in an inflated layout by their ids, and sets
 * them back to null on unbind. Each instance can unbind once.
 */
package co.eldenor.android.messenger.tags.dialogs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class TagsDialog_ViewBinding implements Unbinder {
  private TagsDialog target;

  /**
   * Each lookup requires a view with that id and that type to exist in source. The quoted field
   * name is used in the error when one is missing.
   */
  public TagsDialog_ViewBinding(TagsDialog target, View source) {
    this.target = target;

    target.mTagNameEditText = Utils.findRequiredViewAsType(source, R.id.dialog_tag_autocomplete_edit_text, "field 'mTagNameEditText'", EditText.class);
    target.mTagFiltersRecyclerView = Utils.findRequiredViewAsType(source, R.id.filters_recyclerview, "field 'mTagFiltersRecyclerView'", RecyclerView.class);
    target.mProgressBarSpinnerRL = Utils.findRequiredViewAsType(source, R.id.progress_bar_spinner, "field 'mProgressBarSpinnerRL'", RelativeLayout.class);
    target.mShareNewLabelContainer = Utils.findRequiredViewAsType(source, R.id.share_new_label, "field 'mShareNewLabelContainer'", FrameLayout.class);
    target.mShareNewLabelCheckbox = Utils.findRequiredViewAsType(source, R.id.share_new_label_checkbox, "field 'mShareNewLabelCheckbox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    TagsDialog target = this.target;
    // A second unbind call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields so that any later unbind call is caught by the check
    // above.
    this.target = null;

    target.mTagNameEditText = null;
    target.mTagFiltersRecyclerView = null;
    target.mProgressBarSpinnerRL = null;
    target.mShareNewLabelContainer = null;
    target.mShareNewLabelCheckbox = null;
  }
}
