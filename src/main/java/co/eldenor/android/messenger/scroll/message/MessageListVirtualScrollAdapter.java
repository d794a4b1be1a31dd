/*
 * Binds rows of a RecyclerView from a message cursor. Each row's record is parsed into a
 * ConversationMessageView, which drives the sender name and avatar, bubble background, expiry
 * text, message text with mention spans and links, attachment tiles, send state, star and pin
 * icons, and tag rows. Tag, mention, reaction and attachment data come in through setter maps
 * keyed by message local id and are read only at bind time, so new data shows on rows bound
 * afterwards. While binding, the adapter collects the ids of encrypted messages awaiting
 * decryption and of attachments eligible for download into sets that other code reads. A long
 * press selects a message for reactions and a cover tap clears it; both rebind every row.
 */
package co.eldenor.android.messenger.scroll.message;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.common.activity.BaseActivity;
import co.eldenor.android.messenger.common.viewholder.MessageListViewHolder;
import co.eldenor.android.messenger.contact.ContactProfileFragment;
import co.eldenor.android.messenger.exception.FieldNotFoundException;
import co.eldenor.android.messenger.image.worker.ThumbImageWorker;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.AttachmentClickHandler;
import co.eldenor.android.messenger.message.AttachmentMapHolder;
import co.eldenor.android.messenger.message.UnreadHandler;
import co.eldenor.android.messenger.message.tasks.ResendMessageTask;
import co.eldenor.android.messenger.profile.SelfProfileFragment;
import co.eldenor.android.messenger.reactions.view.ReactionsViewBuilder;
import co.eldenor.android.messenger.scroll.VirtualCursorAdapter;
import co.eldenor.android.messenger.spannable.LongClickLinkMovementMethod;
import co.eldenor.android.messenger.spannable.LongClickableSpan;
import co.eldenor.android.messenger.tags.ResultFragment;
import co.eldenor.android.messenger.tags.TagViewBuilder;
import co.eldenor.android.messenger.tags.dialogs.TagsDialog;
import co.eldenor.android.messenger.tags.model.MessageTagItem;
import co.eldenor.android.messenger.utils.AccessHelper;
import co.eldenor.android.messenger.utils.FontManager;
import co.eldenor.android.sdk.attachment.TransferInfo;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.view.ConversationMessageViewAccess;
import co.eldenor.android.sdk.event.FileTransferFinished;
import co.eldenor.android.sdk.model.api.MessageMentionModel;
import co.eldenor.android.sdk.model.view.ConversationAttachmentView;
import co.eldenor.android.sdk.model.view.ConversationMessageView;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.service.FileTransferService;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.service.ServiceHelper;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives reaction clicks back from its own ReactionsViewBuilder, which gets this adapter as its
 * ViewClick listener in the constructor.
 */
@SuppressWarnings("FieldCanBeLocal")
public class MessageListVirtualScrollAdapter extends VirtualCursorAdapter implements ReactionsViewBuilder.ViewClick {

    /**
     * Local ids of encrypted messages that are neither decrypting nor failed. Each row adds or
     * removes its id as it binds; the set is exposed by getMessagesToDecryptSet and emptied by
     * clearDecryptList.
     */
    private Set<Long> mMessagesToDecryptSet;
    /**
     * Local ids of attachments eligible for download. Each tile updates the set when it binds or
     * is tapped, and the whole set is handed to the file transfer service in
     * downloadPriorityAttachments.
     */
    private Set<Long> mAttachmentsToDownload;
    /**
     * Told when a message is selected or deselected, and when a failed bind lands far below the
     * current offset.
     */
    private PositionCallback mPositionCallback;

    /**
     * Lets the host react to selection changes and receive the adapter position to reload from
     * when a row cannot be read from the loaded window.
     */
    public interface PositionCallback {
        void onPositionSelected();

        void onPositionDeselected();

        void positionOutOfRange(int position);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onFileTransferFinished(FileTransferFinished fileTransferFinished) {
        if (fileTransferFinished != null
                && fileTransferFinished.getTransferType() == TransferInfo.TransferType.DOWNLOAD
                && fileTransferFinished.wasThumbnailGenerated()) {

            //
            // Clear the thumbnail cache of the received thumb so that the
            // new thumb image will be displayed.
            //

            removeThumbnailFromCache(fileTransferFinished.getAttachmentId());
        }
    }

    /**
     * Type 0 gets the sent layout, and types 1 and 2 get the received layout. The read or unread
     * split also selects the bubble background.
     */
    private static final int MESSAGE_TYPE_OUTGOING = 0;
    private static final int MESSAGE_TYPE_INCOMING_READ = 1;
    private static final int MESSAGE_TYPE_INCOMING_UNREAD = 2;

    private static final String TAG = MessageListVirtualScrollAdapter.class.getSimpleName();

    /**
     * Initials text sizes in sp; initials longer than two characters use the smaller size.
     */
    private static final float AVATAR_INITIALS_SIZE = 14.0f;
    private static final float AVATAR_INITIALS_SIZE_SMALL = 13.0f;

    /**
     * Longest text shown in a bubble. Longer plain text is cut to this many characters before
     * mentions and links are applied.
     */
    private static final int MAX_MESSAGE_LENGTH = 10000;
    private final LayoutInflater mInflater;

    /**
     * Used for inflating, colours, drawables and the Wi-Fi check. When it is a BaseActivity, its
     * fragment manager also shows the attachment tags dialog.
     */
    private final Context mActivityContext;
    private final AvatarBinder mAvatarBinder;
    /**
     * Active user context captured once at construction and used for cursor parsing and launching
     * the transfer service. Several other methods fetch the current context on each call instead.
     */
    private SdkContext mSdkContext;
    private final Long mConversationId;
    /**
     * Receives unread rows as they bind and, through its state manager, answers whether an id has
     * already been handled.
     */
    private final UnreadHandler mUnreadHandler;
    private final ThumbImageWorker mThumbWorker;
    /**
     * Colour drawn behind attachment icons and thumbnails, resolved once from resources.
     */
    private final int mThumbBackgroundColorBase;
    /**
     * Shared with the attachment click handler, so both see the same attachment map.
     */
    private final AttachmentMapHolder mAttachmentMapHolder;
    private AttachmentClickHandler mAttachmentClickHandler;
    /**
     * Tags per message local id, replaced wholesale by setTagMap and read for star and pin icons
     * and for tag rows.
     */
    private Map<Long, List<MessageTagItem>> mMapTagLabels;
    /**
     * Message whose bubble gets the selected background, matched by local id; may be null.
     */
    private Long mMessageToScrollToId;
    private ResultFragment mResultFragment;
    /**
     * Mention models per message local id. The map passed to setMentionsMap is kept as the same
     * object.
     */
    private Map<Long, List<MessageMentionModel>> mMentionsMap;
    private ReactionsViewBuilder mReactionsViewBuilder;
    /**
     * Message currently long-pressed for reactions, or null when nothing is selected; every row's
     * cover state depends on it.
     */
    private ConversationMessageView mSelectedMessage;

