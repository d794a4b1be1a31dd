/*
 * Implements a conversation's compose bar. It has a text field with @-mention suggestions, an
 * attachment tray capped at MAX_ATTACHMENT_COUNT, an expiration picker and a send button.
 * setupControl must run first, because it stores the conversation id and host that loadDraft,
 * execute, getActivity and every click handler depend on. Text, mentions, expiration and
 * attachment count are kept on a lazily created draft MessageModel, and saves and sends work on
 * clones produced by prepareToSave. Picked media becomes AttachmentSource items that pass through
 * an optional draft save and SavePartialAttachmentTask into mAttachmentsMap, which
 * refreshAttachmentsView redraws. A TextWatcher keeps mention offsets in step with edits, detects
 * an @-word to filter members, and onSelectedMember rewrites the text with a bold mention span.
 */
package co.eldenor.android.messenger.common.component;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.attachment.AttachmentHelper;
import co.eldenor.android.messenger.attachment.AttachmentImporter;
import co.eldenor.android.messenger.common.activity.AbstractAsyncActivity;
import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.image.model.ThumbPlaceholder;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.mentions.adapter.MentionsRecyclerViewAdapter;
import co.eldenor.android.messenger.mentions.adapter.listener.SelectedMemberListener;
import co.eldenor.android.messenger.message.ExpirationDialogUtil;
import co.eldenor.android.messenger.message.OnSendListener;
import co.eldenor.android.messenger.message.UriImporter;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.messenger.operation.BaseOperation;
import co.eldenor.android.messenger.operation.DeleteAttachmentsTask;
import co.eldenor.android.messenger.operation.DeleteMessageTask;
import co.eldenor.android.messenger.operation.LoadConversationMemberOperation;
import co.eldenor.android.messenger.operation.LoadDraftAttachmentsOperation;
import co.eldenor.android.messenger.operation.LoadDraftMessageOperation;
import co.eldenor.android.messenger.operation.SaveDraftMessageOperation;
import co.eldenor.android.messenger.operation.SavePartialAttachmentTask;
import co.eldenor.android.messenger.operation.SendMessageTask;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.DateUtils;
import co.eldenor.android.messenger.utils.SystemUiHelper;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.attachment.AttachmentIdSource;
import co.eldenor.android.sdk.attachment.AttachmentSource;
import co.eldenor.android.sdk.attachment.AttachmentSourceFactory;
import co.eldenor.android.sdk.attachment.AttachmentTextSource;
import co.eldenor.android.sdk.attachment.AttachmentUriSource;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.MessageAttachmentModel;
import co.eldenor.android.sdk.model.api.MessageMentionModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.view.ConversationMemberView;
import co.eldenor.android.sdk.operation.MessageOperations;
import co.eldenor.android.sdk.util.BundleUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiMessage;
import co.eldenor.client.api.ApiMessageMention;
import co.eldenor.messenger.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SelectedMemberListener so the mentions adapter, which receives this instance, can
 * report the member tapped in the suggestion list back to onSelectedMember.
 */
public class MessageComposeComponent extends LinearLayout implements SelectedMemberListener {

    private static final String TAG = MessageComposeComponent.class.getSimpleName();
    /**
     * Wildcard MIME type, so the device picker opened by the file button accepts files of any
     * type.
     */
    private static final String MIME_TYPE_FILTER = "*/*";

    //  Maximum number of attachments per message.
    public static final int MAX_ATTACHMENT_COUNT = 4;

    /**
     * Bound by ButterKnife.bind in init after the layout is inflated into this view; these fields
     * stay null until then.
     */
    @BindView(R.id.camera_btn)
    ImageButton mCameraButton;

    @BindView(R.id.file_btn)
    ImageButton mFileButton;

    @BindView(R.id.library_btn)
    ImageButton mLibraryButton;

    @BindView(R.id.send_btn)
    ImageButton mSendButton;

    @BindView(R.id.send_prog)
    ProgressBar mSendButtonSpinner;

    @BindView(R.id.expiration_btn)
    ImageButton mExpirationButton;

    @BindView(R.id.attachment_btn)
    ImageButton mAttachmentButton;

    @BindView(R.id.attachment_counter)
    TextView mAttachmentCounter;

    @BindView(R.id.control_area)
    LinearLayout mControlArea;

    @BindView(R.id.attachment)
    FrameLayout mAttachmentButtonArea;

    @BindView(R.id.attachment_list_label)
    TextView mAttachmentLabelTV;

    @BindView(R.id.attachments_header)
    TextView mAttachmentsSizeText;

    @BindView(R.id.attachments)
    LinearLayout mAttachmentsArea;

    @BindView(R.id.attachments_list)
    LinearLayout mAttachmentsList;

    @BindView(R.id.mentions_button_holder)
    LinearLayout mControlButtonArea;

    @BindView(R.id.frame)
    FrameLayout mFrame;

    @BindView(R.id.message_edit)
    EditText mNewMessageEditText;

    @BindView(R.id.mentions_frame)
    FrameLayout mMentionsFrame;

    @BindView(R.id.mentions_recycle_view)
    RecyclerView mMentionsRecyclerView;

    /**
     * Set by resetText just before it calls setText, so the onTextChanged callback fired by that
     * programmatic change is skipped once and then cleared.
     */
    private boolean mSkipChange;

    /**
     * Context passed to the constructor; used for inflating previews, toasts and the mentions
     * adapter.
     */
    private Context mContext;

    /**
     * Host given to setupControl; getActivity prefers it over the fragment's activity.
     */
    private BaseToolbarActivity mActivity;

    private BaseFragment mFragment;

    /**
     * Null when no active user existed at init time; updateActiveUser replaces it, and
     * allowedToAttach blocks every attach button while it is null.
     */
    private AttachmentImporter mAttachmentCapturer;

    /**
     * -1 means setupControl has not run yet, and loadDraft returns without doing anything in that
     * state.
     */
    private long mConversationId = -1;

    /**
     * Starts empty and is shared with the mentions adapter; loadConversationMembers swaps in the
     * loaded list, and onResume reloads while it is empty.
     */
    private List<ConversationMemberView> mConversationMembers = new ArrayList<>();

    /**
     * Null means no expiration; sendMessage rejects a value that is no longer in the future.
     */
    private Date mExpirationDate;

    /**
     * Insertion-ordered map from attachment model to its preview view, so previews are redrawn in
     * the order they were added; while an upload runs, the key is an empty placeholder model.
     */
    private Map<MessageAttachmentModel, FrameLayout> mAttachmentsMap;

    private MentionsRecyclerViewAdapter mMentionsRecyclerViewAdapter;

    private String mCurrentMentionText;

    /**
     * Index of the '@' that starts the mention being typed, or -1 when none.
     */
    private int mStartMention = -1;

    /**
     * Mention built by onSelectedMember and consumed by the very next onTextChanged, which inserts
     * it into the draft's mention list.
     */
    private ApiMessageMention mMentionToAdd = null;

    /**
     * Maps a member's user id to true when the full display name should be used in a mention, or
     * false when only the first word should be; built by setupMemberUsernameMap.
     */
    private Map<Long, Boolean> mMapUserNameMap = new HashMap<>();
    /**
     * Last filter applied to the mentions list; afterTextChanged refilters only when the new text
     * differs from it.
     */
    private String mFilterText;

    private OnSendListener mOnSendListener;

    /**
     * Draft holding the current text, mentions, attachment count and expiration; created lazily by
     * getDraft and replaced by the saved copy after each save.
     */
    private MessageModel mDraftMessage;

    /**
     * True when the control area was hidden by the user or after a send; refreshAttachmentsView
     * uses it to decide whether to reopen the area.
     */
    private boolean mClosedByUser;

    /**
     * Attachment count at the moment the user closed the control area; a different count later
     * makes refreshAttachmentsView reopen it.
     */
    private int mClosedByUserCount;

    /**
     * Ensures attachments shared from outside are pulled from AttachmentHelper only once for this
     * component.
     */
    private boolean mExternalAttachmentsAdded;

