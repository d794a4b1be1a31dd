/*
 * Shows one conversation. The setters store state that onCreateView reads to set up the composer,
 * the options menu and the initial position, so they must run before the view is created. This
 * class decides where the list opens and keeps the scroll button's count of messages that arrived
 * while the list was scrolled up; loading goes through the base class's loadAtBottom,
 * loadAtMessage and seekToLast. Actions on a selected message read the adapter's selection, clear
 * it, then act. Picker results and attachments shared from the event bus are passed to the
 * composer.
 */
package co.eldenor.android.messenger.message.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.R;
import co.eldenor.android.messenger.attachment.AttachmentHelper;
import co.eldenor.android.messenger.call.tasks.JoinCallTask;
import co.eldenor.android.messenger.call.tasks.StartCallTask;
import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.common.component.MessageComposeComponent;
import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.conversation.profile.ConversationProfileFragment;
import co.eldenor.android.messenger.event.AttachmentsLoadEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.ExpirationDialogUtil;
import co.eldenor.android.messenger.message.UriImporter;
import co.eldenor.android.messenger.message.tasks.CountStarsAndPinTask;
import co.eldenor.android.messenger.message.tasks.LaunchFilteredTypeTask;
import co.eldenor.android.messenger.message.tasks.LoadSelectedMessageAndSeekTask;
import co.eldenor.android.messenger.operation.GetFirstUnreadOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.tags.dialogs.TagsDialog;
import co.eldenor.android.messenger.tasks.SetMessageExpirationTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.event.ShowCallProgressEvent;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.view.ConversationMessageView;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.List;

/**
 * One conversation: its messages (see MessageListVirtualScrollBaseFragment), the composer, the
 * pinned and starred counters that open those messages, the options of a long-pressed message
 * (copy, expiration, labels), calls and the conversation profile. The setters are called before
 * the fragment is shown.
 */
public class MessageListFragment extends MessageListVirtualScrollBaseFragment implements UriImporter {

    /**
     * Ids for the menu items built in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_START_CALL = 1;
    private static final int MENU_ITEM_JOIN_CALL = 2;
    private static final int MENU_ITEM_PROFILE = 3;

    @BindView(R.id.coordinator) CoordinatorLayout mCoordinator;
    @BindView(R.id.message_composer) MessageComposeComponent mMessageComposer;
    @BindView(R.id.message_list_pin_count_tv) TextView mPinCountTV;
    @BindView(R.id.message_list_star_count_tv) TextView mStarCountTV;
    @BindView(R.id.message_list_pin_fab_frame) FrameLayout mPinFABFrame;
    @BindView(R.id.message_list_star_fab_frame) FrameLayout mStarFABFrame;
    @BindView(R.id.message_list_pin_star_container) LinearLayout mStarPinContainer;
    @BindView(R.id.message_list_scroll_fab) FloatingActionButton mScrollToFAB;
    @BindView(R.id.message_list_scroll_count_tv) TextView mScrollUnreadCountTV;
    @BindView(R.id.message_list_scroll_to_bottom_iv) ImageView mScrollToBottomIV;

    /**
     * Passed on to the profile only when it is set.
     */
    private Long mMemberId;
    /**
     * For a removed member the composer is hidden, no draft is loaded or saved, and no call items
     * are offered.
     */
    private boolean mIsConversationRemoved;
    private boolean mIsConversationMuted;
    private boolean mIsConversationArchived;
    private boolean mModerator;
    private boolean mSeekToFirstUnread;
    private boolean mResultMode;
    /**
     * New messages that arrived while the list was scrolled up.
     */
    private int mNewMessageCount;
    /**
     * Held from setImageUri until the camera result arrives, then handed to the composer with that
     * result.
     */
    private Uri mImageUri;
    /**
     * Lives on the fragment instance, not the view, so the initial seek runs once per fragment
     * even when the view is created again.
     */
    private boolean mInitialSeekDone;

