/*
 * Shows a list of existing conversations in a RecyclerView and reports taps by local conversation
 * id. swapList copies the given rows and stores the first contact and member count that
 * getMembersText applies to every row. onBindViewHolder then fills the shared conversation row
 * layout from each ActiveConversationView. When a swap leaves no rows, the listener is asked to
 * hide the section.
 */
package co.eldenor.android.messenger.conversation.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.conversation.adapters.viewholders.ConversationViewHolder;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.view.ActiveConversationView;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the existing conversations that already have exactly the chosen members, so the user can
 * go to one instead of starting a new one.
 */
public class ExistingConversationsAdapter extends RecyclerView.Adapter<ConversationViewHolder> {

    /**
     * Told when a row is tapped, and when the list becomes empty so its section can be hidden.
     */
    public interface ItemSelectedListener {
        void onItemSelected(Long conversationId);

        void hideItems();
    }

    private final LayoutInflater mInflater;
    private final ItemSelectedListener mListener;
    private final AvatarBinder mAvatarBinder;
    /**
     * Owned by the adapter; swapList clears and refills it, so later changes to the caller's list
     * do not show.
     */
    private final List<ActiveConversationView> mConversations = new ArrayList<>();
    private ContactModel mFirstContact;
    /**
     * One value for the whole list, taken from swapList, not per conversation.
     */
    private long mMemberCount;

    public ExistingConversationsAdapter(Context context, ItemSelectedListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mAvatarBinder = new AvatarBinder();
    }

    /**
     * Replaces the rows. memberCount counts the user too, so 2 means a one-to-one conversation
     * with firstContact.
     */
    public void swapList(List<ActiveConversationView> conversations, ContactModel firstContact, long memberCount) {
        mConversations.clear();
        // A null list is treated as empty, so it also triggers hideItems.
        if (conversations != null) {
            mConversations.addAll(conversations);
        }
        mFirstContact = firstContact;
        mMemberCount = memberCount;
        // Rows are redrawn before the listener runs, so hideItems sees the adapter already empty.
        notifyDataSetChanged();
        if (mConversations.isEmpty()) {
            mListener.hideItems();
        }
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ConversationViewHolder(
                mInflater.inflate(R.layout.view_item_active_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        final ActiveConversationView conversation = mConversations.get(position);
        // Null counts and ids read as 0, so unboxing cannot throw.
        long memberCount = conversation.getMemberCount() == null ? 0 : conversation.getMemberCount();
        long avatarUserId = conversation.getAvatarUserId() == null ? 0 : conversation.getAvatarUserId();

        mAvatarBinder.bindAvatarViews(holder.itemView, avatarUserId,
                StringUtils.toInitials(conversation.getAvatarDisplayName()),
                conversation.getAvatarStatus(), memberCount, false, memberCount > 2);

        holder.mSubjectView.setText(conversation.getSubject());
        holder.mSnippetView.setText(getMembersText(conversation));
        String date = StringUtils.formatDateNumbered(conversation.getLastMessageAt());
        holder.mDateView.setText(date);
        holder.mDateView.setVisibility(date != null ? View.VISIBLE : View.GONE);

        long unreadCount = conversation.getUnreadCount() == null ? 0 : conversation.getUnreadCount();
        // Typeface, badge text and visibility are all set on every bind because holders are reused
        // across positions.
        holder.mSubjectView.setTypeface(null, unreadCount > 0 ? Typeface.BOLD : Typeface.NORMAL);
        holder.mUnreadView.setText(String.valueOf(unreadCount));
        holder.mUnreadView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.INVISIBLE);

        // Each bind replaces the listener from the holder's previous position, and the final local
        // ties it to this row's conversation.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemSelected(conversation.getLocalId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mConversations.size();
    }

    private String getMembersText(ActiveConversationView conversation) {
        // Example: one chosen contact gives memberCount 2, so every row reads "With" plus that
        // contact's name; with more members, or no first contact, each row shows its own member
        // names.
        if (mMemberCount == 2 && mFirstContact != null) {
            return "With " + mFirstContact.getDisplayName();
        }
        return conversation.getMemberNames();
    }
}
