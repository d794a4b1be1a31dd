/*
 * Fills a pending-call row holder with its avatar image, name and subject texts, and its accept
 * and decline frames, all found by required id lookups on the row view. Unbind nulls these fields
 * and may run only once; a second call throws IllegalStateException.
 */
package co.eldenor.android.messenger.call.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class IncomingCallsAdapter$IncomingCallViewHolder_ViewBinding implements Unbinder {
  private IncomingCallsAdapter.IncomingCallViewHolder target;

  public IncomingCallsAdapter$IncomingCallViewHolder_ViewBinding(
      IncomingCallsAdapter.IncomingCallViewHolder target, View source) {
    this.target = target;

    target.mAvatarImageView = Utils.findRequiredViewAsType(source, R.id.avatarImage, "field 'mAvatarImageView'", ImageView.class);
    target.mNameText = Utils.findRequiredViewAsType(source, R.id.nameTV, "field 'mNameText'", TextView.class);
    target.mSubjectText = Utils.findRequiredViewAsType(source, R.id.subjectTV, "field 'mSubjectText'", TextView.class);
    // The accept and decline frames are only bound as fields here. Their click listeners are set
    // by the adapter each time a row is bound, so unbind has none to remove.
    target.mAcceptCallFL = Utils.findRequiredViewAsType(source, R.id.accept_call_button, "field 'mAcceptCallFL'", FrameLayout.class);
    target.mDeclineCallFL = Utils.findRequiredViewAsType(source, R.id.end_call_button, "field 'mDeclineCallFL'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    IncomingCallsAdapter.IncomingCallViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatarImageView = null;
    target.mNameText = null;
    target.mSubjectText = null;
    target.mAcceptCallFL = null;
    target.mDeclineCallFL = null;
  }
}
