/*
 * Wires IncomingCallFragment to its layout. It looks up seven required views, assigns them to the
 * fragment's fields, and attaches debouncing click listeners to the end and accept frames, which
 * call onClickEndCall and onClickAcceptCall. unbind undoes all of this in one pass by nulling the
 * fields and detaching both listeners; a second unbind throws.
 */
package co.eldenor.android.messenger.call.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class IncomingCallFragment_ViewBinding implements Unbinder {
  private IncomingCallFragment target;

  /**
   * Holds the end-call frame so that unbind can remove its listener.
   */
  private View view2131296663;

  /**
   * Holds the accept frame for the same reason.
   */
  private View view2131296662;

  @UiThread
  public IncomingCallFragment_ViewBinding(final IncomingCallFragment target, View source) {
    this.target = target;

    View view;
    target.mDisplayNameTextView = Utils.findRequiredViewAsType(source, R.id.displayNameTextView, "field 'mDisplayNameTextView'", TextView.class);
    target.mSubjectTextView = Utils.findRequiredViewAsType(source, R.id.callSubjectTextView, "field 'mSubjectTextView'", TextView.class);
    target.mCallStatusTextView = Utils.findRequiredViewAsType(source, R.id.callStatusTextView, "field 'mCallStatusTextView'", TextView.class);
    target.mOtherCallsLabelTV = Utils.findRequiredViewAsType(source, R.id.otherCallsLabel, "field 'mOtherCallsLabelTV'", TextView.class);
    // Looked up once as a plain View, so the same reference serves the field cast, the stored copy
    // and the click listener.
    view = Utils.findRequiredView(source, R.id.endCallFrame, "field 'mEndCallFrame' and method 'onClickEndCall'");
    target.mEndCallFrame = Utils.castView(view, R.id.endCallFrame, "field 'mEndCallFrame'", FrameLayout.class);
    view2131296663 = view;
    // DebouncingOnClickListener drops rapid repeat taps, so a quick double tap calls the fragment
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickEndCall(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.acceptCallFrame, "field 'mAcceptCallFrame' and method 'onClickAcceptCall'");
    target.mAcceptCallFrame = Utils.castView(view, R.id.acceptCallFrame, "field 'mAcceptCallFrame'", FrameLayout.class);
    view2131296662 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickAcceptCall(clickedView);
      }
    });
    target.mIncomingCallRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_incoming_call_list, "field 'mIncomingCallRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IncomingCallFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDisplayNameTextView = null;
    target.mSubjectTextView = null;
    target.mCallStatusTextView = null;
    target.mOtherCallsLabelTV = null;
    target.mEndCallFrame = null;
    target.mAcceptCallFrame = null;
    target.mIncomingCallRecyclerView = null;

    // Clearing the listeners means the views no longer reach the fragment through them after
    // unbinding.
    view2131296663.setOnClickListener(null);
    view2131296663 = null;
    view2131296662.setOnClickListener(null);
    view2131296662 = null;
  }
}