    public void setConversationId(Long conversationId) {
        mConversationId = conversationId;
    }

    public void setMemberId(Long memberId) {
        mMemberId = memberId;
    }

    public void setIsConversationRemoved(Boolean removed) {
        // Null counts as false here, as in the other Boolean setters.
        mIsConversationRemoved = Boolean.TRUE.equals(removed);
    }

    public void setIsConversationMuted(Boolean muted) {
        mIsConversationMuted = Boolean.TRUE.equals(muted);
    }

    public void setIsConversationArchived(Boolean archived) {
        mIsConversationArchived = Boolean.TRUE.equals(archived);
    }

    public void setModerator(Boolean moderator) {
        mModerator = Boolean.TRUE.equals(moderator);
    }

    /**
     * Opens at the first unread message instead of the newest one.
     */
    public void setSeekToFirstUnread(boolean seekToFirstUnread) {
        mSeekToFirstUnread = seekToFirstUnread;
    }

    /**
     * Opened from a search result: the list opens at setMessageToScrollTooId's message.
     */
    public void setResultMode(boolean resultMode) {
        mResultMode = resultMode;
    }

    public void setMessageToScrollTooId(Long messageId) {
        // The initial seek uses this id only when result mode is on.
        mMessageToScrollToId = messageId;
    }

