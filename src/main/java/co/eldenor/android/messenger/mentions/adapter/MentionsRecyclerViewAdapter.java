/*
 * Binds a list of conversation members to simple_list_item_1 rows, with each display name in
 * text1. Tapping a row forwards that member to the listener, which is the composer given to the
 * constructor. setMembersList swaps the list and redraws every row. A null list gives an empty
 * adapter.
 */
package co.eldenor.android.messenger.mentions.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.eldenor.android.messenger.common.component.MessageComposeComponent;
import co.eldenor.android.messenger.mentions.adapter.listener.SelectedMemberListener;
import co.eldenor.android.sdk.model.view.ConversationMemberView;

import java.util.List;

/**
 * Lists the conversation members that can be mentioned, one display name per row. Tapping a row
 * hands its member to the composer.
 */
public class MentionsRecyclerViewAdapter
        extends RecyclerView.Adapter<MentionsRecyclerViewAdapter.MemberViewHolder> {

    private final Context mContext;
    private final SelectedMemberListener mListener;
    private List<ConversationMemberView> mMembers;

    /**
     * The composer is stored as the listener, so it must implement SelectedMemberListener.
     */
    public MentionsRecyclerViewAdapter(Context context, List<ConversationMemberView> members,
                                       MessageComposeComponent composer) {
        mContext = context;
        mMembers = members;
        mListener = composer;
    }

    /**
     * The list is kept by reference, not copied.
     */
    public void setMembersList(List<ConversationMemberView> members) {
        mMembers = members;
        // Every row is redrawn because the new list is not compared with the old one.
        notifyDataSetChanged();
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        // member is final so the click listener captures the member of this bind; a recycled
        // holder gets a new listener on its next bind.
        final ConversationMemberView member = mMembers.get(position);
        holder.displayName.setText(member.getDisplayName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSelectedMember(member);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any members are known.
        return mMembers == null ? 0 : mMembers.size();
    }

    public static class MemberViewHolder extends RecyclerView.ViewHolder {

        public final TextView displayName;

        public MemberViewHolder(View itemView) {
            super(itemView);
            // text1 is the TextView id inside simple_list_item_1.
            displayName = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
