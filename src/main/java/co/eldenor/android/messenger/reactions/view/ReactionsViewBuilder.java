/*
 * Builds the reaction area under each message in a message list and wires its seven reaction
 * buttons. Callers first fill two maps keyed by message local id through setUserReactions and
 * setReactionsCount: one holds the current user's reaction key and the other the count per
 * reaction key. handleReactionsOnMessages then rebuilds the count pills from those maps and tints
 * the button matching the user's reaction. setClickListener attaches the handlers, and a button
 * tap starts a ReactionTask and then reports a cover click to the ViewClick callback.
 */
package co.eldenor.android.messenger.reactions.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import co.eldenor.android.messenger.common.viewholder.MessageListViewHolder;
import co.eldenor.android.messenger.emoji.EmojiFactory;
import co.eldenor.android.messenger.reactions.ReactionTask;
import co.eldenor.android.messenger.reactions.ReactionsBottomSheetView;
import co.eldenor.android.messenger.tags.ResultFragment;
import co.eldenor.android.sdk.model.api.TagModel;
import co.eldenor.android.sdk.model.view.ConversationMessageView;
import co.eldenor.messenger.R;

import java.util.HashMap;
import java.util.Map;

public class ReactionsViewBuilder {

    /**
     * Maps a message local id to the reaction key the current user gave it, such as "joy". A
     * missing entry means the user has not reacted.
     */
    private Map<Long, String> mUserReactions = new HashMap<>();
    /**
     * Maps a message local id to a map from reaction key to the number of times that reaction was
     * given.
     */
    private Map<Long, Map<String, Integer>> mReactionsCount = new HashMap<>();
    private Context mActivityContext;
    private ViewClick mViewClick;
    /**
     * Used only when it also implements ReactionsBottomSheetView.BottomSheetAction. Otherwise
     * tapping the counts row does nothing.
     */
    private ResultFragment mResultFragment;

    /**
     * Callback to the host screen for cover taps and long presses on a message. It is also called
     * at the end of every reaction tap.
     */
    public interface ViewClick {
        void handleCoverClicked();
        void handleMessageLongClick(ConversationMessageView messageView);
    }

    public ReactionsViewBuilder(Context context, ResultFragment resultFragment, ViewClick viewClick) {
        mActivityContext = context;
        mViewClick = viewClick;
        mResultFragment = resultFragment;
    }

    public void setUserReactions(Map<Long, String> userReactions) {
        // The map is cleared and then refilled, so the builder keeps its own map and no entry from
        // an earlier call survives.
        mUserReactions.clear();
        mUserReactions.putAll(userReactions);
    }

    public void setReactionsCount(Map<Long, Map<String, Integer>> reactionCount) {
        mReactionsCount.clear();
        mReactionsCount.putAll(reactionCount);
    }

