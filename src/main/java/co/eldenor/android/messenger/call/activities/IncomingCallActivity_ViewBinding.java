/*
 * Binds IncomingCallActivity's views by id, from the window's decor view or from a given root, and
 * routes clicks on the end and accept frames to its reject and accept handlers. The view ids for
 * those two frames are also kept here so unbind can detach their listeners. Unbind nulls the
 * target's view fields and listeners and may run only once.
 */
package co.eldenor.android.messenger.call.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class IncomingCallActivity_ViewBinding implements Unbinder {
  private IncomingCallActivity target;

  private View mEndCallView;

  private View mAcceptCallView;

  public IncomingCallActivity_ViewBinding(IncomingCallActivity target) {
    // Uses the window's decor view as the search root, so it must run after setContentView or the
    // lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  public IncomingCallActivity_ViewBinding(final IncomingCallActivity target, View source) {
    this.target = target;

    View view;
    // ButterKnife's required lookups throw if the id is absent from the layout or the view has
    // another type, so a layout change shows up as a crash at bind time.
    target.mDisplayNameTextView = Utils.findRequiredViewAsType(source, R.id.nameTV, "field 'mDisplayNameTextView'", TextView.class);
    target.mSubjectTextView = Utils.findRequiredViewAsType(source, R.id.subjectTV, "field 'mSubjectTextView'", TextView.class);
    target.mCallStatusTextView = Utils.findRequiredViewAsType(source, R.id.callStatusTV, "field 'mCallStatusTextView'", TextView.class);
    target.mOtherCallsLabelTV = Utils.findRequiredViewAsType(source, R.id.otherCallsTV, "field 'mOtherCallsLabelTV'", TextView.class);
    // A single lookup serves both the field and the click handler. The view is kept so unbind can
    // remove its listener later.
    view = Utils.findRequiredView(source, R.id.end_call_button, "field 'mEndCallFrame' and method 'onClickRejectCall'");
    target.mEndCallFrame = Utils.castView(view, R.id.end_call_button, "field 'mEndCallFrame'", FrameLayout.class);
    mEndCallView = view;
    // The debouncing listener drops rapid repeat clicks, so a quick double tap does not send the
    // reject twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRejectCall(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.accept_call_button, "field 'mAcceptCallFrame' and method 'onClickAcceptCall'");
    target.mAcceptCallFrame = Utils.castView(view, R.id.accept_call_button, "field 'mAcceptCallFrame'", FrameLayout.class);
    mAcceptCallView = view;
    // The accept frame gets the same debounced wiring, routed to the accept handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAcceptCall(v);
      }
    });
    target.mIncomingCallRecyclerView = Utils.findRequiredViewAsType(source, R.id.incoming_call_recycler_view, "field 'mIncomingCallRecyclerView'", RecyclerView.class);
    target.mAvatarLayout = Utils.findRequiredViewAsType(source, R.id.avatarLayout, "field 'mAvatarLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    IncomingCallActivity target = this.target;
    // A second unbind throws instead of silently clearing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDisplayNameTextView = null;
    target.mSubjectTextView = null;
    target.mCallStatusTextView = null;
    target.mOtherCallsLabelTV = null;
    target.mEndCallFrame = null;
    target.mAcceptCallFrame = null;
    target.mIncomingCallRecyclerView = null;
    target.mAvatarLayout = null;

    // Removing the listeners stops the views from keeping a reference to the activity through the
    // anonymous click classes.
    mEndCallView.setOnClickListener(null);
    mEndCallView = null;
    mAcceptCallView.setOnClickListener(null);
    mAcceptCallView = null;
  }
}
