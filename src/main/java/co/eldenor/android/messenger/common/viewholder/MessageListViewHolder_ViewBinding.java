/*
 * Assigns, and later clears, the view fields of a MessageListViewHolder by looking up each bound
 * id in the row view. The lookups come in three kinds. Optional typed lookups leave a field null
 * when its id is absent. Plain findViewById is used for fields declared as View. Required lookups
 * cover the reaction count container and the emoji buttons and throw when any of them is missing.
 * unbind reverses the constructor by nulling the same fields and the stored target, so the binding
 * can be released only once.
 */
package co.eldenor.android.messenger.common.viewholder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.eldenor.messenger.R;

public class MessageListViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept only so that unbind can reach the holder; null after unbind.
   */
  private MessageListViewHolder target;

  @UiThread
  public MessageListViewHolder_ViewBinding(MessageListViewHolder target, View source) {
    this.target = target;

    // An optional lookup returns null for an absent id, so callers must null-check these fields.
    // If the id is present but its view has a different type, the cast still fails, with an
    // exception that names the field.
    target.avatarBg = Utils.findOptionalViewAsType(source, R.id.avatar_bg, "field 'avatarBg'", ImageView.class);
    target.avatarFg = Utils.findOptionalViewAsType(source, R.id.avatar_fg, "field 'avatarFg'", TextView.class);
    target.avatarImg = Utils.findOptionalViewAsType(source, R.id.avatar_img, "field 'avatarImg'", ImageView.class);
    target.avatarStatus = Utils.findOptionalViewAsType(source, R.id.avatar_online_status, "field 'avatarStatus'", RelativeLayout.class);
    target.avatarStatusIndicator = Utils.findOptionalViewAsType(source, R.id.avatar_online_status_indicator, "field 'avatarStatusIndicator'", ImageView.class);
    target.labelName = Utils.findOptionalViewAsType(source, R.id.view_item_message_sender_name_textview, "field 'labelName'", TextView.class);
    target.messageContainer = Utils.findOptionalViewAsType(source, R.id.message_container, "field 'messageContainer'", LinearLayout.class);
    // No cast is needed because the field type is View. Any view under this id is accepted, and an
    // absent id leaves the field null.
    target.messageBubbleTriangle = source.findViewById(R.id.message_bubble_triangle);
    target.messageBubble = Utils.findOptionalViewAsType(source, R.id.message_bubble, "field 'messageBubble'", LinearLayout.class);
    target.labelMessage = Utils.findOptionalViewAsType(source, R.id.view_item_message_message_text, "field 'labelMessage'", TextView.class);
    target.viewItemMessageTagsLL = Utils.findOptionalViewAsType(source, R.id.view_item_message_tags_ll, "field 'viewItemMessageTagsLL'", LinearLayout.class);
    target.messageStatus = Utils.findOptionalViewAsType(source, R.id.message_status, "field 'messageStatus'", LinearLayout.class);
    target.labelState = Utils.findOptionalViewAsType(source, R.id.message_status_textview, "field 'labelState'", TextView.class);
    target.labelExperation = Utils.findOptionalViewAsType(source, R.id.view_item_message_destroy_textview, "field 'labelExperation'", TextView.class);
    target.viewItemMessagePinImageView = Utils.findOptionalViewAsType(source, R.id.view_item_message_pin_imageview, "field 'viewItemMessagePinImageView'", ImageView.class);
    target.viewItemMessageStarImageView = Utils.findOptionalViewAsType(source, R.id.view_item_message_star_imageview, "field 'viewItemMessageStarImageView'", ImageView.class);
    target.messageAttachmentContainer = Utils.findOptionalViewAsType(source, R.id.message_attachment_container, "field 'messageAttachmentContainer'", LinearLayout.class);
    target.resendIconTV = Utils.findOptionalViewAsType(source, R.id.resend_icon_textview, "field 'resendIconTV'", TextView.class);
    target.reactionChoicesView = Utils.findOptionalViewAsType(source, R.id.reaction_choices_view, "field 'reactionChoicesView'", LinearLayout.class);
    target.reactionsContainer = Utils.findOptionalViewAsType(source, R.id.reactions_container, "field 'reactionsContainer'", FrameLayout.class);
    // Like the bubble triangle, both cover views are plain View lookups, so a layout without them
    // leaves the fields null.
    target.transparentCoverView = source.findViewById(R.id.transparent_cover);
    target.tintedCoverView = source.findViewById(R.id.tinted_cover);
    // From here on the lookups are required. If a row layout lacks any of these ids, binding
    // throws and names the missing field, so no holder can be built from that layout.
    target.reactionCountContainer = Utils.findRequiredViewAsType(source, R.id.reaction_count_container, "field 'reactionCountContainer'", LinearLayout.class);
    target.loveButton = Utils.findRequiredViewAsType(source, R.id.love_emoji, "field 'loveButton'", TextView.class);
    target.laughButton = Utils.findRequiredViewAsType(source, R.id.laugh_emoji, "field 'laughButton'", TextView.class);
    target.wowButton = Utils.findRequiredViewAsType(source, R.id.wow_emoji, "field 'wowButton'", TextView.class);
    target.sadButton = Utils.findRequiredViewAsType(source, R.id.sad_emoji, "field 'sadButton'", TextView.class);
    target.angryButton = Utils.findRequiredViewAsType(source, R.id.angry_emoji, "field 'angryButton'", TextView.class);
    target.thumbsUpButton = Utils.findRequiredViewAsType(source, R.id.thumbs_up_emoji, "field 'thumbsUpButton'", TextView.class);
    target.thumbsDownButton = Utils.findRequiredViewAsType(source, R.id.thumbs_down_emoji, "field 'thumbsDownButton'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessageListViewHolder target = this.target;
    // Reading and clearing target first makes any second call throw instead of repeating the work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarBg = null;
    target.avatarFg = null;
    target.avatarImg = null;
    target.avatarStatus = null;
    target.avatarStatusIndicator = null;
    target.labelName = null;
    target.messageContainer = null;
    target.messageBubbleTriangle = null;
    target.messageBubble = null;
    target.labelMessage = null;
    target.viewItemMessageTagsLL = null;
    target.messageStatus = null;
    target.labelState = null;
    target.labelExperation = null;
    target.viewItemMessagePinImageView = null;
    target.viewItemMessageStarImageView = null;
    target.messageAttachmentContainer = null;
    target.resendIconTV = null;
    target.reactionChoicesView = null;
    target.reactionsContainer = null;
    target.transparentCoverView = null;
    target.tintedCoverView = null;
    target.reactionCountContainer = null;
    target.loveButton = null;
    target.laughButton = null;
    target.wowButton = null;
    target.sadButton = null;
    target.angryButton = null;
    target.thumbsUpButton = null;
    target.thumbsDownButton = null;
  }
}
