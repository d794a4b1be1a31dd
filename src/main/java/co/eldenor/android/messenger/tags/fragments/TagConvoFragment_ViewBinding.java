/*
 * Binds the fragment's search bar, add-label button, RecyclerView and spinner layout from an
 * inflated view into the target's fields, and routes button clicks through a debouncing listener
 * to onClick. unbind nulls those fields and detaches the listener. It may run only once, because a
 * second call finds no target and throws.
 */
package co.eldenor.android.messenger.tags.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.messenger.R;

public class TagConvoFragment_ViewBinding implements Unbinder {
  private TagConvoFragment target;

  /**
   * Kept so unbind can detach the click listener after the target's field has been nulled.
   */
  private View mAddLabelButtonView;

  @UiThread
  public TagConvoFragment_ViewBinding(final TagConvoFragment target, View source) {
    this.target = target;

    View view;
    target.mBasicSearchBar = Utils.findRequiredViewAsType(source, R.id.basicSearchBar, "field 'mBasicSearchBar'", BasicSearchBar.class);
    // Looked up as a plain View so one lookup serves both the field cast and the click listener;
    // the description names both in the error thrown if the id is missing.
    view = Utils.findRequiredView(source, R.id.add_label_button, "field 'mAddLabelButton' and method 'onClick'");
    target.mAddLabelButton = Utils.castView(view, R.id.add_label_button, "field 'mAddLabelButton'", Button.class);
    mAddLabelButtonView = view;
    // The debouncing listener keeps a rapid double tap from running onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick();
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.tags_fragment_RecyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mProgressBarSpinnerRL = Utils.findRequiredViewAsType(source, R.id.progress_bar_spinner_layout, "field 'mProgressBarSpinnerRL'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TagConvoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so any repeat call fails the check above.
    this.target = null;

    target.mBasicSearchBar = null;
    target.mAddLabelButton = null;
    target.mRecyclerView = null;
    target.mProgressBarSpinnerRL = null;

    mAddLabelButtonView.setOnClickListener(null);
    mAddLabelButtonView = null;
  }
}