    public MessageListVirtualScrollAdapter(final Context context,
                                           final Cursor cursor,
                                           Long conversationId,
                                           final UnreadHandler unreadHandler,
                                           final Long messageToScrollToId,
                                           final ResultFragment resultFragment,
                                           final PositionCallback positionCallback){
        // The context must supply a LayoutInflater through getSystemService. The cursor goes to
        // the base adapter, which passes it back to the bind and view-type methods.
        super(cursor);
        mActivityContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mConversationId = conversationId;
        mUnreadHandler = unreadHandler;
        mAvatarBinder = new AvatarBinder();
        mAttachmentMapHolder = new AttachmentMapHolder();
        mMapTagLabels = new HashMap<>();
        mMessageToScrollToId = messageToScrollToId;
        mResultFragment = resultFragment;
        mMentionsMap = new HashMap<>();
        mSdkContext = MainApplication.getActiveUserContext();
        mMessagesToDecryptSet = new HashSet<>();
        mAttachmentsToDownload = new HashSet<>();
        mPositionCallback = positionCallback;
        // The builder gets this adapter as its click target, so long presses and cover taps come
        // back to handleMessageLongClick and handleCoverClicked.
        mReactionsViewBuilder = new ReactionsViewBuilder(context, mResultFragment, this);

        mThumbWorker = new ThumbImageWorker(context);
        mThumbBackgroundColorBase = ContextCompat.getColor(context, R.color.at_thumb_bg_base);
    }


