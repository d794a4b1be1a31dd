/*
 * Connects the fragment's annotated view fields to views found by id in the inflated root, then
 * releases them. The constructor sets every field, and findRequiredViewAsType throws if a view is
 * missing or has a different type. unbind nulls the same fields so the fragment stops holding the
 * views.
 */
package co.eldenor.android.messenger.gallery;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class GalleryItemProfileFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks this binding as released.
   */
  private GalleryItemProfileFragment target;

  public GalleryItemProfileFragment_ViewBinding(GalleryItemProfileFragment target, View source) {
    this.target = target;

    // Each id and type here matches the @BindView annotation on the same field in
    // GalleryItemProfileFragment.
    target.mDocumentThumb = Utils.findRequiredViewAsType(source, R.id.doc_thumb, "field 'mDocumentThumb'", ImageView.class);
    target.mDocumentTitleLabel = Utils.findRequiredViewAsType(source, R.id.doc_title_label, "field 'mDocumentTitleLabel'", TextView.class);
    target.mSenderField = Utils.findRequiredViewAsType(source, R.id.sender_field, "field 'mSenderField'", TextView.class);
    target.mSentAtField = Utils.findRequiredViewAsType(source, R.id.sent_at_field, "field 'mSentAtField'", TextView.class);
    target.mDocumentSizeField = Utils.findRequiredViewAsType(source, R.id.doc_size_field, "field 'mDocumentSizeField'", TextView.class);
    target.mDocumentTypeField = Utils.findRequiredViewAsType(source, R.id.doc_type_field, "field 'mDocumentTypeField'", TextView.class);
    target.mSendDocumentRow = Utils.findRequiredViewAsType(source, R.id.send_doc_row, "field 'mSendDocumentRow'", LinearLayout.class);
    target.mSendButton = Utils.findRequiredViewAsType(source, R.id.send_doc_button, "field 'mSendButton'", ImageButton.class);
    target.mFullScreenButton = Utils.findRequiredViewAsType(source, R.id.full_screen_button, "field 'mFullScreenButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    GalleryItemProfileFragment target = this.target;
    // A second call to unbind fails here instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDocumentThumb = null;
    target.mDocumentTitleLabel = null;
    target.mSenderField = null;
    target.mSentAtField = null;
    target.mDocumentSizeField = null;
    target.mDocumentTypeField = null;
    target.mSendDocumentRow = null;
    target.mSendButton = null;
    target.mFullScreenButton = null;
  }
}
