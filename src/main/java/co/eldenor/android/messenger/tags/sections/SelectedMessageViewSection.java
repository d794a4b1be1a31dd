/*
 * Binds rows of selected messages to a message-list layout, within a list split into sections.
 * Each bind also updates a set held by the result fragment that records which shown messages still
 * need decrypting. getLoader queries the selected messages of the user captured at construction.
 * setupView fills the text, avatar and decryption entry for each row. Deletion sends IDs to a
 * background task keyed by the message ID column.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.common.adapter.SectionDataAdapter;
import co.eldenor.android.messenger.common.adapter.TitleViewHolder;
import co.eldenor.android.messenger.common.viewholder.ItemViewHolder;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.tags.TagHelper;
import co.eldenor.android.messenger.tags.fragments.TagsFilteredResultFragment;
import co.eldenor.android.messenger.tasks.DeleteSelectedItemsTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.view.SelectedMessageViewAccess;
import co.eldenor.android.sdk.model.view.SelectedMessageView;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

public class SelectedMessageViewSection
        extends SectionDataAdapter<SelectedMessageView, SelectedMessageViewAccess,
        SelectedMessageViewSection.SelectedMessageTitleVH,
        SelectedMessageViewSection.SelectedMessageItemVH> {

    private static final String TAG = SelectedMessageViewSection.class.getSimpleName();
    /**
     * Initials text sizes in sp; the smaller one applies to initials longer than two characters.
     */
    private static final float AVATAR_INITIALS_SIZE = 15;
    private static final float AVATAR_INITIALS_SIZE_SMALL = 14;

    private Context mContext;
    private SelectedMessageViewAccess mSelectedMessageViewAccess;
    private SdkContext mSdkContext;
    private AvatarBinder mAvatarBinder;
    /**
     * Owns the set of message IDs waiting for decryption, which setupView adds to and removes
     * from.
     */
    private TagsFilteredResultFragment mResultFragment;


    public SelectedMessageViewSection(SelectedMessageViewAccess dataAccess,
                                      TagsFilteredResultFragment resultFragment,
                                      Context context) {
        super(dataAccess);
        mContext = context;
        mSelectedMessageViewAccess = dataAccess;
        // Captured once, so loads keep using the user that was active when the section was built.
        mSdkContext = MainApplication.getActiveUserContext();
        mAvatarBinder = new AvatarBinder(context);
        mResultFragment = resultFragment;
    }

    @Override
    public void deleteSelectedItems(SdkContext sdkContext, long[] selectedItems) {
        new DeleteSelectedItemsTask(getToBeDeleted(), sdkContext, "message_id").execute(selectedItems);
    }

    @Override
    public SelectedMessageItemVH createItemViewHolder(View view, int type) {
        return new SelectedMessageItemVH(view, mContext);
    }

    @Override
    public SelectedMessageTitleVH createTVH(View view, int type) {
        return new SelectedMessageTitleVH(view);
    }

    @Override
    public CursorLoader getLoader() {
        return mSelectedMessageViewAccess.getCursorLoaderForAllSelectedMessages(
                mContext, mSdkContext.getUserId());
    }

    public class SelectedMessageItemVH extends ItemViewHolder {

        TextView mMessageSubject;
        TextView mMessageTime;
        TextView mMessageSender;
        TextView mMessageContent;
        TextView mAvatarInitialsView;

        public SelectedMessageItemVH(View view, Context context) {
            super(view, context);

            mMessageSubject = (TextView) view.findViewById(R.id.messages_subject);
            mMessageTime = (TextView) view.findViewById(R.id.messages_time);
            mMessageSender = (TextView) view.findViewById(R.id.messages_sender);
            mMessageContent = (TextView) view.findViewById(R.id.messages_content);
            mAvatarInitialsView = (TextView) view.findViewById(R.id.initials);
        }
    }

    public class SelectedMessageTitleVH extends TitleViewHolder {
        TextView mTitleTextView;

        public SelectedMessageTitleVH(View view) {
            super(view);
            mTitleTextView = (TextView) view.findViewById(R.id.title);
        }
    }

    @Override
    public void setupView(SdkContext sdkContext, SelectedMessageItemVH holder, SelectedMessageView view) {
        // Only a null subject falls back to the sender name; an empty subject is shown as it is.
        String subject = view.getConversationSubject() == null ?
                view.getFromDisplayName() : view.getConversationSubject();
        holder.mMessageSubject.setText(subject);

        // Content rules in order: expired, then encrypted, then attachments with blank text, then
        // plain text. An expired message shows its expiry even if it is encrypted. For 2
        // attachments and blank text it shows "2 attachment(s)".
        if (view.getExpired()) {
            String expiredAt = String.format(
                    mContext.getString(R.string.message_expired_at),
                    StringUtils.formatDateLong(view.getValidUntil()));
            holder.mMessageContent.setText(expiredAt);
        } else if (view.getEncrypted()) {
            holder.mMessageContent.setText(R.string.encrypted);
        } else if (view.getAttachmentCount() > 0 &&
                (StringUtils.isBlank(view.getPlainContent()))) {
            holder.mMessageContent.setText(view.getAttachmentCount() + " attachment(s)");
        } else {
            holder.mMessageContent.setText(view.getPlainContent());
        }

        holder.mMessageSender.setText(view.getFromDisplayName());
        String dateNumbered = StringUtils.formatDateNumbered(view.getCreatedAt());
        holder.mMessageTime.setText(dateNumbered);
        createAvatarForViewHolder(view, holder);

        // Adding or removing on every bind keeps the set in step with each row's current state. A
        // row that finishes or fails decryption is taken out the next time it binds.
        if(decryptThisMessage(view)) {
            mResultFragment.getMessagesToDecryptSet().add(view.getLocalId());
            Log.d(TAG, "Adding message id to decryption - " + view.getLocalId());
        } else {
            mResultFragment.getMessagesToDecryptSet().remove(view.getLocalId());
        }

        // Replaces the section's one click listener on each bind. The listener opens the clicked
        // message's conversation and also passes the message's local ID.
        setClickListener(new SectionDataAdapter.ItemClickListener<SelectedMessageView>() {
            @Override
            public void onClick(SelectedMessageView data) {
                Log.i(TAG, "Clicked");
                new TagHelper.LaunchSelectedTaggedItemConversationTask(
                        mContext,
                        data.getConversationId(),
                        data.getLocalId()
                ).execute();
            }
        });
    }

    /**
     * A null sender ID becomes 0 and the status is null. A NullPointerException during avatar
     * binding is printed so the rest of the row still binds.
     */
    private void createAvatarForViewHolder(SelectedMessageView selectedMessageView, SelectedMessageViewSection.SelectedMessageItemVH holder) {
        try {
            long userId = selectedMessageView.getFromUserId() == null ? 0 : selectedMessageView.getFromUserId();
            String initials = StringUtils.toInitials(selectedMessageView.getFromDisplayName());
            mAvatarBinder.bindAvatarViews(holder.itemView, userId, initials, null);

            if (initials != null) {
                // For example, "ABC" gets 14 sp and "AB" gets 15 sp.
                float size = initials.length() > 2 ? AVATAR_INITIALS_SIZE_SMALL : AVATAR_INITIALS_SIZE;
                holder.mAvatarInitialsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for an encrypted message that is neither being decrypted nor failed, so a message
     * is never queued twice or retried after failure.
     */
    private boolean decryptThisMessage(SelectedMessageView messageView) {
        if (!messageView.getDecryptFailed() && !messageView.getDecrypting()) {
            return  messageView.getEncrypted();
        } else {
            return false;
        }
    }

    @Override
    public int getItemViewResource() {
        return R.layout.list_item_selected_message;
    }

    @Override
    public int getTitleViewResource() {
        return R.layout.list_item_separator_title;
    }

    @Override
    public void setupTitleView(SdkContext sdkContext, SelectedMessageTitleVH holder) {
        // Fixed header text for this section.
        holder.mTitleTextView.setText("Messages");
    }
}