    @Override
    public MessageListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type of 10 also inflates the received layout. After that, types 1 and 2 get the
        // received layout and every other type, including 0, gets the sent layout.
        if (viewType == 10) {
            return new MessageListViewHolder(mInflater.inflate(R.layout.list_item_message_received, parent, false));
        } else {
            if (viewType == MESSAGE_TYPE_INCOMING_READ || viewType == MESSAGE_TYPE_INCOMING_UNREAD) {
                return new MessageListViewHolder(mInflater.inflate(R.layout.list_item_message_received, parent, false));
            }
            return new MessageListViewHolder(mInflater.inflate(R.layout.view_item_message_sent, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {

        if (cursor.isClosed()) {
            return;
        }

        final MessageListViewHolder messageListViewHolder = ((MessageListViewHolder) viewHolder);
        final TextView labelMsg = messageListViewHolder.labelMessage;
        if (isViewNull(messageListViewHolder.labelMessage)) {
            // If the view holder has no message label, don't bother trying to populate it.
            return;
        }

        // The record is parsed fresh on every bind; no parsed view is kept per position.
        ConversationMessageViewAccess viewAccess = EldeNorOrm.conversationMessageViewAccess();

        //
        // In the event that a field is not found in the Cursor, we might not have a _ID value
        //

        ConversationMessageView messageView;
        try {
            // Parses with the user id captured at construction. A record lacking a local id or
            // sender id is thrown as a missing field, so one catch handles both that case and a
            // missing column.
            messageView = viewAccess.fromCursor(mSdkContext.getUserId(), new ConversationMessageView(), cursor, false);

            // If no value for _ID in the record, don't attempt to process.
            if (messageView.getLocalId() == null || messageView.getFromUserId() == null) {
                throw new FieldNotFoundException("_id");
            }
        } catch (Exception e) {
            // If the cursor doesn't have one of the fields we're expecting, then abort.

            Log.e(TAG, "Failed to get ConversationMessageView from cursor at position " + position, e);

            // Set the size of the field to blank so the view is properly sized
            labelMsg.setText("                         ");

            // Far outside the loaded range: ask for a reload at this position.
            if(position-mOffset < -35) {
                // Example: position 100 with mOffset 140 gives -40, which is below -35, so the
                // host is told to reload; a gap of -30 only logs the failure.
                Log.e(TAG, "Position out of range by " + (position - mOffset) + " reloading data at last visible position");
                mPositionCallback.positionOutOfRange(position);
            }

            return;
        }

        try {
            //
            // If the message is unread, notify the unread handler.
            //
            if (messageView.getUnread() == Boolean.TRUE) {
                // The unread handler gets the row view and id. Its state manager is later asked
                // through isMessageMarkedRead whether this id is handled.
                mUnreadHandler.onUnreadMessageBound(messageListViewHolder.itemView, messageView.getLocalId());
            }

            // Rebinding keeps the set current: a message that started decrypting or failed since
            // its last bind is removed.
            if (decryptThisMessage(messageView)) {
                getMessagesToDecryptSet().add(messageView.getLocalId());
            } else {
                getMessagesToDecryptSet().remove(messageView.getLocalId());
            }

            // If any of these steps throws, the exception is only logged and the row stays partly
            // bound.
            mReactionsViewBuilder.setClickListener(messageListViewHolder, messageView);
            handleSelectedMessage(messageListViewHolder, messageView);
            mReactionsViewBuilder.handleReactionsOnMessages(messageListViewHolder, messageView);
            doBindView(messageListViewHolder, messageView);

        } catch (Exception e) {
            Log.e(TAG, "Failed to bind message view", e);
        }
    }

    /**
     * With a selection active, every row shows the reactions container. The selected row shows the
     * reaction choices under the transparent cover, and all other rows are dimmed by the tinted
     * cover. With no selection, the container and choices are hidden and the cover visibilities
     * are left as they were.
     */
    private void handleSelectedMessage(MessageListViewHolder messageListViewHolder, ConversationMessageView messageView) {
        if (mSelectedMessage != null) {
            messageListViewHolder.reactionsContainer.setVisibility(View.VISIBLE);
            // Compares primitive values, so two different Long objects holding the same id still
            // match.
            if (messageView.getLocalId().longValue() == mSelectedMessage.getLocalId().longValue()) {
                messageListViewHolder.reactionChoicesView.setVisibility(View.VISIBLE);
                messageListViewHolder.tintedCoverView.setVisibility(View.GONE);
                messageListViewHolder.transparentCoverView.setVisibility(View.VISIBLE);
            } else {
                messageListViewHolder.reactionChoicesView.setVisibility(View.GONE);
                messageListViewHolder.tintedCoverView.setVisibility(View.VISIBLE);
                messageListViewHolder.transparentCoverView.setVisibility(View.GONE);
            }
        } else {
            messageListViewHolder.reactionsContainer.setVisibility(View.GONE);
            messageListViewHolder.reactionChoicesView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(Cursor cursor, int position) {
        try {
            if(AccessHelper.getMessageIsFromSelf(cursor)){
                return MESSAGE_TYPE_OUTGOING;
            }else if(AccessHelper.getMessageIsUnread(cursor)){
                return MESSAGE_TYPE_INCOMING_UNREAD;
            }else{
                return MESSAGE_TYPE_INCOMING_READ;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get contact id at pos = " + position + " cursor size = " + cursor.getCount() + " cursor pos = " + cursor.getPosition(), e);
            return MESSAGE_TYPE_OUTGOING;
        }
    }

    @Override
    public void setOffset(int offset){
        this.mOffset = offset;
    }

    @Override
    public void setListCount(int listCount) {
        this.mListCount = listCount;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        return super.swapCursor(cursor);
    }

    @Override
    public void handleCoverClicked() {
        setSelectedMessage(null);
        mPositionCallback.onPositionDeselected();
        notifyDataSetChanged();
    }

    @Override
    public void handleMessageLongClick(ConversationMessageView messageView) {
        setSelectedMessage(messageView);
        mPositionCallback.onPositionSelected();
        notifyDataSetChanged();
    }

    /**
     * True only for encrypted messages that are neither decrypting nor marked as failed. Example:
     * a message that is encrypted and decrypting gives false.
     */
    private boolean decryptThisMessage(ConversationMessageView messageView) {
        if (messageView.getDecryptFailed() || messageView.getDecrypting()) {
            return false;
        }
        return messageView.getEncrypted();
    }

    public Set<Long> getMessagesToDecryptSet() {
        return mMessagesToDecryptSet;
    }

    /**
     * True only when content is available and the attachment is not downloaded, downloading,
     * uploaded, uploading or failed to decrypt. The final return is then true, because unavailable
     * content already returned false at the first check.
     */
    private boolean downloadThisAttachment(ConversationAttachmentView attachmentView) {
        if (!attachmentView.getContentAvailable() || attachmentView.getDownloaded() || attachmentView.getDownloading()) {
            return false;
        }
        if (attachmentView.getUploaded() || attachmentView.getUploading() || attachmentView.getDecryptFailed()) {
            return false;
        }

        return attachmentView.getContentAvailable();
    }

    public Set<Long> getAttachmentsToDownload() {
        return mAttachmentsToDownload;
    }

    public ConversationMessageView getSelectedMessage() {
        return mSelectedMessage;
    }

    private void setSelectedMessage(ConversationMessageView selectedMessage) {
        mSelectedMessage = selectedMessage;
    }

    /**
     * Copies the entries into the adapter's own map, so later changes to the caller's map are not
     * seen until this is called again.
     */
    public void setTagMap(Map<Long, List<MessageTagItem>> tagMap) {
        mMapTagLabels.clear();
        mMapTagLabels.putAll(tagMap);
    }

    public void setUserReactionsMap(Map<Long, String> reactionsMap) {
        // Forwarded to the reactions builder, which reads it when rows bind.
        mReactionsViewBuilder.setUserReactions(reactionsMap);
    }

    public void setReactionsCount(Map<Long, Map<String, Integer>> reactionsCount) {
        mReactionsViewBuilder.setReactionsCount(reactionsCount);
    }

    public void setMentionsMap(Map<Long, List<MessageMentionModel>> mentionsMap) {
        mMentionsMap = mentionsMap;
    }

    /**
     * Updates the holder that is shared with the attachment click handler, so taps see the new map
     * without any rewiring.
     */
    public void setAttachmentMap(Map<Long, List<ConversationAttachmentView>> attachmentMap) {
        mAttachmentMapHolder.setAttachmentMap(attachmentMap);
    }

    /**
     * Created on first need with the context passed at that time, then reused. It keeps the same
     * holder object, so later setAttachmentMap calls are visible to it.
     */
    private AttachmentClickHandler getAttachmentClickHandler(Context context) {
        if (mAttachmentClickHandler == null) {
            mAttachmentClickHandler = new AttachmentClickHandler(context, mAttachmentMapHolder);
        }
        return mAttachmentClickHandler;
    }

    private void removeThumbnailFromCache(long attachmentId) {
        if (mThumbWorker != null) {
            mThumbWorker.removeFromCache(attachmentId);
        }
    }

    /**
     * Same mapping as the cursor overload, but from a parsed view. It is used only to pick the
     * bubble background, and a failure falls back to the outgoing type.
     */
    private int getItemViewType(ConversationMessageView view) {
        try {
            if (getMessageIsFromSelf(view)) {
                return MESSAGE_TYPE_OUTGOING;
            }
            return view.getUnread() ? MESSAGE_TYPE_INCOMING_UNREAD : MESSAGE_TYPE_INCOMING_READ;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get contact id", e);
            return MESSAGE_TYPE_OUTGOING;
        }
    }

    /**
     * Order matters here. The incoming flag stored as the itemView tag is read by
     * bindMessageAttachments, and the holder's message id is read by the resend listeners built in
     * bindSendState, so both are set before those calls.
     */
    private void doBindView(final MessageListViewHolder messageListViewHolder,
                            final ConversationMessageView messageView) {
        boolean incoming = !getMessageIsFromSelf(messageView);

        //
        // Tag the view holder with information about the message that this will hold
        //

        messageListViewHolder.itemView.setTag(incoming);

        if (incoming) {
            // Only incoming rows get a sender name and avatar.
            bindSenderDetails(messageListViewHolder, messageView.getFromUserId(), messageView.getFromDisplayName());
        } else {
            messageView.getDeliveredCount().intValue();
        }

        final long messageId = messageView.getLocalId();
        messageListViewHolder.setMessageId(messageId);
        setBubbleBackgrounds(messageView, messageListViewHolder, messageId);
        boolean messageSent = messageView.getSent();

        Date createdAt = messageView.getCreatedAt();
        Date validUntilDate = messageView.getValidUntil();

        boolean expirationPresent = (validUntilDate != null);
        // A validUntil at or before now counts as expired, and a later one only shows the expiry
        // label. Example: an hour ago gives exprationSet false and expired true; no validUntil
        // gives both false.
        boolean exprationSet = expirationPresent && (validUntilDate.after(new java.util.Date()));
        boolean expired = expirationPresent && !exprationSet;
        bindExpirationDetails(messageListViewHolder, validUntilDate, messageSent, exprationSet, expired, createdAt);

        // An expired message keeps only the expiry text written by bindExpirationDetails. Text,
        // attachments and send state are not bound, so those views keep whatever a recycled
        // holder had before; star, pin and tag views are cleared.
        if (expired) {
            addTagsToView(messageId, messageListViewHolder, false, !incoming);
            if (!isViewNull(messageListViewHolder.viewItemMessageStarImageView)) {
                messageListViewHolder.viewItemMessageStarImageView.setVisibility(View.GONE);
            }
            if (!isViewNull(messageListViewHolder.viewItemMessagePinImageView)) {
                messageListViewHolder.viewItemMessagePinImageView.setVisibility(View.GONE);
            }
            return;
        }

        //
        // Since this is not expired, bind the message content.
        //

        String plainContent = messageView.getPlainContent();
        // The count decides how many attachment tiles are inflated, separately from what the
        // attachment map holds for this message.
        long attachmentCount = messageView.getAttachmentCount();

        // Mentions are looked up and links added inside this call, using the message id and side
        // passed here.
        bindMessageText(messageListViewHolder, plainContent, messageView.getEncrypted(), attachmentCount, messageId, incoming);
        bindMessageAttachments(messageListViewHolder.itemView, messageId, attachmentCount);

        //
        // Bind the status values, which indicate whether the message was sent
        //

        boolean sentFromSelf = getMessageIsFromSelf(messageView);

        // Attaches either send status or a failed message status
        bindSendState(messageListViewHolder, sentFromSelf, messageSent, messageView.getSendFailed(), createdAt);

        // Runs for live messages only; the expired path hides both icons itself.
        handleStarAndPinImageView(messageId, messageListViewHolder);

        // Checks only that the map has an entry. A list holding just star or pin still enters the
        // tag path and builds no tags once those labels are filtered out.
        boolean customTags = mMapTagLabels.containsKey(messageId); // Only add tags if there are tags

        // Create any tag elements, if needed
        addTagsToView(messageId, messageListViewHolder, customTags, sentFromSelf);

    }

    /**
     * Backgrounds are picked in priority order: the scroll target first, then outgoing, then read
     * incoming, then unread incoming not yet handled. The last branch covers any other incoming
     * message, including unread ones the unread manager has already handled.
     */
    private void setBubbleBackgrounds(ConversationMessageView view, MessageListViewHolder messageListViewHolder, long messageId) {
        if(isViewNull(messageListViewHolder.messageBubble)) return;

        int messageViewType = getItemViewType(view);

        // The Long field is unboxed against the primitive id only after the null check passes.
        if (mMessageToScrollToId != null && mMessageToScrollToId == messageId) {
            messageListViewHolder.messageBubble.setBackground(ContextCompat.getDrawable(mActivityContext, R.drawable.bg_bubble_selected));
        } else if (messageViewType == MESSAGE_TYPE_OUTGOING) {
            messageListViewHolder.messageBubble.setBackground(ContextCompat.getDrawable(mActivityContext, R.drawable.bg_bubble_outgoing));
        } else if (messageViewType == MESSAGE_TYPE_INCOMING_READ) {
            messageListViewHolder.messageBubble.setBackground(ContextCompat.getDrawable(mActivityContext, R.drawable.bg_bubble_incoming));
        } else if (messageViewType == MESSAGE_TYPE_INCOMING_UNREAD && !isMessageMarkedRead(messageId)) {
            messageListViewHolder.messageBubble.setBackground(ContextCompat.getDrawable(mActivityContext, R.drawable.bg_triangle_incoming_unread));
            messageListViewHolder.messageBubble.setBackground(ContextCompat.getDrawable(mActivityContext, R.drawable.bg_bubble_incoming_unread));
        } else {
            messageListViewHolder.messageBubble.setBackground(ContextCompat.getDrawable(mActivityContext, R.drawable.bg_bubble_incoming));
        }
    }

    /**
     * True once the unread state manager has handled this id, which lets an unread row switch to
     * the plain incoming bubble when it is rebound.
     */
    private boolean isMessageMarkedRead(long messageId) {
        return mUnreadHandler.getUnreadStateManager().isHandled(messageId);
    }

    /**
     * Aligns the tag row and the status label to the bubble side, start for others and end for own
     * messages. The row is then rebuilt from scratch, and removeAllViews drops tags left behind by
     * a recycled holder.
     */
    private void addTagsToView(long messageId, MessageListViewHolder messageListViewHolder, boolean customTags, boolean hasSentFromSelf) {
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (!hasSentFromSelf) {
            layoutParams.gravity = Gravity.START;
        } else {
            layoutParams.gravity = Gravity.END;
        }

        // The layout params are built before this check but applied only when both views exist.
        if (isViewNull(messageListViewHolder.viewItemMessageTagsLL) || isViewNull(messageListViewHolder.messageStatus)) return;

        messageListViewHolder.viewItemMessageTagsLL.setLayoutParams(layoutParams);
        messageListViewHolder.messageStatus.setLayoutParams(layoutParams);
        messageListViewHolder.viewItemMessageTagsLL.removeAllViews();

        if (customTags) {
            List<MessageTagItem> messageTagItems = mMapTagLabels.get(messageId);
            List<MessageTagItem> messageTagsClone = new ArrayList<>(messageTagItems); // We have to remove elements from the list later and don't want to affect the original
            // Star and pin are shown as icons by handleStarAndPinImageView, so they are kept out
            // of the tag row.
            messageTagItems = removeItemByLabel(messageTagsClone, "pin");
            messageTagItems = removeItemByLabel(messageTagItems, "star");
            final List<MessageTagItem> tagItemRow = new ArrayList<>();
            final int MAX_TAGS_PER_ROW = 3;

            // Indices start at 1 so that every fourth item closes a row. With 6 tags, items 1 to 4
            // are built at i = 4 and items 5 and 6 by the call after the loop.
            for (int i = 1; i < messageTagItems.size() + 1; i++) {

                MessageTagItem tagItem = messageTagItems.get(i - 1);

                if (i % (MAX_TAGS_PER_ROW + 1) == 0) {
                    tagItemRow.add(tagItem);
                    // buildTagRow clears tagItemRow after building each row.
                    TagViewBuilder.buildTagRow(mActivityContext, messageTagItems, tagItemRow, messageListViewHolder.viewItemMessageTagsLL, hasSentFromSelf);
                } else {
                    tagItemRow.add(tagItem);
                }
            }

            // Builds whatever items remain after the loop. When the tag count is a multiple of
            // four, it is called with the row list as the last in-loop buildTagRow left it.
            TagViewBuilder.buildTagRow(mActivityContext, messageTagItems, tagItemRow, messageListViewHolder.viewItemMessageTagsLL, hasSentFromSelf);
        }
    }

    /**
     * Returns a new list without the entries whose label equals the given one exactly; the input
     * list is not modified.
     */
    private List<MessageTagItem> removeItemByLabel(List<MessageTagItem> messageTagItems, String label) {
        List<MessageTagItem> forViewItems = new ArrayList<>();
        for(MessageTagItem item : messageTagItems) {
            if(!item.getLabel().equals(label)) {
                forViewItems.add(item);
            }
        }
        return forViewItems;
    }

    /**
     * Null entries are skipped, and matching is exact and case-sensitive.
     */
    private boolean containsItemByLabel(List<MessageTagItem> messageTagItems, String label) {
        for(MessageTagItem item : messageTagItems) {
            if(item != null && item.getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the state label into an underlined red Retry whose click runs ResendMessageTask for
     * the holder's message id. Span 0 to 5 covers the whole five-letter word.
     */
    private void buildMessageSendFailedTextView(MessageListViewHolder messageListViewHolder) {
        final TextView labelStateTextView = messageListViewHolder.labelState;

        if(labelStateTextView != null){
            SpannableString contentString = new SpannableString("Retry");
            contentString.setSpan(new UnderlineSpan(), 0, 5, 0);
            labelStateTextView.setTextColor(ContextCompat.getColor(mActivityContext, R.color.red_basic));
            labelStateTextView.setText(contentString);
            labelStateTextView.setOnClickListener(getResendMessageClickListener(messageListViewHolder.messageId));
        }
    }

    /**
     * Icons follow the tag map: each is visible only when the message's tags include that label. A
     * message with no map entry hides both.
     */
    private void handleStarAndPinImageView(Long messageId, MessageListViewHolder messageListViewHolder) {
        if(isViewNull(messageListViewHolder.viewItemMessageStarImageView) ||
                isViewNull(messageListViewHolder.viewItemMessagePinImageView)) {
            return;
        }

        boolean messageIsStarred = false ;
        boolean messageIsPinned = false ;

        List<MessageTagItem> messageTagItems = mMapTagLabels.get(messageId);
        if (messageTagItems != null) {
            messageIsStarred = containsItemByLabel(messageTagItems, "star");
            messageIsPinned = containsItemByLabel(messageTagItems, "pin");
        }

        if(messageIsStarred){
            messageListViewHolder.viewItemMessageStarImageView.setVisibility(View.VISIBLE);
        }else{
            messageListViewHolder.viewItemMessageStarImageView.setVisibility(View.GONE);
        }

        if(messageIsPinned){
            messageListViewHolder.viewItemMessagePinImageView.setVisibility(View.VISIBLE);
        }else{
            messageListViewHolder.viewItemMessagePinImageView.setVisibility(View.GONE);
        }
    }

    /**
     * A null display name becomes two question marks. A blank name hides the name label, but the
     * avatar is still bound with initials made from it.
     */
    private void bindSenderDetails(MessageListViewHolder messageListViewHolder, Long userId, String displayName) {
        if (messageListViewHolder.labelName == null) {
            return;
        }

        String name = displayName;

        if (name == null) {
            name = "??";
        }

        if(!StringUtils.isBlank(name)){

            messageListViewHolder.labelName.setVisibility(View.VISIBLE);
            messageListViewHolder.labelName.setText(name);
        }else{

            //
            // If no name is provided, hide the associated view
            //
            messageListViewHolder.labelName.setVisibility(View.GONE);
        }

        if (messageListViewHolder.avatarFg == null) {
            return;
        }

        final String initials = StringUtils.toInitials(name);

        Long fgUserId = userId;
        // A missing user id is passed to the avatar binder as -1.
        if (fgUserId == null) {
            fgUserId = (long) -1;
        }

        mAvatarBinder.bindAvatarViews(messageListViewHolder.itemView, fgUserId, initials, null);
        if (initials != null) {
            // Example: three-letter initials get 13 sp, and two or fewer get 14 sp.
            float size = (initials.length() > 2) ? AVATAR_INITIALS_SIZE_SMALL : AVATAR_INITIALS_SIZE;
            messageListViewHolder.avatarFg.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * Binds the message content to the list item
     *
     * @param messageListViewHolder ViewHolder containing the reference to the message label
     * @param text           Content
     * @param isEncrypted    Encrypted flag
     */
    private void bindMessageText(MessageListViewHolder messageListViewHolder,
                                 String text,
                                 boolean isEncrypted,
                                 long numAttachments,
                                 long messageId,
                                 boolean incoming) {

        if (isViewNull(messageListViewHolder.labelMessage)) {
            return;
        }

        // Non-blank plain text takes precedence over attachments. Otherwise attachment-only
        // messages hide the label, encrypted ones show an italic placeholder, and anything else
        // shows an empty label.
        if (!isEncrypted && !StringUtils.isBlank(text)) {

            //
            // Truncate Message text
            //

            text = text.substring(0, Math.min(text.length(), MAX_MESSAGE_LENGTH));

            messageListViewHolder.labelMessage.setVisibility(View.VISIBLE);
            messageListViewHolder.labelMessage.setTypeface(null, Typeface.NORMAL);
            messageListViewHolder.labelMessage.setText(text);
            // The movement method lets the label handle taps on its spans. Mention spans are added
            // before Linkify, and a Linkify failure only leaves the text without links.
            messageListViewHolder.labelMessage.setMovementMethod(LongClickLinkMovementMethod.getInstance());
            setMentionSpannableForMessage(messageId, text, messageListViewHolder.labelMessage, incoming);
            try {
                Linkify.addLinks(messageListViewHolder.labelMessage, Linkify.ALL);
            } catch (Exception e) {
                Log.e(TAG, "Failed to linkify message", e);
            }
        } else if (numAttachments > 0) {
            messageListViewHolder.labelMessage.setVisibility(View.GONE);
        } else if (isEncrypted) {
            messageListViewHolder.labelMessage.setVisibility(View.VISIBLE);
            messageListViewHolder.labelMessage.setTypeface(null, Typeface.ITALIC);
            // Clearing the auto-link mask stops the placeholder from being linkified when a
            // recycled label had a mask set.
            messageListViewHolder.labelMessage.setAutoLinkMask(0);
            messageListViewHolder.labelMessage.setText(R.string.encrypted);
        } else {
            messageListViewHolder.labelMessage.setVisibility(View.VISIBLE);
            messageListViewHolder.labelMessage.setAutoLinkMask(0);
            messageListViewHolder.labelMessage.setText("");
        }
    }

    /**
     * Rebuilds the label text as a Spannable only when the message has mention entries. Each
     * mention needs a non-negative start, a positive length and an end within the text. Example:
     * in a 7-character text, start 3 with length 4 is kept, while start 5 with length 4 ends at 9
     * and is skipped.
     */
    private void setMentionSpannableForMessage(final Long messageId, String messageText, TextView labelMessage, boolean incoming) {
        if (mMentionsMap.containsKey(messageId)) {
            Spannable spannable = new SpannableString(messageText);
            final List<MessageMentionModel> mentionModelList = mMentionsMap.get(messageId);
            for (MessageMentionModel mention : mentionModelList) {
                Integer start = mention.getStart();
                Integer length = mention.getLength();
                boolean startValid = start != null && start >= 0;
                boolean lengthValid = length != null && length > 0;
                if (startValid && lengthValid) {
                    Integer end = start + length;
                    int messageLength = messageText.length();
                    boolean isAcceptableStart = (start >= 0) && (start < messageLength);
                    boolean isAcceptableEnd = end <= messageLength;
                    if (isAcceptableStart && isAcceptableEnd) {

                        final Long userId;
                        // Resolves the mentioned user's local id from the mention's user ref;
                        // tapping the span later starts LaunchProfileTask with that id.
                        userId = EldeNorOrm.messageMentionModelAccess().localIdFromRef(mention.getUser().getRef());

                        LongClickableSpan mentionClickSpan;

                        mentionClickSpan = new LongClickableSpan() {
                            @Override
                            public void onLongClick(View view) {}

                            @Override
                            @SuppressWarnings("rawtypes")
                            public void onClick(View widget) {
                                new LaunchProfileTask(userId).execute();
                            }
                        };

                        SdkContext sdkContext = MainApplication.getActiveUserContext();
                        // Without an active user context, the method returns before the spannable
                        // is set, so the label keeps the plain text set earlier.
                        if (sdkContext == null) {
                            return;
                        }

                        boolean isSelf = userId == sdkContext.getSelfUserId();

                        //
                        // Get foreground color based on message type and whether the person is self
                        //

                        ForegroundColorSpan foregroundColorSpan = getForegroundColor(incoming, isSelf);

                        // A mention of the current user gets colour only; other mentions also get
                        // an underline and a click span.
                        if (!isSelf) {
                            spannable.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (!isSelf) {
                            spannable.setSpan(mentionClickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        spannable.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        labelMessage.setMovementMethod(LongClickLinkMovementMethod.getInstance());
                    }
                }
            }

            labelMessage.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Outgoing bubbles use white for every mention. In incoming bubbles, the current user stands
     * out in its own colour and everyone else is blue.
     */
    private ForegroundColorSpan getForegroundColor(boolean incoming, boolean isSelf) {

        if (incoming) {
            if (isSelf) {
                return new ForegroundColorSpan(ContextCompat.getColor(mActivityContext, R.color.user_mentioned_color));
            } else {
                return new ForegroundColorSpan(ContextCompat.getColor(mActivityContext, R.color.at_blue_primary));
            }
        }

        return new ForegroundColorSpan(ContextCompat.getColor(mActivityContext, R.color.at_white_primary));
    }

    private void bindSendState(MessageListViewHolder messageListViewHolder,
                               boolean sentFromSelf,
                               boolean sent,
                               boolean sendFailed,
                               Date createdAt) {
        // Maps the two flags to a state. Sent and failed gives TRANSFER_FAILED and the Retry
        // controls; unsent and failed gives RETRYING; sent alone gives SUCCESS, shown as the
        // creation date; neither gives PENDING. The type is UPLOAD for own messages and DOWNLOAD
        // otherwise, which only changes the wording.
        TransferInfo.TransferType messageTransferType =
                sentFromSelf ? TransferInfo.TransferType.UPLOAD : TransferInfo.TransferType.DOWNLOAD;

        TransferInfo.TransferState messageTransferState = TransferInfo.TransferState.PENDING;

        if (sent) {
            if (sendFailed) {
                messageTransferState = TransferInfo.TransferState.TRANSFER_FAILED;
            } else {
                messageTransferState = TransferInfo.TransferState.SUCCESS;
            }
        } else {
            if (sendFailed) {
                messageTransferState = TransferInfo.TransferState.RETRYING;
            } else {
                messageTransferState = TransferInfo.TransferState.PENDING;
            }
        }

        if (sendFailed && messageTransferState == TransferInfo.TransferState.TRANSFER_FAILED ) {
           handleMessageSendFailed(messageListViewHolder);
        } else {
            // The non-failed path resets the listener, colour and resend icon that an earlier
            // failed bind may have left on a recycled holder.
            if(isViewNull(messageListViewHolder.labelState) || isViewNull(messageListViewHolder.resendIconTV)) return;

            String stateText = getTextualState(messageTransferType, messageTransferState, StringUtils.formatDateNumbered(createdAt));

            messageListViewHolder.labelState.setText(stateText);
            messageListViewHolder.labelState.setTextColor(ContextCompat.getColor(mActivityContext, R.color.at_gray_primary));
            messageListViewHolder.labelState.setOnClickListener(null);
            messageListViewHolder.resendIconTV.setVisibility(View.GONE);
        }
    }

    private void handleMessageSendFailed(MessageListViewHolder messageListViewHolder){
        buildMessageSendFailedTextView(messageListViewHolder);
        handleMessageSendFailedIcon(messageListViewHolder);
    }

    private void handleMessageSendFailedIcon(MessageListViewHolder messageListViewHolder){
        // Shows the resend icon with the same resend listener as the label and applies the icon
        // font through FontManager.
        final View resendIconTV = messageListViewHolder.resendIconTV;
        if (resendIconTV != null){
            resendIconTV.setVisibility(View.VISIBLE);
            resendIconTV.setOnClickListener(getResendMessageClickListener(messageListViewHolder.messageId));
            FontManager.markAsIconContainer(resendIconTV,
                    FontManager.getTypeface(mActivityContext.getApplicationContext(), "fonts.fontsAwesome/fontawesome-webfont.ttf"));
        }
    }

    /**
     * Captures the id when the listener is made, so each failed bind of a recycled holder gets a
     * fresh listener for its own message.
     */
    private View.OnClickListener getResendMessageClickListener(final Long messageId){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ResendMessageTask().execute(messageId);
            }
        };
    }

    private void bindExpirationDetails(MessageListViewHolder messageListViewHolder,
                                       Date validUntil,
                                       boolean sent,
                                       boolean exprationSet,
                                       boolean expired,
                                       Date createdAt) {
        // All three labels are needed; if any is missing nothing changes, and the attachment tiles
        // are not cleared either.
        if (isViewNull(messageListViewHolder.labelMessage) ||
                isViewNull(messageListViewHolder.labelExperation) ||
                isViewNull(messageListViewHolder.labelState)) return;

        // An expired message replaces its text with an italic expiry notice. The state label shows
        // the creation date, or send failed if the message was never sent, and the attachment
        // tiles are removed. A live message only toggles the expiry label.
        if (expired) {
            messageListViewHolder.labelMessage.setVisibility(View.VISIBLE);
            messageListViewHolder.labelMessage.setAutoLinkMask(0);  // Remove any stray link masks

            String expiredAtFormatString = EldeNorOrm.context().getResources().getString(R.string.message_expired_at);

            messageListViewHolder.labelMessage.setText(String.format(expiredAtFormatString, StringUtils.formatDateLong(validUntil)));
            messageListViewHolder.labelMessage.setTypeface(null, Typeface.ITALIC);

            messageListViewHolder.labelExperation.setVisibility(View.GONE);

            if (sent) {
                messageListViewHolder.labelState.setText(StringUtils.formatDateNumbered(createdAt));
            } else {
                messageListViewHolder.labelState.setText(R.string.send_failed);
            }

            clearAttachmentThumbs(messageListViewHolder);

        } else {
            if (exprationSet) {
                String expiresAtFormatString = EldeNorOrm.context().getResources().getString(R.string.message_expires_at);
                messageListViewHolder.labelExperation.setText(String.format(expiresAtFormatString, StringUtils.formatDateLong(validUntil)));
                messageListViewHolder.labelExperation.setVisibility(View.VISIBLE);
            } else {
                messageListViewHolder.labelExperation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empties and hides the attachment container, so an expired message shows no tiles.
     */
    private void clearAttachmentThumbs(MessageListViewHolder messageListViewHolder) {
        if (isViewNull(messageListViewHolder.messageAttachmentContainer)) return;

        messageListViewHolder.messageAttachmentContainer.removeAllViews();
        messageListViewHolder.messageAttachmentContainer.setVisibility(View.GONE);
    }

    /**
     * Inflates one tile per counted attachment, then binds the map's list to the tiles by index,
     * so entry i fills child i. A non-null list makes the container visible even when the count is
     * zero. Side comes from the itemView tag and defaults to outgoing.
     */
    private void bindMessageAttachments(View view, long messageId, long numAttachments) {
        final List<ConversationAttachmentView> attachments = mAttachmentMapHolder.getAttachmentsForMessage(messageId);
        Boolean incoming = Boolean.FALSE;

        if (view.getTag() instanceof Boolean) {
            incoming = (Boolean) view.getTag();
        }

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.messageAttachmentContainer);
        if (numAttachments > 0) {

            //
            // There are attachments: clear the container and inflate the configured number of views
            //

            layout.removeAllViews();

            layout.setVisibility(View.VISIBLE);
            for (int i = 0; i < numAttachments; i++) {
                layout.addView(mInflater.inflate(R.layout.view_item_message_attachment_view, layout, false));
            }
        } else {
            layout.setVisibility(View.GONE);
        }

        if (attachments != null) {
            layout.setVisibility(View.VISIBLE);

            for (int i = 0; i < attachments.size(); i++) {
                bindAttachmentToView(messageId, attachments.get(i), incoming, layout, i);
            }
        }
    }

    /**
     * Each tile gets a tap listener that re-checks eligibility at tap time and, if eligible,
     * queues the id and requests a priority download. At bind time the id joins the download set
     * only when the user's preference allows it and the attachment is eligible.
     */
    private void bindAttachmentToView(long messageId, final ConversationAttachmentView attachment, Boolean incoming, LinearLayout layout, int i) {
        View aView = layout.getChildAt(i);

        final View progressCore = (ProgressBar) aView.findViewById(R.id.messageAttachmentTransfer);

        if (attachment == null) {
            progressCore.setVisibility(View.INVISIBLE);
            return;
        }

        aView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(downloadThisAttachment(attachment)){
                    mAttachmentsToDownload.add(attachment.getLocalId());
                    downloadPriorityAttachments();
                } else {
                    mAttachmentsToDownload.remove(attachment.getLocalId());
                }
            }
        });

        // Allow tap to download
        boolean tap2DownloadRequired = attachment.getContentAvailable() && !attachment.getDownloaded();
        boolean isShown2Server = attachment.getUploaded() || attachment.getUploading();

        if (attachmentDownloadPermitted() && downloadThisAttachment(attachment)) {
            mAttachmentsToDownload.add(attachment.getLocalId());
        } else {
            mAttachmentsToDownload.remove(attachment.getLocalId());
        }

        // Checked in order. A downloading attachment not on the server returns with the tile as
        // inflated. A decrypt failure shows a lock. Available but undownloaded content not on the
        // server shows the download prompt. Everything else gets file details, a thumbnail or
        // icon, and star and pin markers.
        if (attachment.getDownloading() && !isShown2Server) {
            Log.d(TAG, "Attachment is downloading");
            return;
        } else if (attachment.getEncrypted() && attachment.getDecryptFailed()) {
            progressCore.setVisibility(View.GONE);
            setAttachmentIconAndMessage(aView, R.drawable.ic_lock_light_blue_500_48dp, "Encrypted");
            bindAttachmentFileDetails(aView, attachment, incoming);
        } else if (tap2DownloadRequired && !isShown2Server) {

            progressCore.setVisibility(View.GONE);
            setAttachmentIconAndMessage(aView, R.drawable.ic_file_download_light_blue_500_48dp, "Tap to download");
            bindAttachmentFileDetails(aView, attachment, incoming);

        } else {
            progressCore.setVisibility(View.GONE);
            bindAttachmentFileDetails(aView, attachment, incoming);
            bindAttachment(aView, attachment, messageId);
            handleStarAndPinForAttachment(attachment, aView);
            aView.requestLayout();
        }
    }

    private void downloadPriorityAttachments(){
        Set<Long> downloadPriorityAttachments = getAttachmentsToDownload();
        // Hands the whole set to the file transfer service. The transfer intent is started only if
        // the service accepted the set and is not already running.
        if(downloadPriorityAttachments.size() > 0 && FileTransferService.addPriorityAttachmentToDownload(downloadPriorityAttachments)) {
            if(mActivityContext != null && !ServiceHelper.isServiceRunning(mActivityContext, FileTransferService.class)) {
                SdkServiceLauncher.startAttachmentTransferIntent(EldeNorOrm.context(), mSdkContext.getUserId());
            }
        }
    }

    /**
     * Returns true for preference 0, or for preference 1 while on Wi-Fi. Any other value, or
     * having no active user, blocks automatic download.
     */
    private boolean attachmentDownloadPermitted(){

        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            return false;
        }

        int downloadPreference = SdkContextPrefs.getInstance().getAttachmentDownloadPref(sdkContext.getUserId());
        // 1: download only on Wi-Fi, 0: always download
        boolean downloadOnlyOnWifi = downloadPreference == 1;
        boolean hasWifi = NetworkUtils.isConnectedToWifi(mActivityContext);

        return (downloadOnlyOnWifi && hasWifi) || downloadPreference == 0;
    }


    /**
     * The label, star and pin markers each show only when the attachment's matching count is
     * positive.
     */
    private void handleStarAndPinForAttachment(ConversationAttachmentView attachment, View aView){

        TextView labelCount = (TextView) aView.findViewById(R.id.viewItemMessageAttachmentLabelTvLabelIcon);
        ImageView starImageview = (ImageView) aView.findViewById(R.id.viewItemMessageAttachmentStarImageView);
        ImageView pinImageView = (ImageView) aView.findViewById(R.id.viewItemMessageAttachmentPinImageView);

        if(attachment.getLabelCount() > 0){
            labelCount.setVisibility(View.VISIBLE);
            FontManager.markAsIconContainer(labelCount,
                    FontManager.getTypeface(mActivityContext.getApplicationContext(), "fonts.fontsAwesome/fontawesome-webfont.ttf"));
        }else{
            labelCount.setVisibility(View.GONE);
        }

        if(attachment.getStarCount() > 0){
            starImageview.setVisibility(View.VISIBLE);
        }else{
            starImageview.setVisibility(View.GONE);
        }

        if(attachment.getPinCount() > 0){
            pinImageView.setVisibility(View.VISIBLE);
        }else{
            pinImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Used for placeholder tiles. Resets the uid tag to -1 so the tile no longer names an
     * attachment, and centres the icon on the base colour.
     */
    private void setAttachmentIconAndMessage(View view, int resId, String message) {
        ImageView attachmentImageView = (ImageView) view.findViewById(R.id.messageAttachmentThumb);
        TextView attachmentTextView = (TextView) view.findViewById(R.id.messageAttachmentMessage);
        attachmentImageView.setTag(R.id.tagAttachmentUid, -1);
        attachmentImageView.setBackgroundColor(mThumbBackgroundColorBase);
        attachmentImageView.setImageResource(resId);
        attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        attachmentTextView.setText(message);
        attachmentTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the thumb content. A decrypt failure shows the encrypted icon, and downloaded or
     * uploaded files load a thumbnail with click handling. Uploading unencrypted files load one
     * without click handling, while other encrypted files show no image. Any remaining case loads
     * a thumbnail with click handling.
     */
    private void bindAttachment(View aView, ConversationAttachmentView attachment, long messageId) {
        LinearLayout linearLayout = (LinearLayout) aView.findViewById(R.id.messageAttachmentThumbWrapper);
        ImageView attachmentImageView = (ImageView) aView.findViewById(R.id.messageAttachmentThumb);
        TextView attachmentTextView = (TextView) aView.findViewById(R.id.messageAttachmentMessage);

        // Resetting the uid tag first stops a recycled tile from keeping the id of the attachment
        // it showed before.
        attachmentImageView.setTag(R.id.tagAttachmentUid, -1);
        attachmentTextView.setVisibility(View.GONE);
        attachmentImageView.setBackgroundColor(mThumbBackgroundColorBase);

        if (attachment.getDecryptFailed()) {
            attachmentImageView.setImageResource(R.drawable.ic_attachment_encrypted);
            attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else if (attachment.getDownloaded() || attachment.getUploaded() ) {
            Long linearLayoutUid = messageId;
            bindAttachmentImage(attachmentImageView, attachment, linearLayout, linearLayoutUid);
        } else if (attachment.getEncrypted() || attachment.getUploading() ) {
            if(!attachment.getEncrypted()) {
                bindAttachmentImage(attachmentImageView, attachment, null, null);
            }
            else {
                attachmentImageView.setImageDrawable(null);
            }
        } else {
            bindAttachmentImage(attachmentImageView, attachment, linearLayout, messageId);
        }
    }

    private void bindAttachmentImage(final ImageView attachmentImageView, final ConversationAttachmentView attachment, View linearLayoutView, Long messageId) {

        Long attachmentUid = attachment.getLocalId();
        // The image is tagged with the attachment id before the thumb worker is asked to load it.
        attachmentImageView.setTag(R.id.tagAttachmentUid, attachmentUid);
        mThumbWorker.load(attachmentUid, attachmentImageView,null, null, null);

        if (linearLayoutView != null) {
            //
            // Set the bubble wrapper tag so it can know which message was being touched for
            // the purposes of retrieving it from the attachment map in case single-image viewing
            // is desired.
            //

            linearLayoutView.setTag(R.id.tagLinearLayoutMessageUid, messageId);
            linearLayoutView.setTag(R.id.tagLinearLayout, attachmentUid);
            linearLayoutView.setTag(R.id.tagAttachmentContentType, attachment.getContentType());
            // The shared click handler reads the wrapper's tags. A long press opens the tags
            // dialog for this attachment only when the context is a BaseActivity, and always
            // consumes the event.
            linearLayoutView.setOnClickListener(getAttachmentClickHandler(mActivityContext));
            linearLayoutView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(mActivityContext instanceof BaseActivity) {
                        FragmentManager fragmentManager = ((BaseActivity) mActivityContext).getSupportFragmentManager();
                        TagsDialog.newInstance("attachment_id", attachmentUid).show(fragmentManager, "tag");
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Both labels start invisible and stay that way for encrypted downloaded attachments.
     * Otherwise the text colour matches the bubble side, the plain file name is preferred over the
     * stored one, and the size shows in readable form only when positive.
     */
    private void bindAttachmentFileDetails(View aView, ConversationAttachmentView attachment, boolean incoming) {
        TextView labelName = (TextView) aView.findViewById(R.id.messageAttachmentFileName);
        TextView labelSize = (TextView) aView.findViewById(R.id.messageAttachmentFileSize);

        labelName.setVisibility(View.INVISIBLE);
        labelSize.setVisibility(View.INVISIBLE);

        if (attachment.getEncrypted() && attachment.getDownloaded()) return;

        labelName.setText("");
        labelSize.setText("");

        if (incoming) {
            labelName.setTextColor(ContextCompat.getColor(mActivityContext, R.color.fg_bubble_incoming_eldenor));
            labelSize.setTextColor(ContextCompat.getColor(mActivityContext, R.color.fg_bubble_incoming_eldenor));
        } else {
            labelName.setTextColor(ContextCompat.getColor(mActivityContext, R.color.fg_bubble_outgoing_eldenor));
            labelSize.setTextColor(ContextCompat.getColor(mActivityContext, R.color.fg_bubble_outgoing_eldenor));
        }

        String fileName = attachment.getFileNamePlain();
        if (StringUtils.isBlank(attachment.getFileNamePlain())) {
            fileName = attachment.getFileName();
        }
        if (!StringUtils.isBlank(fileName)) {
            labelName.setVisibility(View.VISIBLE);
            labelName.setText(fileName);
        }

        if (attachment.getFileSize() > 0) {
            labelSize.setVisibility(View.VISIBLE);
            labelSize.setText(StringUtils.humanReadableByteCount(attachment.getFileSize()));
        }
    }

    /**
     * Maps a transfer state to status text. States without a case here, such as SUCCESS, fall
     * through to the date string passed in.
     */
    private String getTextualState(TransferInfo.TransferType transferType,
                                   TransferInfo.TransferState transferState,
                                   String sentState) {

        if (transferType == TransferInfo.TransferType.INVALID) {
            return "Invalid";
        }

        switch (transferState) {
            case PENDING:
                return "Pending";
            case RETRYING:
                return "Failed, retry pending";
            case TRANSFER_FAILED:
            case CRYPT_FAILED:
                return (TransferInfo.TransferType.UPLOAD == transferType ? "Message send failed" : "Failed");
            case TRANSFERRING:
                return (transferType == TransferInfo.TransferType.UPLOAD ? "Sending..." : "Receiving...");
            case CRYPTING:
                return (transferType == TransferInfo.TransferType.UPLOAD ? "Encrypting..." : "Decrypting...");
            default:
                return sentState;
        }
    }

    /**
     * Compares the sender's contact id with the current user's own contact id by value. A missing
     * context or sender contact id counts as not from self, so the message is treated as incoming.
     */
    private boolean getMessageIsFromSelf(ConversationMessageView messageView) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if(sdkContext == null || messageView.getFromContactId() == null){
            return false;
        }

        Long fromContactId = messageView.getFromContactId();
        return Long.valueOf(sdkContext.getSelfContactId()).equals(fromContactId);
    }

    /**
     * Empties the pending-decrypt set; rows add their ids back when they bind again.
     */
    public void clearDecryptList(){
        mMessagesToDecryptSet.clear();
    }

    private boolean isViewNull(final View view) {
        return view == null;
    }

    /**
     * Looks up the contact for a user id in the background, then opens that contact's profile
     * through the outer adapter's result fragment. When the contact is the current user, the
     * user's own profile opens instead.
     */
    public class LaunchProfileTask extends AsyncTask<Void, Void, Long> {

        private SdkContext mSdkContext;
        private long mUserId;
        public LaunchProfileTask(long userId) {
            // Captures the active user context when the task is created, for both the lookup and
            // the self check.
            mSdkContext = MainApplication.getActiveUserContext();
            this.mUserId = userId;
        }

        @Override
        public Long doInBackground(Void... params) {
            return EldeNorOrm.contactModelAccess().getContactByUserId(mSdkContext.getUserId(), mUserId).getLocalId();
        }

        @Override
        public void onPostExecute(Long contactId) {
            // The returned Long is unboxed and compared by value with the current user's own
            // contact id.
            if (contactId != mSdkContext.getSelfContactId()) {
                ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
                contactProfileFragment.setContactId(contactId);
                mResultFragment.launchResultFragment(contactProfileFragment, "Contact Profile");
            } else {
                mResultFragment.launchResultFragment(new SelfProfileFragment(), "Profile");
            }
        }
    }

}
