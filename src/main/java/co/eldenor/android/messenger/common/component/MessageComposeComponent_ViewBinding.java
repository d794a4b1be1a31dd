/*
 * Wires a MessageComposeComponent's view fields to the child views under a source view, and clears
 * them again. The constructor looks up each id, checks its type and assigns the view to the
 * matching field of target. A missing id or a wrong type fails at construction with a message
 * naming the field. unbind nulls the same fields and forgets the target, so it can run only once
 * per binding.
 */
package co.eldenor.android.messenger.common.component;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

/**
 * Binds the composer's child views from custom_message_composer by id; every id is required.
 */
public class MessageComposeComponent_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which also serves as the already-unbound flag.
   */
  private MessageComposeComponent target;

  public MessageComposeComponent_ViewBinding(MessageComposeComponent target) {
    // Uses the component itself as the root to search, for when the composer's children were
    // inflated into it.
    this(target, target);
  }

  /**
   * source is the view whose hierarchy holds the ids, and target receives the views. Fields are
   * assigned in order, so a failure partway leaves the earlier fields already set.
   */
  public MessageComposeComponent_ViewBinding(MessageComposeComponent target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view is not of the given class,
    // and the quoted string names the field in that error.
    target.mCameraButton = Utils.findRequiredViewAsType(source, R.id.camera_btn, "field 'mCameraButton'", ImageButton.class);
    target.mFileButton = Utils.findRequiredViewAsType(source, R.id.file_btn, "field 'mFileButton'", ImageButton.class);
    target.mLibraryButton = Utils.findRequiredViewAsType(source, R.id.library_btn, "field 'mLibraryButton'", ImageButton.class);
    target.mSendButton = Utils.findRequiredViewAsType(source, R.id.send_btn, "field 'mSendButton'", ImageButton.class);
    target.mSendButtonSpinner = Utils.findRequiredViewAsType(source, R.id.send_prog, "field 'mSendButtonSpinner'", ProgressBar.class);
    target.mExpirationButton = Utils.findRequiredViewAsType(source, R.id.expiration_btn, "field 'mExpirationButton'", ImageButton.class);
    target.mAttachmentButton = Utils.findRequiredViewAsType(source, R.id.attachment_btn, "field 'mAttachmentButton'", ImageButton.class);
    target.mAttachmentCounter = Utils.findRequiredViewAsType(source, R.id.attachment_counter, "field 'mAttachmentCounter'", TextView.class);
    target.mControlArea = Utils.findRequiredViewAsType(source, R.id.control_area, "field 'mControlArea'", LinearLayout.class);
    target.mAttachmentButtonArea = Utils.findRequiredViewAsType(source, R.id.attachment, "field 'mAttachmentButtonArea'", FrameLayout.class);
    target.mAttachmentLabelTV = Utils.findRequiredViewAsType(source, R.id.attachment_list_label, "field 'mAttachmentLabelTV'", TextView.class);
    target.mAttachmentsSizeText = Utils.findRequiredViewAsType(source, R.id.attachments_header, "field 'mAttachmentsSizeText'", TextView.class);
    target.mAttachmentsArea = Utils.findRequiredViewAsType(source, R.id.attachments, "field 'mAttachmentsArea'", LinearLayout.class);
    target.mAttachmentsList = Utils.findRequiredViewAsType(source, R.id.attachments_list, "field 'mAttachmentsList'", LinearLayout.class);
    // The id mentions_button_holder fills mControlButtonArea, so here the layout name and the
    // field name differ.
    target.mControlButtonArea = Utils.findRequiredViewAsType(source, R.id.mentions_button_holder, "field 'mControlButtonArea'", LinearLayout.class);
    target.mFrame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'mFrame'", FrameLayout.class);
    target.mNewMessageEditText = Utils.findRequiredViewAsType(source, R.id.message_edit, "field 'mNewMessageEditText'", EditText.class);
    target.mMentionsFrame = Utils.findRequiredViewAsType(source, R.id.mentions_frame, "field 'mMentionsFrame'", FrameLayout.class);
    // Only the RecyclerView itself is bound; no adapter or layout manager is set here.
    target.mMentionsRecyclerView = Utils.findRequiredViewAsType(source, R.id.mentions_recycle_view, "field 'mMentionsRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MessageComposeComponent target = this.target;
    // A second unbind throws rather than running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding no longer holds the component.
    this.target = null;

    // Dropping the view references lets the component outlive its views without keeping them
    // alive.
    target.mCameraButton = null;
    target.mFileButton = null;
    target.mLibraryButton = null;
    target.mSendButton = null;
    target.mSendButtonSpinner = null;
    target.mExpirationButton = null;
    target.mAttachmentButton = null;
    target.mAttachmentCounter = null;
    target.mControlArea = null;
    target.mAttachmentButtonArea = null;
    target.mAttachmentLabelTV = null;
    target.mAttachmentsSizeText = null;
    target.mAttachmentsArea = null;
    target.mAttachmentsList = null;
    target.mControlButtonArea = null;
    target.mFrame = null;
    target.mNewMessageEditText = null;
    target.mMentionsFrame = null;
    target.mMentionsRecyclerView = null;
  }
}
