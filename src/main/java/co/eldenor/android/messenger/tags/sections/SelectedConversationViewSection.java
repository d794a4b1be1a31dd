/*
 * Binds rows of selected conversations to a conversation-list layout, within a list split into
 * sections. The loader from getLoader supplies the rows. setupView runs once per row: it binds the
 * avatar first, then the date, subject, HTML snippet, styles, hourglass and unread badge, then the
 * star and label icons. The active user context is captured once in the constructor and reused by
 * every later load. Deletion sends the chosen IDs to a background task, keyed by the conversation
 * ID column.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.common.adapter.SectionDataAdapter;
import co.eldenor.android.messenger.common.adapter.TitleViewHolder;
import co.eldenor.android.messenger.common.viewholder.ItemViewHolder;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.TagHelper;
import co.eldenor.android.messenger.tasks.DeleteSelectedItemsTask;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.messenger.utils.FontManager;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.view.SelectedConversationViewAccess;
import co.eldenor.android.sdk.model.view.SelectedConversationView;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.Date;

public class SelectedConversationViewSection
        extends SectionDataAdapter<SelectedConversationView, SelectedConversationViewAccess,
        SelectedConversationViewSection.SelectedConversationTitleVH,
        SelectedConversationViewSection.SelectedConversationItemVH> {

    private static final String TAG = SelectedConversationViewSection.class.getSimpleName();
    /**
     * Initials text sizes in sp; the smaller one is used when the initials have more than two
     * characters.
     */
    private static final float AVATAR_INITIALS_SIZE = 15;
    private static final float AVATAR_INITIALS_SIZE_SMALL = 14;

    private AvatarBinder mAvatarBinder;

    private Context mContext;
    /**
     * The same object passed to super, kept with its concrete type so getLoader can call the
     * conversation-specific query.
     */
    private SelectedConversationViewAccess mSelectedConversationViewAccess;
    private SdkContext mSdkContext;

    public SelectedConversationViewSection(SelectedConversationViewAccess dataAccess, Context context) {
        super(dataAccess);
        mContext = context;
        mAvatarBinder = new AvatarBinder();
        mSelectedConversationViewAccess = dataAccess;
        // Captured once here, so a user switch after construction does not change which user's
        // conversations getLoader asks for.
        mSdkContext = MainApplication.getActiveUserContext();
    }

    @Override
    public CursorLoader getLoader() {
        // Returns a cursor loader over every selected conversation of the user captured at
        // construction.
        return mSelectedConversationViewAccess.getCursorLoaderForAllSelectedConversations(mContext, mSdkContext.getUserId());
    }

    public class SelectedConversationItemVH extends ItemViewHolder {
        TextView mDateView;
        TextView mSubjectView;
        TextView mSnippetView;
        TextView mUnreadView;
        ImageView mHourglassView;
        TextView mAvatarInitialsView;
        TextView mLabelTag;
        ImageView mStarImageView;

        public SelectedConversationItemVH(View view) {
            super(view, SelectedConversationViewSection.this.mContext);
            mDateView = (TextView) view.findViewById(R.id.date);
            mSubjectView = (TextView) view.findViewById(R.id.subject);
            mSnippetView = (TextView) view.findViewById(R.id.snippet);
            mUnreadView = (TextView) view.findViewById(R.id.unread_count);
            mHourglassView = (ImageView) view.findViewById(R.id.hourglass);
            mAvatarInitialsView = (TextView) view.findViewById(R.id.initials);
            mLabelTag = (TextView) view.findViewById(R.id.label_tag);
            mStarImageView = (ImageView) view.findViewById(R.id.star);
        }
    }

    public class SelectedConversationTitleVH extends TitleViewHolder {

        TextView mTitleTextView;
        public SelectedConversationTitleVH(View view) {
            super(view);
            mTitleTextView = (TextView) view.findViewById(R.id.title);
        }
    }

    @Override
    public void setClickListener(ItemClickListener<SelectedConversationView> clickListener) {
        super.setClickListener(clickListener);
    }

    @Override
    public void deleteSelectedItems(SdkContext sdkContext, long[] selectedItems) {
        // The column name tells the task which ID the selected longs refer to; the message section
        // passes "message_id" instead.
        new DeleteSelectedItemsTask(getToBeDeleted(), sdkContext, "conversation_id").execute(selectedItems);
    }

    @Override
    public SelectedConversationViewSection.SelectedConversationItemVH createItemViewHolder(View view, int type) {
        return new SelectedConversationViewSection.SelectedConversationItemVH(view);
    }

    @Override
    public SelectedConversationViewSection.SelectedConversationTitleVH createTVH(View view, int type) {
        return new SelectedConversationViewSection.SelectedConversationTitleVH(view);
    }

    /**
     * Binds one conversation row; the avatar is bound outside the try so a missing field further
     * down does not stop it.
     */
    @Override
    public void setupView(SdkContext sdkContext, SelectedConversationItemVH holder, SelectedConversationView view) {
        setUpAvatar(view, holder);
        try {
            boolean removed = view.getRemoved();
            String date = StringUtils.formatDateNumbered(view.getLastMessageAt());
            // A blank subject falls back to the member names, so untitled group chats still show a
            // heading.
            String subject = StringUtils.isBlank(view.getSubject()) ? view.getMemberNames() : view.getSubject();
            long unreadCount = view.getUnreadCount();
            boolean hidden = view.getHidden();

            String snippet = generateLastMessagePreview(view, removed);
            Date validUntil = view.getLastMessageValidUntil();

            // When formatDateNumbered gives null, the date view is removed from the layout instead
            // of left empty.
            holder.mDateView.setVisibility(date != null ? View.VISIBLE : View.GONE);
            holder.mDateView.setText(date);
            holder.mSubjectView.setText(subject);
            // The snippet is HTML (the sender name in bold), and generateLastMessagePreview
            // escapes any user text inside it.
            holder.mSnippetView.setText(Html.fromHtml(snippet));

            // Hidden conversations take the archived style and the others take the active style,
            // for each of the three text views.
            CompatUtils.setTextAppearance(
                    holder.mDateView,
                    mContext,
                    hidden ? R.style.ArchivedConversationDate : R.style.ActiveConversationDate);

            CompatUtils.setTextAppearance(
                    holder.mSubjectView,
                    mContext,
                    hidden ? R.style.ArchivedConversationSubject : R.style.ActiveConversationSubject);

            CompatUtils.setTextAppearance(
                    holder.mSnippetView,
                    mContext,
                    hidden ? R.style.ArchivedConversationSnippet : R.style.ActiveConversationSnippet);

            // The hourglass shows only while the expiry time is still in the future; a past or
            // null expiry hides it.
            boolean messageHasExpirationDate = validUntil != null && validUntil.after(new Date());
            holder.mHourglassView.setVisibility(messageHasExpirationDate ? View.VISIBLE : View.GONE);

            // Each branch sets both the typeface and the badge, so a reused holder does not keep
            // bold text or a count from an earlier row. INVISIBLE keeps the badge's space in the
            // layout.
            if (unreadCount > 0) {
                holder.mSubjectView.setTypeface(null, Typeface.BOLD);
                holder.mUnreadView.setVisibility(View.VISIBLE);
                holder.mUnreadView.setText(String.valueOf(unreadCount));
            } else {
                holder.mSubjectView.setTypeface(null, Typeface.NORMAL);
                holder.mUnreadView.setVisibility(View.INVISIBLE);
            }

            // Each bind replaces the section's one click listener. The listener reads the
            // conversation ID from the clicked data, not from this row, and passes null as the
            // third argument, where the message section passes a message ID.
            setClickListener(new SectionDataAdapter.ItemClickListener<SelectedConversationView>() {
                @Override
                public void onClick(SelectedConversationView data) {
                    new TagHelper.LaunchSelectedTaggedItemConversationTask(
                            mContext,
                            data.getLocalId(),
                            null
                    ).execute();
                }
            });

            handleStarAndPinImageView(view, holder);

        } catch (FieldNotFoundException e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Shows the star and label icons from counts: each icon is visible when its count is above
     * zero, so 0 starred and 3 labels shows only the label tag.
     */
    private void handleStarAndPinImageView(SelectedConversationView selectedConversationView,
                                           SelectedConversationItemVH holder) {
        // Loads the icon font for each bind and applies it to the label tag, so the tag's text
        // renders as an icon glyph.
        Typeface typeface = FontManager.getTypeface(mContext.getApplicationContext(),
                "fonts.fontsAwesome/fontawesome-webfont.ttf");
        FontManager.markAsIconContainer(holder.mLabelTag, typeface);

        Integer isStarred = selectedConversationView.getStarred();
        Integer labels = selectedConversationView.getLabelCount();

        if (isStarred > 0) {
            holder.mStarImageView.setVisibility(View.VISIBLE);
        } else {
            holder.mStarImageView.setVisibility(View.GONE);
        }

        if (labels > 0) {
            holder.mLabelTag.setVisibility(View.VISIBLE);
        } else {
            holder.mLabelTag.setVisibility(View.GONE);
        }
    }

    /**
     * Gathers the avatar inputs and hands them to the binder. A null user ID or member count
     * becomes 0. A NullPointerException here, including one from unboxing, is printed and does not
     * stop the rest of the row.
     */
    private void setUpAvatar(SelectedConversationView selectedConversationView, SelectedConversationItemVH holder) {
        try {
            long avatarUserId = selectedConversationView.getAvatarUserId() == null ?
                    0 : selectedConversationView.getAvatarUserId();
            String avatarInitials =  StringUtils.toInitials(selectedConversationView.getAvatarDisplayName());
            String avatarStatus = selectedConversationView.getAvatarStatus();
            long memberCount = selectedConversationView.getMemberCount() != null ?
                    selectedConversationView.getMemberCount() : 0;
            boolean muted = selectedConversationView.getMuted();
            boolean removed = selectedConversationView.getRemoved();

            mAvatarBinder.bindAvatarViews(
                    holder.itemView, avatarUserId, avatarInitials, avatarStatus, memberCount, removed, muted);
            if (avatarInitials != null) {
                // For example, the initials "ABC" get 14 sp and "AB" get 15 sp.
                float size = avatarInitials.length() > 2 ? AVATAR_INITIALS_SIZE_SMALL : AVATAR_INITIALS_SIZE;
                holder.mAvatarInitialsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the HTML preview line, checking in order: removed membership, no last message,
     * expired, decrypting, then content. Static, so it depends only on the view passed in.
     */
    public static String generateLastMessagePreview(SelectedConversationView conversationView, boolean removed) throws FieldNotFoundException {
        if (removed) {
            return "You are no longer a member of this conversation";
        }

        Long lastMessageLocalId = conversationView.getLastMessageId();

        // A null or zero last message ID both mean the conversation has no messages yet.
        if (lastMessageLocalId == null || lastMessageLocalId == 0) {
            return "No messages";
        }

        // Boolean.TRUE.equals treats a null expired flag as not expired. The date is appended with
        // Date.toString.
        if (Boolean.TRUE.equals(conversationView.getLastMessageExpired())) {
            return "Message expired at " + conversationView.getLastMessageValidUntil();
        }

        String fromName = conversationView.getLastMessageFrom();

        // The name is escaped so markup in it shows as text; a null name leaves only the bold
        // colon.
        String sender = "<strong>"
                + (fromName == null ? "" : Html.escapeHtml(fromName))
                + ":</strong> ";

        if (conversationView.getLastMessageDecrypting()) {
            return sender + "Decrypting...";
        }

        String content = conversationView.getLastMessagePlainContent();
        // With blank text, the preview counts attachments. For the sender "Ann" with 3 attachments
        // it gives "<strong>Ann:</strong> 3 attachments", with 1 it gives "1 attachment", and with
        // 0 just the sender prefix.
        if (StringUtils.isBlank(content)) {
            long numAttachments = conversationView.getLastMessageAttachmentCount();
            if (numAttachments > 1) {
                content = sender + numAttachments + " attachments";
            } else if (numAttachments == 1) {
                content = sender + numAttachments + " attachment";
            } else {
                content = "" + sender;
            }
        } else {
            content = sender + Html.escapeHtml(content);
        }
        return content;
    }

    @Override
    public int getItemViewResource() {
        return R.layout.view_item_conversation_list;
    }

    @Override
    public int getTitleViewResource() {
        return R.layout.list_item_separator_title;
    }

    @Override
    public void setupTitleView(SdkContext sdkContext, SelectedConversationViewSection.SelectedConversationTitleVH holder) {
        // Fixed header text for this section.
        holder.mTitleTextView.setText("Conversation");
    }
}
