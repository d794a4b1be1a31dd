/*
 * Feeds a RecyclerView list of the people who reacted to a message, one row per ReactionView.
 * setReactors replaces the list and redraws every row. Each bound row shows the reactor's display
 * name, an avatar built from the owner id and the name's initials, and the reaction as an emoji.
 * Rows are inflated from view_item_reactor, and their holder fields are filled through
 * ButterKnife.
 */
package co.eldenor.android.messenger.reactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.emoji.EmojiFactory;
import co.eldenor.android.sdk.model.view.ReactionView;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class ReactorAdapter extends RecyclerView.Adapter<ReactorAdapter.ReactorViewHolder> {
    private Context mContext;
    /**
     * Starts as an empty list, so getItemCount returns 0 before any list is set.
     */
    private List<ReactionView> mReactors = new ArrayList<>();
    private AvatarBinder mAvatarBinder;

    public ReactorAdapter(Context context) {
        mContext = context;
        mAvatarBinder = new AvatarBinder(mContext);
    }

    public void setReactors(List<ReactionView> reactor) {
        // The caller's list is kept by reference, not copied. It must not be null, since
        // getItemCount calls size on it.
        mReactors = reactor;
        notifyDataSetChanged();
    }

    @Override public ReactorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = (LayoutInflater) mContext.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent
        // is still passed so the row's layout params are resolved against it.
        View view = inflater.inflate(R.layout.view_item_reactor, viewGroup, false);
        return new ReactorViewHolder(view);
    }

    @Override public void onBindViewHolder(ReactorViewHolder holder, int position) {
        ReactionView reactionView = mReactors.get(position);

        holder.displayName.setText(reactionView.getDisplayName());
        // The initials come from the same display name shown in the text view, so the avatar
        // fallback and the label always agree.
        mAvatarBinder.bindAvatarViews(holder.itemView, reactionView.getOwnerId(),
            StringUtils.toInitials(reactionView.getDisplayName()));
        displayProperIcon(holder, reactionView);
    }

    @Override public int getItemCount() {
        return mReactors.size();
    }

    /**
     *
     * Get reaction emoji and display it into {@link ReactorViewHolder#icon}
     *
     * @param holder the holder type of {@link ReactorViewHolder}
     * @param reactionView the type of {@link ReactionView}
     *
     */
    private void displayProperIcon(ReactorViewHolder holder, ReactionView reactionView) {
        holder.icon.setText(EmojiFactory.getEmoji(reactionView.getValue()));
        // The one-argument setTextSize uses scaled pixels, so the emoji is drawn at 24sp.
        holder.icon.setTextSize(24);
    }

    public static class ReactorViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.display_name) public TextView displayName;
        @BindView(R.id.reaction_icon) public TextView icon;

        public ReactorViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