    @Override
    public void setImageUri(Uri imageUri) {
        mImageUri = imageUri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(co.eldenor.messenger.R.layout.fragment_message_list, container, false);
        ButterKnife.bind(this, view);

        setupMessageList();
        // Every scroll re-checks the bottom state, which also clears the new message count once
        // the bottom is reached.
        mMessageListRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateScrollFab();
            }
        });

        mMessageComposer.setupControl(mConversationId, (AbstractAsyncActivity) getActivity(), this);
        // A removed member can read but no longer write.
        mMessageComposer.setVisibility(mIsConversationRemoved ? View.GONE : View.VISIBLE);
        if (!mIsConversationRemoved) {
            // The draft is loaded only when the composer is shown, matching saveDraft in onPause.
            mMessageComposer.loadDraft(null);
        }

        setHasOptionsMenu(true);
        // Needed for onAttachmentsLoadEvent to be called.
        registerOnEventBus();
        // A view created again, such as after Back from the profile, shows the window loaded
        // before.
        if (mInitialSeekDone) {
            showLoadedMessages();
        } else {
            mInitialSeekDone = true;
            seekToInitialMessage();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMessageComposer.onResume();
        // The counts are recounted on every resume, while the view and the composer exist.
        new CountStarsAndPinTask(this, mConversationId).execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMessageComposer.onPause();
        // Saved on every pause so leaving the screen keeps the text; skipped while the composer is
        // hidden.
        if (!mIsConversationRemoved) {
            mMessageComposer.saveDraft();
        }
    }

    /**
     * Attachment pickers started by the composer report back here (108 camera, 109 device, 110
     * media library).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super sees every result first; only the three picker codes are also passed to the
        // composer.
        if (requestCode == MainApplication.REQUEST_TAKE_PHOTO
                || requestCode == MainApplication.REQUEST_PICK_FROM_DEVICE
                || requestCode == MainApplication.REQUEST_PICK_FROM_LIBRARY) {
            mMessageComposer.onAttachmentCapture(requestCode, resultCode, data, mImageUri);
        }
    }

    /**
     * The subject set by addFragment stays the title; MainActivity would otherwise show the back
     * stack tag.
     */
    @Override
    public boolean hasCustomTitle() {
        return true;
    }

    @Override
    public void refreshActionBar() {
        // Applies the pair held by getTitle() again.
        setTitle(getTitle().first, getTitle().second);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // Call items appear only with an active user, a conversation the member was not removed
        // from, and calls enabled in that account's preferences.
        if (sdkContext != null && !mIsConversationRemoved
                && SdkContextPrefs.getInstance().getAccountCallFunctionPref(sdkContext.getUserId())) {
            menu.add(Menu.NONE, MENU_ITEM_START_CALL, 1, "Start call");
            menu.add(Menu.NONE, MENU_ITEM_JOIN_CALL, 2, "Join call");
        }
        // The profile item is always added, removed members included.
        menu.add(Menu.NONE, MENU_ITEM_PROFILE, 3, "Conversation profile");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_START_CALL:
                new StartCallTask(this, mConversationId).execute();
                return true;
            case MENU_ITEM_JOIN_CALL:
                new JoinCallTask(this, mConversationId).execute();
                return true;
            case MENU_ITEM_PROFILE:
                launchConversationProfile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Messages for this conversation reach the list through its loader; this keeps the list at
     * the bottom, or counts them on the scroll button while the user reads older ones.
     */
    public void onNewMessagesReceived(List<Long> messageIds) {
        // At the bottom the newest window is loaded again instead of counting; scrolled up, for
        // example, three new ids add 3 to the badge.
        if (isScrolledToBottom()) {
            loadAtBottom();
        } else if (messageIds != null) {
            mNewMessageCount += messageIds.size();
            updateScrollFab();
        }
    }

    /**
     * Content shared into the app while this conversation is open goes into its composer.
     */
    @Subscribe
    public void onAttachmentsLoadEvent(AttachmentsLoadEvent event) {
        // Attachments are added only when the outside sources load and only while the composer is
        // bound.
        if (AttachmentHelper.loadExternalAttachments(event.getSources()) && mMessageComposer != null) {
            mMessageComposer.addAttachments(event.getSources());
        }
    }

    /**
     * Keeps the newest message in view when the composer's height changes.
     */
    public void setAdjustScroll(boolean adjustScroll) {
        // Only when the list is already at the bottom, so someone reading older messages is not
        // pulled down.
        if (adjustScroll && isScrolledToBottom() && mAdapter != null && mAdapter.getItemCount() > 0) {
            // Posted so the scroll runs after the layout for the new composer height. The count is
            // checked again because the adapter may have changed by then.
            mMessageListRV.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && mAdapter.getItemCount() > 0) {
                        mMessageListRV.scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }
            });
        }
    }

    public void showCallProgressView() {
        // Sent over the SDK event bus; this fragment does not show the view itself.
        SdkEventBus.getInstance().post(new ShowCallProgressEvent(true));
    }

    public void updateStarAndPinCount(long[] counts) {
        // The task's array positions pick out the two counts. For example, 0 stars and 2 pins
        // shows only the pin button and keeps the container visible.
        long starCount = counts[CountStarsAndPinTask.STAR_ARRAY_POS];
        long pinCount = counts[CountStarsAndPinTask.PIN_ARRAY_POS];
        mStarCountTV.setText(String.valueOf(starCount));
        mPinCountTV.setText(String.valueOf(pinCount));
        mStarFABFrame.setVisibility(starCount > 0 ? View.VISIBLE : View.GONE);
        mPinFABFrame.setVisibility(pinCount > 0 ? View.VISIBLE : View.GONE);
        // The container is hidden only when both counts are zero.
        mStarPinContainer.setVisibility(starCount > 0 || pinCount > 0 ? View.VISIBLE : View.GONE);
    }

    public void onClickFABScroll(View view) {
        // Reset before loading so the badge is empty once the bottom is reached.
        mNewMessageCount = 0;
        loadAtBottom();
    }

    public void onClickPin(View view) {
        // The string tells the task which filter to open: pinned or starred.
        new LaunchFilteredTypeTask(this, mConversationId).execute("pin");
    }

    public void onClickStar(View view) {
        new LaunchFilteredTypeTask(this, mConversationId).execute("star");
    }

    public void onClickCopy(View view) {
        ConversationMessageView message = mAdapter.getSelectedMessage();
        // Nothing is copied for a message without plain content, but the selection is cleared
        // either way.
        if (message != null && message.getPlainContent() != null) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("message", message.getPlainContent()));
            showShortToast("Message copied");
        }
        clearSelectedMessage();
    }

    /**
     * Sets when the selected message expires.
     */
    public void onClickExpire(View view) {
        final ConversationMessageView message = mAdapter.getSelectedMessage();
        // The selection is cleared before the dialog opens, so it is gone whether the user sets a
        // time, fails or cancels.
        clearSelectedMessage();
        if (message == null) {
            return;
        }
        // The pickers start at the message's current expiry; a null validUntil starts them at now.
        ExpirationDialogUtil.showExpirationDialog(getActivity(), message.getValidUntil(), new DialogCallback() {
            @Override
            public void onSet(Object selection) {
                new SetMessageExpirationTask((Date) selection, message.getLocalId()).execute();
            }

            @Override
            public void onException(Exception e) {
                // A past time arrives here as the IllegalArgumentException raised by the dialog.
                showException(e);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void onClickTag(View view) {
        ConversationMessageView message = mAdapter.getSelectedMessage();
        clearSelectedMessage();
        if (message != null) {
            // The dialog gets the message's local id under the key message_id.
            TagsDialog.newInstance("message_id", message.getLocalId()).show(getParentFragmentManager(), "tag");
        }
    }

    /**
     * Opens at the searched message, the first unread one, or the newest one.
     */
    private void seekToInitialMessage() {
        // Result mode wins over first-unread; without a target id it falls through to the other
        // cases.
        if (mResultMode && mMessageToScrollToId != null) {
            new LoadSelectedMessageAndSeekTask(this, mConversationId).execute(mMessageToScrollToId);
        } else if (mSeekToFirstUnread) {
            GetFirstUnreadOperation operation = new GetFirstUnreadOperation(MainApplication.getAppContext(), MainApplication.getActiveUserContext(),
                    mConversationId, null, new OperationCallback<MessageModel>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(MessageModel firstUnread, Exception e) {
                    // The operation can finish after the fragment is detached; in that case
                    // nothing is loaded.
                    if (!isAdded()) {
                        return;
                    }
                    if (firstUnread != null) {
                        loadAtMessage(firstUnread);
                    } else {
                        // A null firstUnread, whether there is no unread message or the lookup
                        // failed, opens the list at the newest message.
                        seekToLast();
                    }
                }
            });
            operation.registerFor(this);
            operation.execute();
        } else {
            seekToLast();
        }
    }

    private void updateScrollFab() {
        // Null before the views are bound; in that case nothing is updated.
        if (mScrollToFAB == null) {
            return;
        }
        boolean atBottom = isScrolledToBottom();
        if (atBottom) {
            // Reaching the bottom clears the count.
            mNewMessageCount = 0;
        }
        mScrollToFAB.setVisibility(atBottom ? View.GONE : View.VISIBLE);
        // The arrow shows only while scrolled up with no new messages; otherwise the count
        // replaces it. For example, scrolled up with 4 new messages: the button is visible, the
        // arrow hidden and "4" shown.
        mScrollToBottomIV.setVisibility(atBottom || mNewMessageCount > 0 ? View.GONE : View.VISIBLE);
        mScrollUnreadCountTV.setText(String.valueOf(mNewMessageCount));
        mScrollUnreadCountTV.setVisibility(!atBottom && mNewMessageCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void launchConversationProfile() {
        ConversationProfileFragment fragment = new ConversationProfileFragment();
        fragment.setConversationId(mConversationId);
        fragment.setVisibleSubject(getTitle().first);
        fragment.setIsModerator(mModerator);
        fragment.setIsMuted(mIsConversationMuted);
        fragment.setIsArchived(mIsConversationArchived);
        fragment.setIsRemoved(mIsConversationRemoved);
        // Passed only when known; otherwise the profile keeps its own value.
        if (mMemberId != null) {
            fragment.setMemberId(mMemberId);
        }
        launchFragment(fragment, "Conversation Profile");
    }
}
