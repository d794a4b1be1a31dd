/*
 * Assigns each view field of a ConversationViewHolder by looking up its id in the row view, and
 * clears all of them on unbind. Lookups are optional, so an absent id gives null rather than an
 * error. unbind works once; a second call throws because the target reference is already gone.
 */
package co.eldenor.android.messenger.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import co.eldenor.messenger.R;

public class ConversationViewHolder_ViewBinding implements Unbinder {
  private ConversationViewHolder target;

  @UiThread
  public ConversationViewHolder_ViewBinding(ConversationViewHolder target, View source) {
    this.target = target;

    // Returns null when the id is absent and checks the view against the given class; the quoted
    // field name goes into the error raised on a type mismatch.
    target.mDateView = Utils.findOptionalViewAsType(source, R.id.conversation_date_tv, "field 'mDateView'", TextView.class);
    target.mSubjectView = Utils.findOptionalViewAsType(source, R.id.conversation_subject_tv, "field 'mSubjectView'", TextView.class);
    target.mSnippetView = Utils.findOptionalViewAsType(source, R.id.conversation_snippet_tv, "field 'mSnippetView'", TextView.class);
    target.mUnreadView = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'mUnreadView'", TextView.class);
    target.mHourglassView = Utils.findOptionalViewAsType(source, R.id.hourglassView, "field 'mHourglassView'", ImageView.class);
    // The field is a plain View, so no type check is needed and a direct lookup is used.
    target.mTagTextView = source.findViewById(R.id.itemColorTagTextView);
    target.mStarImageView = Utils.findOptionalViewAsType(source, R.id.callout_item_pinned_iv, "field 'mStarImageView'", ImageView.class);
    target.mCalloutCountTV = Utils.findOptionalViewAsType(source, R.id.callout_count_tv, "field 'mCalloutCountTV'", TextView.class);
    target.mAvatarInitialsView = Utils.findOptionalViewAsType(source, R.id.avatar_initials, "field 'mAvatarInitialsView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConversationViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropped before the fields are cleared, so a repeat call hits the guard above.
    this.target = null;

    target.mDateView = null;
    target.mSubjectView = null;
    target.mSnippetView = null;
    target.mUnreadView = null;
    target.mHourglassView = null;
    target.mTagTextView = null;
    target.mStarImageView = null;
    target.mCalloutCountTV = null;
    target.mAvatarInitialsView = null;
  }
}