    public MessageComposeComponent(Context context) {
        super(context);
        init(context);
    }

    public MessageComposeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessageComposeComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors: it inflates the compose layout into this view, binds the
     * fields, and creates the importer for the active user when one exists.
     */
    private void init(Context context) {
        mContext = context;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_message_composer, this);
        ButterKnife.bind(this);

        SdkContext sdk =  MainApplication.getActiveUserContext();

        // Without an active user, the importer stays null until updateActiveUser supplies a
        // signature.
        if (sdk != null) {
            mAttachmentCapturer = new AttachmentImporter(sdk.getUserId());

        } else {
            Log.w(TAG, "Resuming MessageComposeComponent with null active user context");
        }

        // A LinkedHashMap keeps the previews in selection order when refreshAttachmentsView
        // rebuilds the list.
        mAttachmentsMap = new LinkedHashMap<>();
    }

    /**
     * Synchronized so concurrent user-change calls cannot race on the importer. The importer is
     * rebuilt only when none exists or its user id differs from the given signature, so repeated
     * calls for the same user keep the existing instance.
     */
    public synchronized void updateActiveUser(String signature) {
        if (mAttachmentCapturer == null || !mAttachmentCapturer.getSdkUserId().equals(signature)) {
            Log.d(TAG,  "Replacing attachment importer on active user change");
            mAttachmentCapturer = new AttachmentImporter(signature);
        }
    }

    /**
     * Must be called before the component is used. It records the conversation and host, then
     * wires listeners and the mentions list, and starts with suggestions hidden.
     */
    public void setupControl(long conversationId, AbstractAsyncActivity activity, BaseFragment fragment) {
        mConversationId = conversationId;
        mFragment = fragment;
        mActivity = activity;

        // Multi-line short-message text with sentence capitalisation and autocomplete, so line
        // breaks stay in the message text.
        mNewMessageEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Listeners are attached only here, so the buttons and the text watcher do nothing until
        // setupControl runs.
        setupListeners();

        setUpMentionsRecyclerView();

        hideMentionsSection();
    }

    public void setOnSendListener(OnSendListener listener) {
        mOnSendListener = listener;
    }

    /**
     * Restores the selected look of the expiration button after the view is recreated, and loads
     * members only while the list is null or empty.
     */
    public void onResume() {
        if (mExpirationDate != null) {
            mExpirationButton.setSelected(true);
        }

        if (mConversationMembers == null || mConversationMembers.size() == 0) {
            loadConversationMembers();
        }
    }

    /**
     * Hides the soft keyboard when the host pauses, if a host activity can be resolved.
     */
    public void onPause() {
        if (getActivity() != null) {
            SystemUiHelper.hideKeyboard(getActivity());
        }
    }

    public MessageModel getDraftMessage() {
        return mDraftMessage;
    }

    /**
     * Rebuilds the attachment previews without clearing the draft, because
     * refreshComposeArea(false) skips the reset branch.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        refreshComposeArea(false);
    }

    /**
     * Handles a picker or camera result. Cancelled results are ignored, any failure is logged and
     * reported to Crashlytics, and the shared AttachmentHelper state is cleared afterwards whether
     * or not the call succeeds.
     */
    public void onAttachmentCapture(int requestCode, int resultCode, Intent resultData, Uri imageUri) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        try {
            List<AttachmentSource> selectedItems = handleAttachmentCapture(requestCode, resultData, imageUri);
            if (CollectionUtils.isNotEmpty(selectedItems)) {
                addAttachments(selectedItems);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling captured attachment(s)", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            AttachmentHelper.clear();
        }
    }

    /**
     * With goToCompose true, everything is reset for a new message: mentions, text, expiration,
     * attachments and the counter. Either way the attachment area is redrawn.
     */
    private void refreshComposeArea(boolean goToCompose) {
        if (goToCompose) {
            // Mentions are cleared and the mention state is reset before setText(""), so the
            // text-change callback it triggers has no mentions left to shift or remove.
            getMentions().clear();
            resetAllMentionItems();
            mNewMessageEditText.setText("");
            mExpirationDate = null;
            mExpirationButton.setSelected(false);
            mAttachmentsMap.clear();
            AttachmentHelper.clear();
            updateAttachmentCounter();
        }

        refreshAttachmentsView();
    }

    /**
     * Rebuilds the preview list from mAttachmentsMap, hides each preview's spinner, totals the
     * file sizes, and updates the header label, the area visibility and the counter; an empty map
     * simply hides the area.
     */
    private void refreshAttachmentsView() {
        mAttachmentsList.removeAllViews();
        if (mAttachmentsMap.isEmpty()) {
            mAttachmentsArea.setVisibility(View.GONE);
            return;
        }

        View attachmentView;
        MessageAttachmentModel attachment;

        // Sizes are summed in an int. For example, files of 1500 and 2500 bytes give 4000, which
        // humanReadableByteCount formats for the header.
        int totalBytes = 0;
        Iterator mapVals = mAttachmentsMap.keySet().iterator();
        while (mapVals.hasNext()) {
            attachment = (MessageAttachmentModel) mapVals.next();
            attachmentView = mAttachmentsMap.get(attachment);
            mAttachmentsList.addView(attachmentView);

            // Every view redrawn here has its loading spinner hidden, placeholders included.
            if (attachmentView != null) {
                ProgressBar loading =  attachmentView.findViewById(R.id.loading_spinner);
                loading.setVisibility(GONE);
            }

            if (attachment != null && attachment.getFileSize() != null) {
                totalBytes += attachment.getFileSize();
            }
        }

        String totalSize = StringUtils.humanReadableByteCount(totalBytes);
        mAttachmentsSizeText.setText(totalSize);
        // Plural resource chosen by the attachment count, so the label matches one versus many.
        String label = getResources().getQuantityString(R.plurals.attachment, mAttachmentsMap.size());

        mAttachmentLabelTV.setText(label);
        // Reopens a hidden control area unless the user closed it and the count is unchanged. For
        // example, if the user closed it with 2 attachments and a third arrives, 3 is not 2, so
        // the area reopens.
        if (mControlArea.getVisibility() == View.GONE &&
                (!mClosedByUser || mClosedByUserCount != mAttachmentsMap.size())) {
            mClosedByUser = false;
            mControlArea.setVisibility(VISIBLE);
        }

        mAttachmentsArea.setVisibility(mAttachmentsMap.isEmpty() ? GONE : VISIBLE);

        updateAttachmentCounter();
    }

    /**
     * Deletes every attachment in the tray that has a local id through a background task;
     * placeholders without ids are left out, and nothing runs when there are none.
     */
    public void deleteAllAttachments() {
        List<Long> attachmentIds = getAttachmentIdsToDelete();
        if (attachmentIds.size() > 0) {
            DeleteAttachmentsTask task = new DeleteAttachmentsTask(MainApplication.getActiveUserContext(), attachmentIds);
            task.execute();
        }
    }
    /**
     * Collects local ids from the map keys, skipping placeholder models that have not been saved
     * yet.
     */
    private List<Long> getAttachmentIdsToDelete() {
        List<Long> attachmentIds = new ArrayList<>();
        Iterator mapVals = mAttachmentsMap.keySet().iterator();
        while (mapVals.hasNext()) {
            MessageAttachmentModel messageAttachmentModel = (MessageAttachmentModel) mapVals.next();
            if (messageAttachmentModel.getLocalId() == null) {
                continue;
            }
            attachmentIds.add(new Long(messageAttachmentModel.getLocalId()));
        }
        return attachmentIds;
    }

    /**
     * Asks for confirmation, then removes the attachment from the tray and deletes its stored
     * record by local id. Without a host activity the dialog cannot be shown, so nothing happens.
     */
    private void deleteAttachment(MessageAttachmentModel messageAttachmentModel) {
        AbstractAsyncActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Dismiss attachment")
                .setMessage("Would you like to dismiss the attachment?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The map entry is removed first so that the redraw below no longer
                        // includes this preview.
                        mAttachmentsMap.remove(messageAttachmentModel);

                        DeleteAttachmentsTask task = new DeleteAttachmentsTask(
                                MainApplication.getActiveUserContext(), new Long(messageAttachmentModel.getLocalId()));
                        task.execute();

                        updateAttachmentCounter();
                        refreshAttachmentsView();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Resolves the host activity: the one given to setupControl if set, otherwise the fragment's
     * activity, otherwise null. Callers treat null as "not attached" and skip their work.
     */
    private AbstractAsyncActivity getActivity() {
        if (mActivity != null) {
            return (AbstractAsyncActivity)mActivity;
        }
        else if (mFragment != null) {
            return (AbstractAsyncActivity)mFragment.getActivity();
        }

        return null;
    }

    /**
     * Turns a picker result into attachment sources according to the request code labelled in each
     * branch. Any other code is logged and yields null, which addAttachments treats as nothing
     * selected.
     */
    private List<AttachmentSource> handleAttachmentCapture(int requestCode, Intent resultData, Uri imageUri) {
        List<AttachmentSource> selectedItems;

        switch (requestCode) {
            // camera capture
            case 108: {
                if (mAttachmentCapturer != null) {
                    // Camera permissions granted on the output URI are revoked before the captured
                    // file is wrapped as a source.
                    mAttachmentCapturer.revokeCameraPermissions(imageUri);
                }
                AttachmentSource source = new AttachmentUriSource(imageUri);
                selectedItems = Collections.singletonList(source);
                break;
            }

            // device picker
            case 109: {
                // The device-picker result intent is handed to AttachmentSourceFactory, which
                // builds one source per returned item.
                AttachmentSourceFactory factory = new AttachmentSourceFactory();
                selectedItems = factory.create(resultData);
                break;
            }

            // library picker
            case 110: {
                selectedItems = handleGalleryCaptureResult(resultData);
                break;
            }

            default: {
                selectedItems = null;
                Log.w(TAG, "Unknown request code encountered: " + requestCode);
            }
        }

        return selectedItems;
    }

    /**
     * Library picks arrive as an array of attachment ids plus the SDK user id in the extras. One
     * id source is built per id, and null is returned when the context or the ids are missing or
     * empty.
     */
    private List<AttachmentSource> handleGalleryCaptureResult(Intent data) {
        Bundle bundle = data.getExtras();
        SdkContext sdk = SdkContext.getInstance(BundleUtils.extractSdkUserId(bundle));
        long[] ids = data.getLongArrayExtra("extra_selected_attachments");

        List<AttachmentSource> attachments = null;
        if (sdk != null && ids != null && ids.length > 0) {
            attachments = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                AttachmentSource selectedItem = new AttachmentIdSource(sdk, ids[i]);
                attachments.add(selectedItem);
            }
        }

        return attachments;
    }

    /**
     * Sorts the picked items into text sources and everything else, dropping nulls, so text goes
     * into the message body and the rest becomes attachments.
     */
    private void splitAttachments(List<AttachmentSource> selectedItems,
                                  List<AttachmentTextSource> textAttachments,
                                  List<AttachmentSource> mediaAttachments) {

        for (AttachmentSource item : selectedItems) {
            if (item != null) {
                if (item instanceof AttachmentTextSource) {
                    textAttachments.add((AttachmentTextSource) item);
                }
                else {
                    mediaAttachments.add(item);
                }
            }
        }
    }

    /**
     * Entry point for new picks: text sources are merged into the message body first, then media
     * sources start the attachment upload path.
     */
    public void addAttachments(List<AttachmentSource> selectedItems) {
        if (CollectionUtils.isEmpty(selectedItems)) {
            return;
        }

        ArrayList<AttachmentTextSource> textAttachments = new ArrayList<>();
        ArrayList<AttachmentSource>  mediaAttachments = new ArrayList<>();

        splitAttachments(selectedItems, textAttachments, mediaAttachments);
        addTextAttachments(textAttachments);
        addMediaAttachments(mediaAttachments);
    }

    /**
     * Pulls attachments shared from outside, once per component. If the first item is media and
     * the tray already holds MAX_ATTACHMENT_COUNT items, the whole batch is refused with a toast.
     */
    public void addExternalAttachments() {
        if (!mExternalAttachmentsAdded) {
            List<AttachmentSource> selectedItems = AttachmentHelper.getAllAttachments(true);
            if (selectedItems != null) {
                // Only the first item's type is checked here to decide between refusing and adding
                // the batch.
                if (!(selectedItems.get(0) instanceof AttachmentTextSource) &&
                        mAttachmentsMap.size() >= MAX_ATTACHMENT_COUNT) {
                    showTooManyAttachmentsToast();
                }
                else {
                    addAttachments(selectedItems);
                    refreshAttachmentsView();
                }
            }
            mExternalAttachmentsAdded = true;
        }
    }

    /**
     * Joins shared text to the message with a blank line between them. For example, "Hi" plus
     * "link" gives "Hi\n\nlink", while a blank message just becomes "link".
     */
    private String appendTextAttachmentText(String messageText, String txt) {
        if (StringUtils.isBlank(messageText)) {
            messageText = txt;
        }
        else {
            messageText += "\n\n" + txt;
        }

        return messageText;
    }

    /**
     * Appends each non-null text source's description to the trimmed current text, writes the
     * result back into the field, and returns how many were appended; an empty or null list leaves
     * the field untouched.
     */
    private int addTextAttachments(List<AttachmentTextSource> textAttachments) {
        int textAttachmentCount = 0;

        if (CollectionUtils.isNotEmpty(textAttachments)) {
            // getMessageText returns null for an empty field, which appendTextAttachmentText
            // treats as blank, so the first description becomes the whole text.
            String messageText = getMessageText(mNewMessageEditText);
            if (messageText != null) {
                messageText = messageText.trim();
            }

            for (AttachmentTextSource item : textAttachments) {
                if (item != null) {
                    textAttachmentCount += 1;
                    messageText = appendTextAttachmentText(messageText, item.getDescription());
                }
            }
            mNewMessageEditText.setText(messageText);
        }

        return textAttachmentCount;
    }
    /**
     * Starts the uploads for media picks. When the draft has never been stored (no ref), it is
     * saved first and the uploads begin in the save callback using the saved draft; otherwise they
     * begin immediately.
     */
    private void addMediaAttachments(List<AttachmentSource> mediaAttachments) {

        if (CollectionUtils.isEmpty(mediaAttachments)) {
            return;
        }

        if (mAttachmentsMap.size() + mediaAttachments.size() > MAX_ATTACHMENT_COUNT) {
            showAttachmentCountException();
        }

        // Captured as a final local so the save callback uses the same user context that was
        // active when the picks arrived.
        final SdkContext sdk =  MainApplication.getActiveUserContext();
        MessageModel messageModel = getDraft();
        // an unsaved draft has to be stored before attachments can reference it
        if (messageModel != null && messageModel.getRef() == null) {
            // prepareToSave returns a clone carrying the current text; the saved result then
            // replaces mDraftMessage, so the uploads reference the stored draft.
            messageModel = prepareToSave();
            if (messageModel == null) {
                return;
            }

            SaveDraftMessageOperation saveDraftOperation =
                    new SaveDraftMessageOperation(MainApplication.getAppContext(), mConversationId,
                            messageModel, new OperationCallback<MessageModel>() {
                        @Override
                        public void onPreExecute() {
                            showSpinner();
                        }
                        @Override
                        public void onPostExecute(MessageModel savedMessage, Exception e) {
                            if (e != null) {
                                ToastUtils.showExceptionToast(EldeNorOrm.context(), e);
                            }

                            if (savedMessage != null) {
                                mDraftMessage = savedMessage;
                                addValidAttachments(sdk, mDraftMessage, mediaAttachments);
                            }

                            hideSpinner();
                        }
                    });
            execute(saveDraftOperation);
        }
        else {
            // Reached when the draft already has a ref, or when there is no draft at all; in the
            // second case addValidAttachments skips every item.
            addValidAttachments(sdk, getDraft(), mediaAttachments);
        }
    }

    /**
     * Long toast naming the attachment cap, shown when a batch of picks would push the tray past
     * MAX_ATTACHMENT_COUNT.
     */
    private void showAttachmentCountException() {
        final String message = "Number of attachments cannot exceed " + String.valueOf(MAX_ATTACHMENT_COUNT);
        ToastUtils.showLongToast(EldeNorOrm.context(), message);
    }

    /**
     * Starts one upload per usable source. Null items are skipped, sources whose load FAILED raise
     * the corrupted-attachment message one at a time, and nothing is uploaded without a draft.
     */
    private void addValidAttachments(SdkContext sdk, MessageModel messageModel, List<AttachmentSource> mediaAttachments) {
        for (AttachmentSource attachment : mediaAttachments) {

            if (attachment == null) {
                continue;
            }

            if (attachment.getState() != AttachmentSource.LoadState.FAILED) {
                if (messageModel != null) {
                    handleAttachmentSelection(sdk, messageModel, attachment);
                }
            }
            else {
                AttachmentHelper.showCorruptedException(1);
            }
        }
    }

    /**
     * Adds an empty placeholder model with a spinner preview straight into the tray so the user
     * sees progress, opens the control area, then starts the save that later replaces the
     * placeholder.
     */
    private void handleAttachmentSelection(SdkContext sdk, MessageModel messageModel, AttachmentSource selectedItem) {
        MessageAttachmentModel messageAttachmentModel = new MessageAttachmentModel();

        FrameLayout attachmentView = createMediaPreviewView(null);
        mAttachmentsMap.put(messageAttachmentModel, attachmentView);
        mAttachmentsList.addView(attachmentView);

        showControlArea();

        createAttachment(sdk, messageModel, messageAttachmentModel, selectedItem);
    }

    /**
     * Callback for the full-save phase of SavePartialAttachmentTask; it only shows and hides the
     * send spinner, and the tray is updated by the partial-save callback instead.
     */
    private OperationCallback<MessageAttachmentModel> saveFullAttachmentCallback() {
        return new OperationCallback<MessageAttachmentModel>() {
            @Override
            public void onPreExecute() {
                showSpinner();
            }

            @Override
            public void onPostExecute(MessageAttachmentModel parameter, Exception e) {
                hideSpinner();
            }
        };
    }

    /**
     * Runs SavePartialAttachmentTask for one source against the draft. When it finishes, the
     * placeholder entry is replaced by the saved model, or dropped with a toast when nothing was
     * saved.
     */
    private void createAttachment(SdkContext sdk,
                                  MessageModel messageModel,
                                  MessageAttachmentModel messageAttachmentModel,
                                  AttachmentSource attachmentSource) {

        MainApplication context = MainApplication.getAppContext();
        SavePartialAttachmentTask createAttachmentTask =
                new SavePartialAttachmentTask(context, sdk, messageModel, attachmentSource,
                        saveFullAttachmentCallback(), new OperationCallback<MessageAttachmentModel>() {

                    @Override
                    public void onPreExecute() {
                        showSpinner();
                    }

                    @Override
                    public void onPostExecute(MessageAttachmentModel attachmentModel, Exception e) {
                        // The placeholder is removed in every outcome, so a failed save leaves no
                        // stuck spinner in the tray.
                        mAttachmentsMap.remove(messageAttachmentModel);
                        if (attachmentModel == null) {
                            // Uses the exception's message when it has one, and a generic
                            // validation message otherwise.
                            if (e != null && !StringUtils.isBlank(e.getMessage())) {
                                ToastUtils.showShortToast(mContext, e.getMessage());
                            }
                            else {
                                ToastUtils.showShortToast(mContext, "Failed to validate selected attachment");
                            }
                        } else {
                            // A saved model with a non-zero size, a content type and a linked
                            // message gets a preview with its thumbnail; any other saved model is
                            // deleted from storage by local id.
                            if (isValidAttachment(attachmentModel)) {
                                FrameLayout view = createMediaPreviewView(attachmentModel);
                                setImageBitmap(view, attachmentModel);
                                mAttachmentsMap.put(attachmentModel, view);
                            } else {
                                DeleteAttachmentsTask task = new DeleteAttachmentsTask(MainApplication.getActiveUserContext(), new Long(attachmentModel.getLocalId()));
                                task.execute();
                            }
                        }

                        // Redrawn in every outcome so the list, total size and counter match the
                        // map.
                        refreshAttachmentsView();
                    }
                });

        execute(createAttachmentTask);
    }

    /**
     * Treats an attachment as usable only when it has a non-zero file size, a content type and a
     * linked message.
     */
    private boolean isValidAttachment(MessageAttachmentModel attachment) {
        return !(attachment.getFileSize() == 0 || attachment.getContentType() == null || attachment.getMessage() == null);
    }

    /**
     * Shows the stored thumbnail, or a placeholder bitmap chosen by content type when there are no
     * thumbnail bytes.
     */
    private void setImageBitmap(FrameLayout view, MessageAttachmentModel attachment) {
        ImageView imageView = view.findViewById(R.id.attachments_image);
        if (attachment.getThumbnailBytes() == null || attachment.getThumbnailBytes().length == 0) {
            Bitmap placeholder = ThumbPlaceholder.asBitmap(mContext.getResources(), attachment.getContentType());
            imageView.setImageBitmap(placeholder);
        }
        else {
            imageView.setImageBitmap(attachment.getThumbnail());
        }
    }

    /**
     * Inflates a preview without attaching it to a parent; callers add it to the list. Tapping it
     * offers deletion only for a saved model with a local id, so placeholder previews built with
     * null ignore taps.
     */
    private FrameLayout createMediaPreviewView(final MessageAttachmentModel messageAttachmentModel) {
        FrameLayout imageView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.compose_attachment_preview, null, false);

        ImageView attachmentsPreview = imageView.findViewById(R.id.attachments_image);
        ProgressBar loadingSpinner = imageView.findViewById(R.id.loading_spinner);

        loadingSpinner.setVisibility(VISIBLE);
        attachmentsPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageAttachmentModel != null && messageAttachmentModel.getLocalId() != null) {
                    deleteAttachment(messageAttachmentModel);
                }
            }
        });

        return imageView;
    }

    /**
     * Returns the draft's own mention list, creating and storing an empty one if needed, so
     * callers' edits land on the draft. Without a draft, a throwaway empty list is returned.
     */
    private List<ApiMessageMention> getMentions() {
        ApiMessage apiMessage = getDraft();
        if (apiMessage == null) {
            return new ArrayList<>();
        }

        List<ApiMessageMention> mentions = apiMessage.getMentions();
        if (mentions == null) {
            mentions = new ArrayList<>();
            apiMessage.setMentions(mentions);
        }

        return mentions;
    }

    /**
     * Wires the attach buttons, the expiration picker, the send button and the text watcher that
     * tracks mentions.
     */
    private void setupListeners() {
        setupControlListeners();

        mExpirationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbstractAsyncActivity activity = getActivity();
                // The send check uses the full cap, so sending is blocked only when more than
                // MAX_ATTACHMENT_COUNT attachments are present.
                if (activity == null || !checkAttachmentLimit(MAX_ATTACHMENT_COUNT)) {
                    return;
                }

                // After a send is accepted, the control area is closed, the compose area is reset
                // for a new message, and a message-list host scrolls to the bottom.
                if (doSendMessage()) {
                    hideControlArea();
                    refreshComposeArea(true);
                    if (mFragment instanceof MessageListFragment) {
                        MessageListFragment fragment = (MessageListFragment) mFragment;
                        fragment.loadAtBottom();
                    }
                }
            }
        });

        // Keeps the draft's mentions aligned with the text and works out whether the user is
        // typing a new @-mention.
        mNewMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before,
                                      int count) {

                // Ignores the single callback caused by resetText's own setText, so re-applying
                // spans does not shift or remove mentions a second time.
                if (mSkipChange) {
                    mSkipChange = false;
                    return;
                }

                ApiMessageMention currentMention = null;
                // A pending mention from onSelectedMember is inserted instead of running the shift
                // logic, because its setText replaces the whole text.
                if (mMentionToAdd != null) {
                    currentMention = addMentionToList(count, before);
                } else {
                    List<ApiMessageMention> mentions = getMentions();
                    // Walks mentions from last to first, so a removal does not disturb the indexes
                    // still to be visited and the break below leaves earlier mentions untouched.
                    for (int index = mentions.size() - 1; index >= 0; index--) {
                        ApiMessageMention mention = mentions.get(index);
                        int mentionTextEnd = mention.getStart() + mention.getLength();

                        // A mention starting at or after the end of the replaced range moves by
                        // count minus before. For example, typing one character at 3 (start 3,
                        // before 0, count 1) moves a mention at 10 to 11.
                        if (mention.getStart() >= (start + before)) {
                            int mentionStart = mention.getStart() + count - before;
                            mention.setStart(mentionStart);
                            Log.d(TAG, "shifted mention at pos: " + index);
                        } else if (mentionTextEnd > start && mentionTextEnd != cs.length()) {
                            mentions.remove(index);
                            resetAllMentionItems();
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(cs.toString());
                            resetText(spannableStringBuilder);
                            Log.d(TAG, "removed mention at pos: " + index);
                        } else {
                            currentMention = mention;
                            break;
                        }
                    }
                }

                setMemberVariablesForMention(currentMention, cs, start);
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // While an @-word is in progress, the member list is filtered by its text after
                // the '@'; once it ends, all mention typing state is cleared.
                if ((mCurrentMentionText != null) && (mCurrentMentionText.length()> 0)) {
                    String filterText = mCurrentMentionText.substring(1).toLowerCase();
                    // Refilters only when the filter text changed or no filter is set, so
                    // cursor-only changes do not rebuild the list.
                    if (StringUtils.isBlank(mFilterText) || !mFilterText.equals(filterText)) {

                        List<ConversationMemberView> filteredMembers = Collections.emptyList();
                        boolean validMention = isValidMention(editable.toString());
                        // An '@' inside a word gives an empty filter and hides the suggestions.
                        mFilterText = validMention ? filterText : "";
                        if (validMention) {
                            filteredMembers = filteredMembersByText(mFilterText);
                        }
                        if (!filteredMembers.isEmpty()) {
                            showMentionsSection();
                        } else {
                            hideMentionsSection();
                        }
                        mMentionsRecyclerViewAdapter.setMembersList(filteredMembers);
                    }
                } else {
                    resetAllMentionItems();
                }
            }
        });
    }

    private boolean isValidMention(String value) {
        if (mStartMention == 0) {
            return true;
        }

        try {
            return (mStartMention > 0
                    && value.length() > 0
                    && Character.isWhitespace(value.charAt(mStartMention -1)));
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Finds the '@' nearest before the cursor and stores the mention text from it up to the
     * cursor, unless that '@' belongs to the existing mention under the cursor or the text is too
     * long or has too many spaces.
     */
    private void setMemberVariablesForMention(ApiMessageMention mentionUnderCursor, CharSequence cs, int start) {
        // The end index is the later of the change start and the cursor, capped at the text
        // length. For example, in "hi @re" with the cursor at 6, the '@' is at 3 and the mention
        // text is "@re".
        int lastCharIndex = Math.min(cs.length(), Math.max(start, mNewMessageEditText.getSelectionStart()));
        int spaceCount = 0;
        String nonFormattedText = cs.subSequence(0, lastCharIndex).toString();

        mStartMention = nonFormattedText.lastIndexOf('@');
        if (mentionUnderCursor != null) {
            int mentionEnd = mentionUnderCursor.getStart() + mentionUnderCursor.getLength();
            // An existing mention ending after the last '@' means that '@' is part of it, so no
            // new mention is being typed.
            if (mentionEnd > mStartMention) {
                mStartMention = -1;
            }
        }

        mCurrentMentionText = (mStartMention < 0) ? null : nonFormattedText.substring(mStartMention, lastCharIndex);
        if (mCurrentMentionText != null) {
            // set current mention null if it is longer than 20 characters
            if (mCurrentMentionText.length() > 20) {
                mCurrentMentionText = null;
            } else {

                // if mCurrentMentionText has more than 2 spaces, set it to null
                for (int spaceIndex = mCurrentMentionText.length() - 1; spaceIndex > 0; spaceIndex--) {
                    if (mCurrentMentionText.charAt(spaceIndex) == ' ') {
                        spaceCount++;
                    }
                }
                if (spaceCount > 2) {
                    mCurrentMentionText = null;
                }
            }
        }
    }

    /**
     * Inserts the pending mention at the position that keeps the list sorted by start, and shifts
     * later mentions by count minus before. It then clears the pending mention and returns it as
     * the mention under the cursor.
     */
    private ApiMessageMention addMentionToList(int count, int before) {
        List<ApiMessageMention> mentions = getMentions();

        int position = 0;
        for (ApiMessageMention mention : mentions) {
            if (mention.getStart() < mMentionToAdd.getStart()) {
                position += 1;
            } else {
                int mentionStart = mention.getStart() + count - before;
                mention.setStart(mentionStart);
            }
        }
        mentions.add(position, mMentionToAdd);
        ApiMessageMention newMention = mMentionToAdd;
        mMentionToAdd = null;

        Log.d(TAG, "added pending mention at pos: " + position);
        return newMention;
    }

    /**
     * Clears every piece of in-progress mention state and hides the suggestions, which puts the
     * buttons and attachments back in view.
     */
    private void resetAllMentionItems() {
        mStartMention = -1;
        mCurrentMentionText = null;
        mMentionToAdd = null;
        mFilterText = "";
        mSkipChange = false;
        hideMentionsSection();
    }

    /**
     * Shows the attachment area only when the tray holds something.
     */
    private void handleAttachmentVisibility() {
        int visibility = mAttachmentsMap.isEmpty() ? View.GONE : View.VISIBLE;
        mAttachmentsArea.setVisibility(visibility);
    }

    /**
     * Opening the area counts as undoing a user close, so mClosedByUser is cleared.
     */
    private void showControlArea() {
        if (mControlArea.getVisibility() == View.GONE) {
            mClosedByUser = false;
            mControlArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hiding the area marks it as closed by the user, which refreshAttachmentsView then respects.
     */
    private void hideControlArea() {
        if (mControlArea.getVisibility() == View.VISIBLE) {
            mClosedByUser = true;
            mControlArea.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the tray toggle and the camera, file and library buttons; each attach button first
     * passes allowedToAttach.
     */
    private void setupControlListeners() {

        // Toggles the control area. Closing records the current attachment count so a later count
        // change can reopen it, and opening clears that record.
        mAttachmentButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean open = mControlArea.getVisibility() == View.GONE;
                int visibility = open ? View.VISIBLE : View.GONE;

                if (visibility == View.GONE) {
                    mClosedByUser = true;
                    mClosedByUserCount = mAttachmentsMap.size();
                }
                else {
                    mClosedByUser = false;
                    mClosedByUserCount = 0;
                }

                mControlArea.setVisibility(visibility);
                if (mAttachmentCapturer != null) {
                    // With an importer present, the attachment list follows the toggle but stays
                    // hidden while the tray is empty.
                    mAttachmentsArea.setVisibility(mAttachmentsMap.isEmpty() ? View.GONE : visibility);
                }
            }
        });

        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allowedToAttach()) {
                    // The fragment, if there is one, otherwise the host activity, receives the
                    // camera URI; it is cast to UriImporter.
                    UriImporter importer = (UriImporter) (mFragment != null ? mFragment : getActivity());
                    mAttachmentCapturer.attachFromCamera(getActivity(), importer, false);
                }
            }
        });

        mFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system picker for any file type, passing true to
                // attachFromDevicePicker.
                if (allowedToAttach()) mAttachmentCapturer.attachFromDevicePicker(getActivity(), MIME_TYPE_FILTER, true);
            }
        });

        mLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allowedToAttach()) {
                    // The library picker is told how many slots remain. For example, with 1
                    // attachment it receives 4 - 1 = 3.
                    int remainingSlots = MAX_ATTACHMENT_COUNT - mAttachmentsMap.size();
                    mAttachmentCapturer.attachmentFromLibraryPicker(getActivity(), remainingSlots);
                }
            }
        });
    }

    /**
     * Fails with a toast when the tray holds more than limit items. Callers pass
     * MAX_ATTACHMENT_COUNT to gate sending and one less to gate attaching.
     */
    private boolean checkAttachmentLimit(int limit) {
        if (mAttachmentsMap.size() > limit) {
            final String message = "Only " + String.valueOf(MAX_ATTACHMENT_COUNT) + " attachments allowed. Delete some to proceed.";
            ToastUtils.showLongToast(EldeNorOrm.context(), message);
            return false;
        }

        return true;
    }

    /**
     * Attaching needs a host activity, an importer and fewer than MAX_ATTACHMENT_COUNT items. For
     * example, with 4 attached, 4 > 3 blocks it.
     */
    private boolean allowedToAttach() {
        return getActivity() != null && mAttachmentCapturer != null && checkAttachmentLimit(MAX_ATTACHMENT_COUNT - 1);
    }

    /**
     * Shows the expiration dialog seeded with the current date. A chosen date is stored and marks
     * the button selected, while errors go to the host activity.
     */
    private void openDatePicker() {
        AbstractAsyncActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "Parent activity was null");
            return;
        }

        ExpirationDialogUtil.showExpirationDialog(activity, mExpirationDate, new DialogCallback() {
            @Override
            public void onSet(Object selection) {
                mExpirationDate = (Date) selection;
                mExpirationButton.setSelected(true);
            }

            @Override
            public void onException(Exception e) {
                if (getActivity() != null) {
                    getActivity().showException(e);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Returns the view's text, or null when it is empty.
     */
    private <T extends TextView> String getMessageText(T view) {
        return view.length() > 0 ? view.getText().toString() : null;
    }

    /**
     * A send needs some non-blank text or at least one attachment, and no more than
     * MAX_ATTACHMENT_COUNT attachments.
     */
    private boolean isMessageReady() {
        List<MessageAttachmentModel> selectedAttachments = new ArrayList<MessageAttachmentModel>(mAttachmentsMap.keySet());
        if (StringUtils.isBlank(mNewMessageEditText.getText().toString()) &&
                CollectionUtils.isEmpty(selectedAttachments)) {
            Log.d(TAG, "Ignored attempt to send message with no text and no attachments");
            return false;
        }

        if (selectedAttachments.size() > MAX_ATTACHMENT_COUNT) {
            showTooManyAttachmentsToast();
            return false;
        }

        return true;
    }

    /**
     * A draft is sendable when its plain text is not blank or its attachment count is above zero.
     */
    private boolean isValidDraft(MessageModel messageModel) {
        return !StringUtils.isBlank(messageModel.getPlainContent()) ||
                !isAttachmentsBlank(messageModel);
    }

    /**
     * A null attachment count counts as zero.
     */
    private boolean isAttachmentsBlank(MessageModel messageModel) {
        return messageModel.getAttachmentCount() == null || messageModel.getAttachmentCount() == 0;
    }

    /**
     * Runs the text and attachment checks, then hands off to sendMessage, whose result decides
     * whether the compose area is reset.
     */
    private boolean doSendMessage() {
        if (!isMessageReady()) {
            return false;
        }
        return sendMessage();
    }

    /**
     * Swaps the attach icon for a numeric badge while the tray holds anything, and writes the
     * count into the draft so isValidDraft sees attachments.
     */
    private void updateAttachmentCounter() {
        if (mAttachmentButton == null) return;

        int count = mAttachmentsMap.size();
        if (count > 0) {

            // The icon is swapped for the badge only while the icon is still visible, so repeated
            // updates just change the number.
            if (mAttachmentButton.getVisibility() == View.VISIBLE) {
                mAttachmentButton.setVisibility(View.GONE);
                mAttachmentCounter.setVisibility(View.VISIBLE);
            }
            mAttachmentCounter.setText(String.valueOf(count));
        } else {
            mAttachmentButton.setVisibility(View.VISIBLE);
            mAttachmentCounter.setVisibility(View.GONE);
        }

        if (mDraftMessage != null) {
            mDraftMessage.setAttachmentCount(new Long(mAttachmentsMap.size()));
        }
    }

    /**
     * Suggestions are hidden and the control buttons are shown again; the attachment list returns
     * only if it has items.
     */
    private void hideMentionsSection() {
        mControlButtonArea.setVisibility(View.VISIBLE);
        mMentionsFrame.setVisibility(View.GONE);
        mMentionsRecyclerView.setVisibility(View.GONE);
        handleAttachmentVisibility();
    }

    /**
     * Suggestions take the place of the control buttons and the attachment list, and the control
     * area is opened so they are visible.
     */
    private void showMentionsSection() {
        showControlArea();
        mAttachmentsArea.setVisibility(GONE);
        mControlButtonArea.setVisibility(View.GONE);
        mMentionsFrame.setVisibility(View.VISIBLE);
        mMentionsRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Vertical list with dividers, whose adapter starts on the shared member list and reports
     * picks to this component.
     */
    private void setUpMentionsRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mMentionsRecyclerView.setLayoutManager(layoutManager);
        mMentionsRecyclerViewAdapter = new MentionsRecyclerViewAdapter(mContext, mConversationMembers, this);
        mMentionsRecyclerView.setAdapter(mMentionsRecyclerViewAdapter);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(mContext, layoutManager.getOrientation());
        mMentionsRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * A blank filter returns all members. Otherwise a member matches when the lowercased display
     * name contains the filter, which afterTextChanged has already lowercased.
     */
    private List<ConversationMemberView> filteredMembersByText(String filterText) {
        List<ConversationMemberView> filteredList = new ArrayList<>();
        if (StringUtils.isBlank(filterText)) {
            filteredList.addAll(mConversationMembers);
            return filteredList;
        }

        for (ConversationMemberView member : mConversationMembers) {
            String displayName = member.getDisplayName();
            if (displayName.toLowerCase().contains(filterText)) {
                filteredList.add(member);
            }
        }

        return filteredList;
    }

    /**
     * Replaces the typed @-word with the chosen member's name in bold and places the cursor after
     * it. The pending mention is set before setText so the resulting text change records it, and a
     * pick with no mention in progress just hides the list.
     */
    @Override
    public void onSelectedMember(ConversationMemberView selectedMember) {
        if (mCurrentMentionText != null) {
            String mentionText = "@" + getProperDisplayName(selectedMember);
            mMentionToAdd = createMention(mentionText, selectedMember.getUserId(), mStartMention);
            Spanned spannedString = createSpannedString(mentionText);
            int indexPos = updateCursorPos(mentionText, spannedString.toString());
            mNewMessageEditText.setText(spannedString);
            mCurrentMentionText = mentionText;
            mNewMessageEditText.setSelection(indexPos);
        } else {
            hideMentionsSection();
        }
    }

    /**
     * Uses the full display name when the member is marked true or is not in the map, and only the
     * part before the first space when marked false.
     */
    private String getProperDisplayName(ConversationMemberView selectedMember) {
        return mMapUserNameMap.containsKey(selectedMember.getUserId())
                ? mMapUserNameMap.get(selectedMember.getUserId())
                    ? selectedMember.getDisplayName()
                        : selectedMember.getDisplayName()
                            .substring(0, selectedMember.getDisplayName().indexOf(" "))
                                : selectedMember.getDisplayName();
    }

    private int updateCursorPos(String mCurrentMentionText, String nonEditableText) {

        int nextCharIndex = nonEditableText.substring(
                mStartMention + mCurrentMentionText.length(),
                mStartMention + mCurrentMentionText.length() + 1)
                .equals(" ") ? mStartMention + mCurrentMentionText.length() + 1 : mStartMention + mCurrentMentionText.length();

        return nextCharIndex;
    }

    /**
     * Builds a callout mention linked to the chosen user for the active account, starting at the
     * '@' and as long as the inserted text including the '@'.
     */
    private MessageMentionModel createMention(String selectedName, Long selectedUserId, int mStartName) {

        SdkContext sdk =  MainApplication.getActiveUserContext();
        MessageMentionModel messageMentionModel = new MessageMentionModel();
        messageMentionModel.setUser(EldeNorOrm.userModelAccess().getLink(sdk.getUserId(), selectedUserId));
        messageMentionModel.setStart(mStartName);
        messageMentionModel.setLength(selectedName.length());
        messageMentionModel.setCallout(true);

        return messageMentionModel;
    }

    /**
     * Builds the new text with the typed @-word swapped for the chosen name and that name in bold,
     * and re-bolds existing mentions, shifting those after the swap by the length change.
     */
    private Spanned createSpannedString(String displayName) {

        String currentText = mNewMessageEditText.getText().toString();
        int start = mStartMention;
        int mLength = mCurrentMentionText.length();
        int lengthDifference = 0;
        // For example, "hi @re" with start 3 and the typed "@re" of length 3 becomes "hi @Red", so
        // lengthDifference is 1.
        String mNonEditableText = currentText.substring(0, start) + displayName + currentText.substring(start + mLength);
        lengthDifference = mNonEditableText.length() - currentText.length();
        SpannableStringBuilder sb = new SpannableStringBuilder(mNonEditableText);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, (start + displayName.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        List<ApiMessageMention> mentions = getMentions();
        for (ApiMessageMention mention : mentions) {
            int shiftPosition = mention.getStart();
            // Mentions that start after the replaced word move by the length difference; earlier
            // ones keep their offsets.
            if (mention.getStart() > start) {
                shiftPosition += lengthDifference;
            }

            sb.setSpan(new StyleSpan(Typeface.BOLD),
                    shiftPosition,
                    shiftPosition + mention.getLength(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // A mention typed at the very end of the text gets a trailing space, giving "hi @Red " in
        // the example, so further typing starts outside it.
        if (currentText.substring(start + mLength).equals("")) {
            sb.append(" ");
        }

        return sb;
    }

    /**
     * Bolds every stored mention that fits inside the text, writes the text back with the cursor
     * preserved, and flags the change so the watcher skips it.
     */
    private void resetText(Spannable spannable) {
        int selectionPos = mNewMessageEditText.getSelectionStart();

        List<ApiMessageMention> mentions = getMentions();
        for (ApiMessageMention mention : mentions) {
            int start = mention.getStart();
            // Spans that would run past the text end are skipped instead of being set out of
            // bounds.
            if (start + mention.getLength() <= spannable.length()) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                        start,
                        start + mention.getLength(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        mSkipChange = true;
        mNewMessageEditText.setText(spannable);
        mNewMessageEditText.setSelection(selectionPos);
        // Shows the suggestion list again when the adapter still holds filtered members.
        if (mMentionsRecyclerViewAdapter.getItemCount() > 0) {
            showMentionsSection();
        }
    }

    /**
     * Fills the field from the draft's saved text with mention spans applied, then hides
     * suggestions; a missing draft or blank text leaves the field as it is.
     */
    private void populateComposer() {
        MessageModel messageModel = getDraft();
        if (messageModel == null) {
            return;
        }

        String msgText = messageModel.getPlainContent();
        if (StringUtils.isBlank(msgText)) {
            return;
        }

        SpannableString spannableString = new SpannableString(msgText);
        resetText(spannableString);

        hideMentionsSection();
    }

    /**
     * Returns the current draft, generating and keeping a new one when there is none and a user is
     * active; with no active user it returns null.
     */
    private MessageModel getDraft() {
        MessageModel messageModel = mDraftMessage;
        SdkContext sdk =  MainApplication.getActiveUserContext();
        if (mDraftMessage == null && sdk != null) {
            messageModel = MessageOperations.generateDraft(sdk, null);
            mDraftMessage = messageModel;
        }
        return messageModel;
    }

    /**
     * Copies the field's text into the live draft and returns a clone, so a save or send works on
     * a snapshot while mDraftMessage keeps tracking edits; it returns null without a draft.
     */
    public MessageModel prepareToSave() {
        MessageModel messageModel = getDraft();
        if (messageModel == null) {
            return null;
        }
        messageModel.setPlainContent(mNewMessageEditText.getText().toString());
        return MessageOperations.cloneDraft(messageModel);
    }

    /**
     * Saves a snapshot of the draft for this conversation with the send spinner shown. Errors are
     * toasted, and a successful result replaces mDraftMessage.
     */
    public void saveDraft() {
        MessageModel messageModel = prepareToSave();
        if (messageModel == null) {
            return;
        }

        MainApplication context = MainApplication.getAppContext();
        SaveDraftMessageOperation saveDraftOperation =
                new SaveDraftMessageOperation(context, mConversationId,
                        messageModel, new OperationCallback<MessageModel>() {
            @Override
            public void onPreExecute() {
                showSpinner();
            }
            @Override
            public void onPostExecute(MessageModel savedMessage, Exception e) {
                if (e != null) {
                    ToastUtils.showExceptionToast(EldeNorOrm.context(), e);
                }

                if (savedMessage != null) {
                    mDraftMessage = savedMessage;
                }

                hideSpinner();
            }
        });
        execute(saveDraftOperation);
    }

    /**
     * Validates and sends the current draft, returning true only when the send was handed off.
     */
    public boolean sendMessage() {
        // A set expiration date must still be in the future; otherwise the user is asked to update
        // it.
        if (mExpirationDate != null && !DateUtils.isFutureDate(mExpirationDate)) {
            ToastUtils.showShortToast(mContext, "Please update expiration date");
            return false;
        }

        MessageModel messageModel = prepareToSave();
        if (messageModel == null) {
            ToastUtils.showShortToast(mContext,"Draft is null");
            return false;
        }

        if (!isValidDraft(messageModel)) {
            return false;
        }

        // The expiration date goes onto messageModel and onto the fresh clone the listener
        // receives.
        messageModel.setValidUntil(mExpirationDate);
        if (mOnSendListener != null) {
            MessageModel draftModel = prepareToSave();
            if (draftModel == null) {
                return false;
            }
            draftModel.setValidUntil(mExpirationDate);

            if (mOnSendListener.onSend(draftModel)) {
                mDraftMessage = null;
            }
            else {
                return false;
            }
        } else {
            // Without a listener, the draft is cleared before the task starts, so the next
            // getDraft creates a new one.
            mDraftMessage = null;
            try {
                SendMessageTask task = new SendMessageTask(MainApplication.getAppContext(),
                        mConversationId,
                        messageModel,
                        true,
                        mFrame,
                        mSendButton,
                        mSendButtonSpinner);

                // Runs on the shared thread-pool executor instead of the default serial executor,
                // so the send does not wait behind other AsyncTasks.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                ToastUtils.showExceptionToast(MainApplication.getAppContext(), e);
            }
        }

        return true;
    }

    /**
     * Swaps the send button for the progress spinner and shows mFrame; does nothing while no host
     * is set.
     */
    private void showSpinner() {
        if (mActivity != null || mFragment != null) {
            if (mFrame != null && (mFrame.getVisibility() == View.GONE || mFrame.getVisibility() == View.INVISIBLE)) {
                mFrame.setVisibility(View.VISIBLE);
            }
            if (mSendButtonSpinner != null && (mSendButtonSpinner.getVisibility() == View.GONE || mSendButtonSpinner.getVisibility() == View.INVISIBLE)) {
                mSendButtonSpinner.setVisibility(View.VISIBLE);
            }
            if (mSendButton != null && mSendButton.getVisibility() == View.VISIBLE) {
                mSendButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reverses showSpinner: it hides mFrame and the progress spinner and shows the send button
     * again, but only while a host is set.
     */
    private void hideSpinner() {
        if (mActivity != null || mFragment != null) {
            if (mFrame != null && mFrame.getVisibility() == View.VISIBLE) {
                mFrame.setVisibility(View.GONE);
            }

            if (mSendButtonSpinner != null && mSendButtonSpinner.getVisibility() == View.VISIBLE) {
                mSendButtonSpinner.setVisibility(View.GONE);
            }

            if (mSendButton != null && (mSendButton.getVisibility() == View.GONE || mSendButton.getVisibility() == View.INVISIBLE)) {
                mSendButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Registers the operation with the host activity and fragment when present, then starts it.
     */
    private void execute(BaseOperation<?> operation) {
        if (getActivity() != null) {
            operation.registerFor(getActivity());
        }
        if (mFragment != null) {
            operation.registerFor(mFragment);
        }
        operation.execute();
    }

    /**
     * Loads the stored draft for this conversation, or the one with the given local id.
     * Attachments for a found draft are then loaded; otherwise shared attachments are added
     * straight away.
     */
    public void loadDraft(Long localId) {
        if (mConversationId == -1) {
            return;
        }

        // The old draft is dropped first, so a missing result leaves getDraft to create a fresh
        // one.
        mDraftMessage = null;
        LoadDraftMessageOperation loadDraftMsgOperation =
                new LoadDraftMessageOperation(MainApplication.getAppContext(),
                        mConversationId, localId, new OperationCallback<MessageModel>() {
            @Override
            public void onPreExecute() {
                showSpinner();
            }
            @Override
            public void onPostExecute(MessageModel draftMessage, Exception e) {
                if (draftMessage != null) {
                    mDraftMessage = draftMessage;
                    loadDraftAttachments();
                }
                else {
                    addExternalAttachments();
                }

                hideSpinner();
                // The text is filled right after the draft arrives, while its attachments are
                // still loading.
                populateComposer();
            }
        });
        execute(loadDraftMsgOperation);
    }

    private void showTooManyAttachmentsToast() {
        ToastUtils.showLongToast(EldeNorOrm.context(), "Up to " + String.valueOf(MAX_ATTACHMENT_COUNT) + " attachments allowed per message");
    }

    /**
     * Loads the saved attachments of the current draft into the tray without duplicating ones
     * already shown. An empty result closes the control area, and shared attachments are added
     * afterwards either way.
     */
    public void loadDraftAttachments() {
        Long localId = mDraftMessage == null ? null : mDraftMessage.getLocalId();
        if (localId == null) {
            return;
        }

        MainApplication context = MainApplication.getAppContext();
        LoadDraftAttachmentsOperation loadAttachmentOperation =
                new LoadDraftAttachmentsOperation(context, localId, new OperationCallback<List<MessageAttachmentModel>>() {
            @Override
            public void onPreExecute() {}

            @Override
            public void onPostExecute(List<MessageAttachmentModel> parameter, Exception e) {
                if (parameter != null && parameter.size() > 0) {
                    for (MessageAttachmentModel model : parameter) {

                        // The local id decides whether a model is already in the tray, so a
                        // repeated load adds no duplicate previews.
                        if (!isAttachmentOnScreen(model)) {
                            FrameLayout view = createMediaPreviewView(model);
                            setImageBitmap(view, model);
                            Log.d(TAG, "Attachment map file name = " + model.getFileName());
                            mAttachmentsMap.put(model, view);
                        }
                    }
                    refreshAttachmentsView();
                } else {
                    hideControlArea();
                }

                addExternalAttachments();
                // A message-list host is told to adjust its scroll, since the compose area height
                // may have changed.
                if (mFragment != null && mFragment instanceof MessageListFragment) {
                    ((MessageListFragment) mFragment).setAdjustScroll(true);
                }
            }
        });
        execute(loadAttachmentOperation);
    }

    /**
     * True when any tray key has the same non-null local id as the given model; placeholders
     * without ids never match.
     */
    private boolean isAttachmentOnScreen(MessageAttachmentModel newAttachment) {

        Iterator oldAttachments = mAttachmentsMap.keySet().iterator();
        while (oldAttachments.hasNext()) {
            MessageAttachmentModel oldAttachment = (MessageAttachmentModel) oldAttachments.next();
            if (newAttachment != null && oldAttachment != null &&
                    newAttachment.getLocalId() != null && oldAttachment.getLocalId() != null &&
                    oldAttachment.getLocalId().compareTo(newAttachment.getLocalId()) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes the stored draft by local id through a background task; drafts that were never saved
     * are ignored.
     */
    public void deleteDraft() {
        if (mDraftMessage != null && mDraftMessage.getLocalId() != null) {
            Long localId = new Long(mDraftMessage.getLocalId());
            DeleteMessageTask task = new DeleteMessageTask(MainApplication.getActiveUserContext(), localId);
            task.execute();
        }
    }

    /**
     * Loads the conversation's members for the active user, then feeds them to the mentions
     * adapter and rebuilds the name-length map; a null result is logged and ignored.
     */
    private void loadConversationMembers() {
        SdkContext activeUser = MainApplication.getActiveUserContext();
        if (activeUser == null) {
            return;
        }
        LoadConversationMemberOperation loadConversationMember = new LoadConversationMemberOperation(
                MainApplication.getAppContext(),
                activeUser,
                mConversationId,
                new OperationCallback<List<ConversationMemberView>>() {
            @Override
            public void onPreExecute() {}
            @Override
            public void onPostExecute(List<ConversationMemberView> conversationMembers, Exception e) {
                if (conversationMembers == null) {
                    if (e != null) {
                        Log.e(TAG, "Error loading conversation members", e);
                    }
                    return;
                }
                mConversationMembers = conversationMembers;
                // An adapter is created here only if setupControl has not made one; otherwise the
                // existing adapter's list is replaced.
                if (mMentionsRecyclerViewAdapter == null) {
                    mMentionsRecyclerViewAdapter = new MentionsRecyclerViewAdapter(
                            mContext, mConversationMembers, MessageComposeComponent.this);
                } else {
                    mMentionsRecyclerViewAdapter.setMembersList(conversationMembers);
                }
                setupMemberUsernameMap(conversationMembers);
            }
        });

        execute(loadConversationMember);
    }

    /**
     * Decides per member whether mentions use the full name or the first word. A multi-word name
     * uses the full name when its first word contains another member's first word, and one-word
     * names always use the full name.
     */
    private void setupMemberUsernameMap(List<ConversationMemberView> conversationMembers) {
        for (int count = 0; count < conversationMembers.size(); count++) {
            String displayName = conversationMembers.get(count).getDisplayName();
            if (displayName != null) {
                if (displayName.contains(" ")) {
                    String firstName = displayName.substring(0, displayName.indexOf(" "));
                    for (int count1 = 0; count1 < conversationMembers.size(); count1++) {
                        if (count != count1) {
                            String displayName1 = conversationMembers.get(count1).getDisplayName();
                            if (displayName1 != null && displayName1.contains(" ")) {
                                String firstName1 = displayName1.substring(0, displayName1.indexOf(" "));
                                // For example, "Red Fox" and "Red Owl" both start with "Red", so
                                // both map to true and mentions use the full names; a lone "Blue
                                // Jay" maps to false and becomes "@Blue".
                                if (firstName.contains(firstName1)) {
                                    mMapUserNameMap.put(conversationMembers.get(count).getUserId(), true);
                                    break;
                                }
                            }

                        }
                    }
                    // False is stored only when no clash was found, so a true set by the loop
                    // above is kept.
                    if (!mMapUserNameMap.containsKey(conversationMembers.get(count).getUserId())) {
                        mMapUserNameMap.put(conversationMembers.get(count).getUserId(), false);
                    }
                } else {
                    mMapUserNameMap.put(conversationMembers.get(count).getUserId(), true);
                }
            }
        }
    }
}