    public void handleReactionsOnMessages(MessageListViewHolder holder, final ConversationMessageView message) {
        // get returns null for a message with no counts, which leads to the GONE branch.
        Map<String, Integer> reactionCount = mReactionsCount.get(message.getLocalId());
        LinearLayout layout = holder.reactionCountContainer;
        // Rows are reused, so pills from a previously bound message are removed before any are
        // added.
        layout.removeAllViews();

        // Encrypted or expired messages never show counts, even when counts exist for their id.
        if (!message.getEncrypted() && !message.getExpired() && reactionCount != null) {
            layout.setVisibility(View.VISIBLE);

            String userReaction = mUserReactions.get(message.getLocalId());
            if (userReaction == null) {
                // The empty string stands for "no reaction", so the equalsIgnoreCase check in
                // buildReactionItem is false for every key without a null check.
                userReaction = "";
            }

            // Walking the fixed REACTIONS list instead of the map gives the pills a stable order.
            // It also skips any key in the map that is not in that list.
            for (String reaction : TagModel.Reaction.REACTIONS) {
                Integer count = reactionCount.get(reaction);
                if (count != null)
                    buildReactionItem(layout, userReaction, reaction, count);
            }

            // Tapping anywhere on the counts row asks the fragment to open the bottom sheet for
            // this message's local id.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (mResultFragment instanceof ReactionsBottomSheetView.BottomSheetAction) {
                        ((ReactionsBottomSheetView.BottomSheetAction) mResultFragment).
                                showBottomSheet(message.getLocalId());
                    }
                }
            });
        } else {
            layout.setVisibility(View.GONE);
        }

        // update local button state
        updateReactionButtonViews(holder, message);
    }

    /**
     *
     * Build count view layout for each reaction of a message
     *
     * @param layout view layout to add tag view
     * @param userReaction user reaction on current message
     * @param reaction current message reaction
     * @param count number of times this reaction was given
     */
    private void buildReactionItem(LinearLayout layout, String userReaction, String reaction, Integer count) {
        // A key that matches the user's reaction, ignoring case, gets the light blue oval instead
        // of the off-white one.
        boolean userReacted = userReaction.equalsIgnoreCase(reaction);
        // Left padding depends on position. The first pill is padded 20,2,20,2 and every later one
        // 4,2,20,2.
        boolean firstView = layout.getChildCount() == 0;
        // Each pill is a LinearLayout holding the emoji view and then the count view, in that
        // order.
        LinearLayout reactionLayout = new LinearLayout(mActivityContext);
        reactionLayout.setPadding(firstView ? 20 : 4, 2, 20, 2);

        if (userReacted) {
            reactionLayout.setBackground(mActivityContext.getDrawable(R.drawable.light_blue_oval_shape));
        } else {
            reactionLayout.setBackground(mActivityContext.getDrawable(R.drawable.off_white_oval_shape));
        }

        ReactionTagEmojiTextView emojiView = buildEmojiView(reaction);
        TextView countView = buildCountView(count);
        reactionLayout.addView(emojiView);
        reactionLayout.addView(countView);
        layout.addView(reactionLayout);
    }

    private TextView buildCountView(Integer count) {
        // The count text takes its look from reaction_tag_count_text through the wrapped context,
        // with null attributes and a default style of 0.
        TextView textView = new TextView(new ContextThemeWrapper(mActivityContext,
                R.style.reaction_tag_count_text), null, 0);
        textView.setText(String.valueOf(count));
        return textView;
    }

    private ReactionTagEmojiTextView buildEmojiView(String reaction) {
        // EmojiFactory turns a key such as "joy" into the emoji text that is shown.
        String emoji = EmojiFactory.getEmoji(reaction);
        ReactionTagEmojiTextView emojiView = new ReactionTagEmojiTextView(mActivityContext);
        emojiView.setText(emoji);
        // A transparent background lets the pill's oval show behind the emoji, and the text is
        // fixed at 12sp.
        emojiView.setBackgroundColor(mActivityContext.getResources().getColor(android.R.color.transparent));
        emojiView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return emojiView;
    }

    private void updateReactionButtonViews(MessageListViewHolder holder, ConversationMessageView message) {
        String myEmoji = mUserReactions.get(message.getLocalId());

        // Same empty-string default as in handleReactionsOnMessages. A message with no reaction
        // matches no case, so buttonReactor stays 0.
        if (myEmoji == null)
            myEmoji = "";

        // 0 is never a resource id, so it matches no button, and all seven buttons end up
        // transparent.
        int buttonReactor = 0;
        // These keys are the same ones getReactionOnClickListener sends, so a reaction the user
        // tapped later tints its own button. For example, "thumbsup" selects thumbs_up_emoji.
        switch (myEmoji) {
            case "heart_eyes":
                buttonReactor = R.id.love_emoji;
                break;
            case "joy":
                buttonReactor = R.id.laugh_emoji;
                break;
            case "astonished":
                buttonReactor = R.id.wow_emoji;
                break;
            case "cry":
                buttonReactor = R.id.sad_emoji;
                break;
            case "angry":
                buttonReactor = R.id.angry_emoji;
                break;
            case "thumbsup":
                buttonReactor = R.id.thumbs_up_emoji;
                break;
            case "thumbsdown":
                buttonReactor = R.id.thumbs_down_emoji;
                break;
        }

        handleBackgroundReactionButton(holder, buttonReactor);
    }

    /**
     *
     * Update reaction buttons background
     *
     * @param holder {@link MessageListViewHolder}
     * @param buttonReactor {@link R.id} id of the emoji of current user reacted on message
     */
    private void handleBackgroundReactionButton(MessageListViewHolder holder, int buttonReactor) {
        // Exactly one button, the one whose id equals buttonReactor, gets the tint. The other six
        // are set to transparent, which also clears a tint left on a reused row.
        int transparentColor = ContextCompat.getColor(mActivityContext, android.R.color.transparent);
        int tintColor = ContextCompat.getColor(mActivityContext, R.color.transparent_tint);

        holder.loveButton.setBackgroundColor(buttonReactor ==
                R.id.love_emoji ? tintColor : transparentColor);
        holder.laughButton.setBackgroundColor(buttonReactor ==
                R.id.laugh_emoji ? tintColor : transparentColor);
        holder.wowButton.setBackgroundColor(buttonReactor ==
                R.id.wow_emoji ? tintColor : transparentColor);
        holder.sadButton.setBackgroundColor(buttonReactor ==
                R.id.sad_emoji ? tintColor : transparentColor);
        holder.angryButton.setBackgroundColor(buttonReactor ==
                 R.id.angry_emoji ? tintColor : transparentColor);
        holder.thumbsUpButton.setBackgroundColor(buttonReactor ==
                 R.id.thumbs_up_emoji ? tintColor : transparentColor);
        holder.thumbsDownButton.setBackgroundColor(buttonReactor ==
                 R.id.thumbs_down_emoji ? tintColor : transparentColor);
    }

    /**
     *
     * Handle click listener on emoji buttons
     *
     * @param holder {@link MessageListViewHolder}
     * @param message {@link ConversationMessageView}
     */
    public void setClickListener(MessageListViewHolder holder, final ConversationMessageView message) {
        // Uses the same encrypted/expired rule as the counts row, so such messages get no reaction
        // or long-click handlers.
        if (!message.getEncrypted() && !message.getExpired()) {
            // Each button gets its own listener instance. The listener reads the clicked view's id
            // to choose the reaction key, so the same factory serves all seven buttons.
            holder.loveButton.setOnClickListener(getReactionOnClickListener(message));
            holder.laughButton.setOnClickListener(getReactionOnClickListener(message));
            holder.wowButton.setOnClickListener(getReactionOnClickListener(message));
            holder.sadButton.setOnClickListener(getReactionOnClickListener(message));
            holder.angryButton.setOnClickListener(getReactionOnClickListener(message));
            holder.thumbsUpButton.setOnClickListener(getReactionOnClickListener(message));
            holder.thumbsDownButton.setOnClickListener(getReactionOnClickListener(message));
            holder.itemView.setOnLongClickListener(getViewLongClickListener(message));
            holder.labelMessage.setOnLongClickListener(getViewLongClickListener(message));
        } else {
            // All seven reaction buttons are cleared here so none keeps an earlier listener.
            holder.labelMessage.setOnLongClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            holder.loveButton.setOnClickListener(null);
            holder.laughButton.setOnClickListener(null);
            holder.wowButton.setOnClickListener(null);
            holder.sadButton.setOnClickListener(null);
            holder.angryButton.setOnClickListener(null);
            holder.thumbsUpButton.setOnClickListener(null);
            holder.thumbsDownButton.setOnClickListener(null);
        }

        // The cover listeners are set for every message, whichever branch ran above.
        holder.transparentCoverView.setOnClickListener(getCoverClickListener());
        holder.tintedCoverView.setOnClickListener(getCoverClickListener());
    }

    private View.OnClickListener getCoverClickListener() {
        return new View.OnClickListener() {
            @Override public void onClick(View view) {
                mViewClick.handleCoverClicked();
            }
        };
    }

    private View.OnClickListener getReactionOnClickListener(final ConversationMessageView message) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A view whose id is not in this list does nothing when clicked.
                switch(v.getId()) {
                    case R.id.love_emoji:
                        onReactionClicked(message, "heart_eyes");
                        break;
                    case R.id.laugh_emoji:
                        onReactionClicked(message, "joy");
                        break;
                    case R.id.wow_emoji:
                        onReactionClicked(message, "astonished");
                        break;
                    case R.id.sad_emoji:
                        onReactionClicked(message, "cry");
                        break;
                    case R.id.angry_emoji:
                        onReactionClicked(message, "angry");
                        break;
                    case R.id.thumbs_up_emoji:
                        onReactionClicked(message, "thumbsup");
                        break;
                    case R.id.thumbs_down_emoji:
                        onReactionClicked(message, "thumbsdown");
                        break;
                }
            }
        };
    }

    private View.OnLongClickListener getViewLongClickListener(final ConversationMessageView message) {
        return new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                mViewClick.handleMessageLongClick(message);
                // Returning false leaves the long press unconsumed, so the view goes on to
                // Android's own long-click handling, such as a context menu.
                return false;
            }
        };
    }

    private void onReactionClicked(ConversationMessageView message, String emoji) {
        // The stored key is compared with equals here, which is case-sensitive.
        String myReaction = mUserReactions.get(message.getLocalId());

        // Tapping the reaction the user already gave starts ReactionTask with the true flag. Any
        // other tap, including when there is no stored reaction, starts it with the tapped key.
        // With "joy" stored, tapping the laugh button takes the first path and tapping the love
        // button takes the second.
        if (myReaction != null && myReaction.equals(emoji)) {
            new ReactionTask(message.getLocalId(), true).execute();
        } else {
            new ReactionTask(message.getLocalId(), emoji).execute();
        }

        // This runs after either path, so the host handles the tap as if the cover had been
        // clicked.
        mViewClick.handleCoverClicked();
    }
}
