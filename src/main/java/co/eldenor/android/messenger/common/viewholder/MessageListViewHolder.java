/*
 * Holds the views of one message row in a RecyclerView, plus the id of the message it shows. The
 * constructor binds every annotated field through ButterKnife, which fills them by way of
 * MessageListViewHolder_ViewBinding. Most of these fields can be null when a row layout lacks
 * their ids, while the reaction count container and the emoji views must exist. Callers read and
 * set the public fields directly to populate the row.
 */
package co.eldenor.android.messenger.common.viewholder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.messenger.R;

public class MessageListViewHolder extends RecyclerView.ViewHolder {

	private static final String TAG = "MessageListViewHolder";

    @BindView(R.id.avatar_bg)
    public ImageView avatarBg;

    @BindView(R.id.avatar_fg)
    public TextView avatarFg;

    @BindView(R.id.avatar_img)
    public ImageView avatarImg;

    @BindView(R.id.avatar_online_status)
    public RelativeLayout avatarStatus;

    @BindView(R.id.avatar_online_status_indicator)
    public ImageView avatarStatusIndicator;

    @BindView(R.id.view_item_message_sender_name_textview)
    public TextView labelName;

    @BindView(R.id.message_container)
    public LinearLayout messageContainer;

    /**
     * Declared as a plain View, so the binding looks it up with no type check; the same holds for
     * the two cover views below.
     */
    @BindView(R.id.message_bubble_triangle)
    public View messageBubbleTriangle;

    @BindView(R.id.message_bubble)
    public LinearLayout messageBubble;

    @BindView(R.id.view_item_message_message_text)
    public TextView labelMessage;

    @BindView(R.id.view_item_message_tags_ll)
    public LinearLayout viewItemMessageTagsLL;

    @BindView(R.id.message_status)
    public LinearLayout messageStatus;

    @BindView(R.id.message_status_textview)
    public TextView labelState;

    @BindView(R.id.view_item_message_destroy_textview)
    public TextView labelExperation;

    @BindView(R.id.view_item_message_pin_imageview)
    public ImageView viewItemMessagePinImageView;

    @BindView(R.id.view_item_message_star_imageview)
    public ImageView viewItemMessageStarImageView;


    @BindView(R.id.message_attachment_container)
    public  LinearLayout messageAttachmentContainer;

    @BindView(R.id.resend_icon_textview)
    public  TextView resendIconTV;

    @BindView(R.id.reaction_choices_view)
    public  LinearLayout reactionChoicesView;

    @BindView(R.id.reactions_container)
    public  FrameLayout reactionsContainer;

    @BindView(R.id.transparent_cover)
    public  View transparentCoverView;

    @BindView(R.id.tinted_cover)
    public  View tintedCoverView;

    /**
     * The binding requires this container and the seven emoji buttons below, so every layout used
     * with this holder must include them.
     */
    @BindView(R.id.reaction_count_container)
    public  LinearLayout reactionCountContainer;

    @BindView(R.id.love_emoji)
    public  TextView loveButton;

    @BindView(R.id.laugh_emoji)
    public  TextView laughButton;

    @BindView(R.id.wow_emoji)
    public  TextView wowButton;

    @BindView(R.id.sad_emoji)
    public  TextView sadButton;

    @BindView(R.id.angry_emoji)
    public  TextView angryButton;

    @BindView(R.id.thumbs_up_emoji)
    public  TextView thumbsUpButton;

    @BindView(R.id.thumbs_down_emoji)
    public  TextView thumbsDownButton;

    /**
     * Boxed so it can be null until setMessageId is called; because it is public, callers can also
     * write it directly.
     */
    public Long messageId;


    public MessageListViewHolder(View itemView) {
        super(itemView);

        // The returned Unbinder is not kept, so the bound views stay referenced for as long as the
        // holder lives.
        ButterKnife.bind(this, itemView);
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }
}
