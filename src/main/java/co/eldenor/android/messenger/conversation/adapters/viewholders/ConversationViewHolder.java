/*
 * Holds the views of one conversation row for a RecyclerView, filling each annotated field by id
 * when constructed. Every field is optional, so a layout without one of the ids leaves that field
 * null and users must check before touching it.
 */
package co.eldenor.android.messenger.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import co.eldenor.messenger.R;

/**
 * Reference holder for {@link RecyclerView.ViewHolder} conversation views.
 *
 */
public class ConversationViewHolder extends RecyclerView.ViewHolder {

    @Nullable
    @BindView(R.id.conversation_snippet_tv) public TextView mSnippetView;
    @Nullable
    @BindView(R.id.conversation_subject_tv) public TextView mSubjectView;
    @Nullable
    @BindView(R.id.conversation_date_tv) public TextView mDateView;
    @Nullable
    @BindView(R.id.progressBar) public TextView mUnreadView;
    @Nullable
    @BindView(R.id.hourglassView) public ImageView mHourglassView;
    @Nullable
    @BindView(R.id.itemColorTagTextView) public View mTagTextView;
    @Nullable
    @BindView(R.id.callout_item_pinned_iv) public ImageView mStarImageView;
    @Nullable
    @BindView(R.id.callout_count_tv) public TextView mCalloutCountTV;
    @Nullable
    @BindView(R.id.avatar_initials) public TextView mAvatarInitialsView;

    public ConversationViewHolder(View itemView) {
        super(itemView);
        // Fills the fields through ConversationViewHolder_ViewBinding; the returned Unbinder is
        // not kept, so the fields stay set for the holder's lifetime.
        ButterKnife.bind(this, itemView);
    }
}
