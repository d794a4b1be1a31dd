/*
 * Fills the four text views of a call-history row holder by id from the row's view, and each one
 * must exist with the right type. Unbind nulls them again, and a second unbind throws
 * IllegalStateException.
 */
package co.eldenor.android.messenger.call.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class CallHistoryAdapter$CallHistoryViewHolder_ViewBinding implements Unbinder {
  private CallHistoryAdapter.CallHistoryViewHolder target;

  public CallHistoryAdapter$CallHistoryViewHolder_ViewBinding(
      CallHistoryAdapter.CallHistoryViewHolder target, View source) {
    this.target = target;

    // These are plain field assignments with no click wiring, so unbind has no listeners to
    // remove.
    target.startedBy = Utils.findRequiredViewAsType(source, R.id.startedByTV, "field 'startedBy'", TextView.class);
    target.startedAt = Utils.findRequiredViewAsType(source, R.id.startedAtTV, "field 'startedAt'", TextView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.durationTV, "field 'duration'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.statusTV, "field 'status'", TextView.class);
  }

  @Override
  public void unbind() {
    CallHistoryAdapter.CallHistoryViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.startedBy = null;
    target.startedAt = null;
    target.duration = null;
    target.status = null;
  }
}
