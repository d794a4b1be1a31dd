/*
 * Lists message attachments under a "documents" header and opens the conversation holding one when
 * it is tapped. getLoader queries selected attachments for the user captured at construction.
 * setupView fills each row with subject, sent date, file name, type label and sender, then picks a
 * thumbnail or status icon and binds a sender avatar whose initials text shrinks when long. A tap
 * looks up the conversation, builds a MessageListFragment in result mode scrolled to the
 * attachment's message, and adds it through the hosting BaseToolbarActivity.
 */
package co.eldenor.android.messenger.tags.sections;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.common.adapter.SectionDataAdapter;
import co.eldenor.android.messenger.common.adapter.TitleViewHolder;
import co.eldenor.android.messenger.common.viewholder.ItemViewHolder;
import co.eldenor.android.messenger.image.worker.ThumbImageWorker;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.messenger.tasks.DeleteSelectedItemsTask;
import co.eldenor.android.messenger.utils.AttachmentFormatNameHelper;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.view.ActiveConversationViewAccess;
import co.eldenor.android.sdk.dao.view.SelectedAttachmentViewAccess;
import co.eldenor.android.sdk.model.view.ActiveConversationView;
import co.eldenor.android.sdk.model.view.SelectedAttachmentView;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

public class SelectedAttachmentViewSection
        extends SectionDataAdapter<SelectedAttachmentView, SelectedAttachmentViewAccess, SelectedAttachmentViewSection.SelectedAttachmentTitleVH, SelectedAttachmentViewSection.SelectedAttachmentItemVH> {

    /**
     * Initials text sizes in sp: the larger one is for up to two characters, the smaller one for
     * longer initials.
     */
    private static final float AVATAR_INITIALS_SIZE = 15f;
    private static final float AVATAR_INITIALS_SIZE_SMALL = 14f;
    private Context mContext;
    /**
     * Captured once at construction and used by both the loader and the conversation lookup, so
     * both work for the same user.
     */
    private SdkContext mSdkContext;
    private SelectedAttachmentViewAccess mSelectedAttachmentViewAccess;
    private ActiveConversationViewAccess mActiveConversationViewAccess;
    private AvatarBinder mAvatarBinder;
    /**
     * One thumbnail loader shared by all rows of this section.
     */
    private final ThumbImageWorker mThumbWorker;

    public SelectedAttachmentViewSection(SelectedAttachmentViewAccess dataAccess, Context context) {
        super(dataAccess);
        mContext = context;
        mSelectedAttachmentViewAccess = dataAccess;
        mSdkContext = MainApplication.getActiveUserContext();
        mActiveConversationViewAccess = EldeNorOrm.activeConversationViewAccess();
        mAvatarBinder = new AvatarBinder(context);
        mThumbWorker = new ThumbImageWorker(context);
    }

    public class SelectedAttachmentTitleVH extends TitleViewHolder {

        TextView mTitleTextView;

        public SelectedAttachmentTitleVH(View v) {
            super(v);
            mTitleTextView = (TextView) v.findViewById(R.id.tag_label_item_title_textview);
        }
    }

    public class SelectedAttachmentItemVH extends ItemViewHolder {

        // Views
        TextView mConversationSubject;
        TextView mSentTime;
        TextView mAttachmentSender;
        TextView mAttachmentFileName;
        TextView mAttachmentType;
        ImageView mAttachmentImageView;
        TextView mAvatarInitialsView;

        public SelectedAttachmentItemVH(View v, Context context) {
            super(v, context);
            mConversationSubject = (TextView) v.findViewById(R.id.conversation_subject_textview);
            mSentTime = (TextView) v.findViewById(R.id.conversation_time_textview);
            mAttachmentSender = (TextView) v.findViewById(R.id.selected_attachment_sender_textview);
            mAttachmentFileName = (TextView) v.findViewById(R.id.selected_attachment_filename_textview);
            mAttachmentType = (TextView) v.findViewById(R.id.selected_attachment_type_textview);
            mAttachmentImageView = (ImageView) v.findViewById(R.id.selected_attachment_imageview);
            mAvatarInitialsView = (TextView) v.findViewById(R.id.contact_initials_textview);
        }
    }

    @Override
    public void deleteSelectedItems(SdkContext sdkContext, long[] arr) {
        // Unlike the tag section, the ids to delete are the arr argument itself; the task also
        // gets getToBeDeleted and "attachment_id" as the id column.
        new DeleteSelectedItemsTask(getToBeDeleted(), sdkContext,
                "attachment_id")
                .execute(arr);
    }

    @Override
    public SelectedAttachmentViewSection.SelectedAttachmentItemVH createItemViewHolder(View v, int viewType) {
        return new SelectedAttachmentViewSection.SelectedAttachmentItemVH(v, mContext);
    }

    @Override
    public SelectedAttachmentViewSection.SelectedAttachmentTitleVH createTVH(View v, int viewType) {
        return new SelectedAttachmentViewSection.SelectedAttachmentTitleVH(v);
    }

    @Override
    public int getTitleViewResource() {
        return R.layout.list_item_separator_title;
    }

    @Override
    public int getItemViewResource() {
        return R.layout.list_item_selected_attachment;
    }

    @Override
    public void setupTitleView(SdkContext sdkContext, SelectedAttachmentViewSection.SelectedAttachmentTitleVH holder) {
        holder.mTitleTextView.setText(R.string.documents);
    }

    @Override
    public void setupView(SdkContext sdkContext, final SelectedAttachmentViewSection.SelectedAttachmentItemVH holder,
                             final SelectedAttachmentView data) {
        // A null item binds nothing and sets no click listener.
        if (data != null) {

            holder.mConversationSubject.setText(data.getConversationSubject());

            String sentTime = StringUtils.formatDateNumbered(data.getCreatedAt());
            holder.mSentTime.setText(sentTime);

            holder.mAttachmentFileName.setText(data.getFileNamePlain());
            // The type label is derived from the stored file name, while the name shown above
            // comes from the plain-name field.
            holder.mAttachmentType.setText(AttachmentFormatNameHelper.getIconName(data.getFileName()));
            holder.mAttachmentSender.setText(data.getFromDisplayName());

            setAttachmentImage(holder.mAttachmentImageView, data);
            createAvatarForViewHolder(data, holder);

            // Reset on every bind; the callback opens the conversation of the item passed to it.
            setClickListener(new ItemClickListener<SelectedAttachmentView>() {
                @Override
                public void onClick(SelectedAttachmentView selectedAttachmentView) {
                    launchConversation(selectedAttachmentView);
                }
            });
        }
    }

    /**
     * If the lookup throws or returns null, or any setup step throws, the exception is printed and
     * swallowed, so a failed tap leaves the screen as it was.
     */
    private void launchConversation(SelectedAttachmentView data) {

        try {
            // Looks up the conversation by the captured user id and the attachment's conversation
            // id; its flags carry over into the fragment below.
            ActiveConversationView conversation = mActiveConversationViewAccess.get(mSdkContext.getUserId(),
                    data.getConversationId());

            MessageListFragment mMessageListFragment = new MessageListFragment();
            mMessageListFragment.setConversationId(conversation.getLocalId());
            mMessageListFragment.setMemberId(conversation.getSelfMemberId());
            mMessageListFragment.setIsConversationRemoved(conversation.getRemoved());
            mMessageListFragment.setIsConversationMuted(conversation.getMuted());
            mMessageListFragment.setIsConversationArchived(conversation.getHidden());
            mMessageListFragment.setModerator(conversation.getModerator());
            // Unread seeking is turned off and result mode is turned on, so the list opens at the
            // message carrying this attachment, given two lines below.
            mMessageListFragment.setSeekToFirstUnread(false);
            mMessageListFragment.setResultMode(true);
            mMessageListFragment.setMessageToScrollTooId(data.getMessageId());

            // The fragment is added only when the context is a BaseToolbarActivity, titled with
            // the conversation subject.
            if (mContext instanceof BaseToolbarActivity) {
                ((BaseToolbarActivity)mContext).addFragment(mMessageListFragment, "Messages",
                        conversation.getSubject());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the image by state, checked in order: a decrypt failure shows the encrypted icon; an
     * item neither downloaded nor uploaded that is encrypted or still uploading shows the
     * downloading icon; anything else loads a thumbnail by local id. For example, downloaded
     * false, uploaded false and encrypted true give the downloading icon, while downloaded true
     * skips to the thumbnail.
     */
    private void setAttachmentImage(ImageView imageView, SelectedAttachmentView attachmentView) {

        if (attachmentView.getDecryptFailed()) {
            imageView.setImageResource(R.drawable.ic_attachment_encrypted);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        else if (!attachmentView.getDownloaded() && !attachmentView.getUploaded()
                && (attachmentView.getEncrypted() || attachmentView.getUploading())) {
            imageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_attachment_downloading));
        }
        else {

            Long localId = attachmentView.getLocalId();
            // The local id is stored on the view under this key before the load is started.
            imageView.setTag(R.id.abs__image_loader_extra, localId);
            mThumbWorker.load(localId, imageView, null, null, null);
        }
    }

    private void createAvatarForViewHolder(SelectedAttachmentView data,
                                           SelectedAttachmentViewSection.SelectedAttachmentItemVH holder) {

        // A NullPointerException from the sender data or the avatar views is printed and ignored,
        // so setupView still goes on to set the click listener.
        try {
            // A missing sender id becomes contact id 0 for the avatar binder.
            long contactId = data.getFromUserId() == null ? 0 : data.getFromUserId();
            String displayName = data.getFromDisplayName();
            String initials = StringUtils.toInitials(displayName);
            mAvatarBinder.bindAvatarViews(holder.itemView, contactId, initials, null);

            // Adjust size
            if (initials != null) {
                float avatarInitialsSize = AVATAR_INITIALS_SIZE;
                // For example, "AB" keeps 15 sp while "ABC" drops to 14 sp.
                if (initials.length() > 2) {
                    avatarInitialsSize = AVATAR_INITIALS_SIZE_SMALL;
                }
                holder.mAvatarInitialsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, avatarInitialsSize);
            }
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @Override
    public CursorLoader getLoader() {
        // Passes null for the four remaining query arguments; subclasses replace this query.
        return mSelectedAttachmentViewAccess.getCursorLoader(mContext, mSdkContext.getUserId(),
                null, null, null, null);
    }
}
