/*
 * Connects a ConversationProfileFragment to its inflated layout. The constructor looks up each
 * view by id, casts it, stores it in the fragment's field and hooks two click listeners to
 * fragment methods. unbind later clears every field and listener and may run only once per
 * binding. The two click views are kept here only so unbind can detach their listeners.
 */
package co.eldenor.android.messenger.conversation.profile;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

/**
 * Binds the conversation profile's fields from fragment_conversation_profile and routes the tag
 * and call history buttons to their handlers.
 */
public class ConversationProfileFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind; that null is how a repeat call is detected.
   */
  private ConversationProfileFragment target;

  private View mSeeTagsButtonView;
  private View mCallHistoryButtonView;

  @UiThread
  public ConversationProfileFragment_ViewBinding(final ConversationProfileFragment target, View source) {
    this.target = target;

    // Reused for the two views that take click listeners.
    View view;
    // The description strings appear in the error Butter Knife raises when a required view is
    // missing or of the wrong type, so a layout that drops one of these ids fails here at bind
    // time.
    target.mSubjectField = Utils.findRequiredViewAsType(source, R.id.subject_field, "field 'mSubjectField'", EditText.class);
    target.mRowCreatedBy = Utils.findRequiredViewAsType(source, R.id.row_created_by, "field 'mRowCreatedBy'", LinearLayout.class);
    target.mCreatedByField = Utils.findRequiredViewAsType(source, R.id.field_created_by, "field 'mCreatedByField'", TextView.class);
    target.mCreatedAtField = Utils.findRequiredViewAsType(source, R.id.field_created_at, "field 'mCreatedAtField'", TextView.class);
    target.mLabelSubject = Utils.findRequiredViewAsType(source, R.id.label_subject, "field 'mLabelSubject'", TextView.class);
    target.mParticipantsButton = Utils.findRequiredViewAsType(source, R.id.participants_button, "field 'mParticipantsButton'", ImageButton.class);
    target.mLeaveButton = Utils.findRequiredViewAsType(source, R.id.leave_button, "field 'mLeaveButton'", ImageButton.class);
    target.mMediaButton = Utils.findRequiredViewAsType(source, R.id.media_button, "field 'mMediaButton'", ImageButton.class);
    target.mMarkAsReadButton = Utils.findRequiredViewAsType(source, R.id.mark_as_read, "field 'mMarkAsReadButton'", Button.class);
    target.mRowMedia = Utils.findRequiredViewAsType(source, R.id.row_media, "field 'mRowMedia'", LinearLayout.class);
    target.mMuteSwitch = Utils.findRequiredViewAsType(source, R.id.mute_switch, "field 'mMuteSwitch'", SwitchCompat.class);
    target.mArchiveSwitch = Utils.findRequiredViewAsType(source, R.id.archive_switch, "field 'mArchiveSwitch'", SwitchCompat.class);
    target.mSaveChangesButton = Utils.findRequiredViewAsType(source, R.id.profile_save_button, "field 'mSaveChangesButton'", Button.class);
    target.mGroupsButton = Utils.findRequiredViewAsType(source, R.id.groups_button, "field 'mGroupsButton'", ImageButton.class);
    target.mStarSwitch = Utils.findRequiredViewAsType(source, R.id.star_switch, "field 'mStarSwitch'", SwitchCompat.class);
    // The tag button is both a field and a click target, so the view is looked up once.
    view = Utils.findRequiredView(source, R.id.tag_button, "field 'mSeeTagsButton' and method 'onClick'");
    target.mSeeTagsButton = Utils.castView(view, R.id.tag_button, "field 'mSeeTagsButton'", ImageButton.class);
    mSeeTagsButtonView = view;
    // DebouncingOnClickListener ignores repeated clicks in quick succession and forwards the rest
    // to doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick();
      }
    });
    target.mCallHistoryContainer = Utils.findRequiredViewAsType(source, R.id.call_history_container, "field 'mCallHistoryContainer'", LinearLayout.class);
    // The call history button has no field in the fragment; only its click is bound, to
    // onClickCallHistory.
    view = Utils.findRequiredView(source, R.id.call_history_button, "method 'onClickCallHistory'");
    mCallHistoryButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickCallHistory();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ConversationProfileFragment target = this.target;
    // A second call throws because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so even if a step below fails this binding already counts as released.
    this.target = null;

    // Every field the constructor set is nulled, so the fragment does not keep the released
    // layout's views alive.
    target.mSubjectField = null;
    target.mRowCreatedBy = null;
    target.mCreatedByField = null;
    target.mCreatedAtField = null;
    target.mLabelSubject = null;
    target.mParticipantsButton = null;
    target.mLeaveButton = null;
    target.mMediaButton = null;
    target.mMarkAsReadButton = null;
    target.mRowMedia = null;
    target.mMuteSwitch = null;
    target.mArchiveSwitch = null;
    target.mSaveChangesButton = null;
    target.mGroupsButton = null;
    target.mStarSwitch = null;
    target.mSeeTagsButton = null;
    target.mCallHistoryContainer = null;

    // Listeners are cleared so the views no longer hold a reference to the fragment.
    mSeeTagsButtonView.setOnClickListener(null);
    mSeeTagsButtonView = null;
    mCallHistoryButtonView.setOnClickListener(null);
    mCallHistoryButtonView = null;
  }
}
