/*
 * Lets the user start a conversation: contacts and groups are picked as chips, a subject and a
 * first message are composed, and sending creates the conversation asynchronously before the
 * activity finishes with the new id. Each change to the chip set runs GetExistingConversationsTask
 * with the chip holder. loadComplete, the ExistingConversationLoaderCallback method, stores the
 * results and swaps the contact list for them, and the subject field live-filters that list;
 * picking an entry finishes with its id instead. onCreate binds the views before the listeners and
 * the composer are set up, onResume applies the launch intent once, and onDestroy discards the
 * draft unless a send was started.
 */
package co.eldenor.android.messenger.conversation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.attachment.AttachmentHelper;
import co.eldenor.android.messenger.common.component.MessageComposeComponent;
import co.eldenor.android.messenger.contact.AbstractContactSelectActivity;
import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.contact.chip.ChipDetails;
import co.eldenor.android.messenger.contact.chip.ChipHolder;
import co.eldenor.android.messenger.contact.chip.ContactChipDetails;
import co.eldenor.android.messenger.contact.chip.GroupChipDetails;
import co.eldenor.android.messenger.conversation.adapters.ContactSearchListAdapter;
import co.eldenor.android.messenger.conversation.adapters.ExistingConversationsAdapter;
import co.eldenor.android.messenger.conversation.task.GetExistingConversationsTask;
import co.eldenor.android.messenger.event.ActiveUserChangeEvent;
import co.eldenor.android.messenger.event.AttachmentsLoadEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.message.OnSendListener;
import co.eldenor.android.messenger.message.UriImporter;
import co.eldenor.android.messenger.operation.CreateConversationOperation;
import co.eldenor.android.messenger.operation.callback.CreateOperationCallback;
import co.eldenor.android.messenger.tasks.ExternalAttachmentsLoadTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.android.sdk.model.api.MessageModel;
import co.eldenor.android.sdk.model.view.ActiveConversationView;
import co.eldenor.android.sdk.util.BundleUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class NewConversationActivity extends AbstractContactSelectActivity implements
        UriImporter, OnSendListener, ExistingConversationLoaderCallback, ExistingConversationsAdapter.ItemSelectedListener {
    private static final String TAG = NewConversationActivity.class.getName();

    /**
     * Extras read from the launching intent in handleConversationCreateIntent; a missing or
     * non-positive value means no contact or group is pre-added.
     */
    public final static String CONTACT_ID = "CONTACT_ID";
    public final static String GROUP_ID = "GROUP_ID";

    /**
     * Result extras: NEW_CONVERSATION_ID carries the id of a created conversation,
     * EXISTING_CONVERSATION_ID the id of a chosen one, and setDataAndFinish puts exactly one of
     * them.
     */
    public final static String NEW_CONVERSATION_ID = "NEW_CONVERSATION_ID";

    public final static String EXISTING_CONVERSATION_ID = "EXISTING_CONVERSATION_ID";

    public final static String EXTERNAL_ATTACHMENTS = "EXTERNAL_ATTACHMENTS";

    /**
     * Stays -1 until onPostCreate reports the created conversation's id; the composer is set up
     * with the initial -1 in onCreate.
     */
    private long mNewConversationId = -1;

    /**
     * Set as soon as a valid send starts, before creation finishes, so that onDestroy no longer
     * deletes the draft and its attachments.
     */
    boolean mWasMessageSent = false;

    @BindView(R.id.chip_holder_contact_select)
    ChipHolder mChipHolder;

    @BindView(R.id.conversation_subject_et)
    EditText mConversationSubject;

    @BindView(R.id.contact_list)
    ListView mContactList;

    @BindView(R.id.existing_convo_header_tv)
    TextView mExistingConversationHeaderTv;

    @BindView(R.id.existing_conversations_rv)
    RecyclerView mExistingConversationsRV;

    @BindView(R.id.message_compose_component)
    MessageComposeComponent mMessageComposer;

    private ContactSearchListAdapter mAdapter;
    private Intent mCreateIntent;
    private Uri mImageUri;

    /**
     * Unfiltered result of the last existing-conversations load; the subject filter always works
     * from this list, never from the adapter's filtered copy.
     */
    private List<ActiveConversationView> mExistingConversationsResult;
    private ExistingConversationsAdapter mExistingConversationsAdapter;

    /**
     * First contact reported with the last load, passed on to the adapter on every refilter.
     */
    private ContactModel mFirstLoadedContactModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_conversation);

        ButterKnife.bind(this);

        setupActionBar(3);
        setFlags(20);

        // Retrieve intent for SDK User ID
        mCreateIntent = getIntent();
        // Starts empty so that the subject watcher's isEmpty check works before any load
        // completes.
        mExistingConversationsResult = new ArrayList<>();

        // The listeners and the composer use views bound by ButterKnife.bind above, so these calls
        // must stay after it.
        setupListeners();

        // Setup the media, text, and sending widget
        mMessageComposer.setupControl(mNewConversationId, this, null);
        mMessageComposer.addExternalAttachments();
        mMessageComposer.setOnSendListener(this);

        // Runs before onResume adds chips from the launch intent, so the existing-conversations
        // list starts hidden.
        setUpExistingConversationRV();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Only share intents are handled here; any other new intent is ignored, including one that
        // carries contact or group extras.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            processExternalAttachments(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMessageComposer.onResume();

        // Add contact/group for other activities that launch this one
        if (mCreateIntent != null) {
            // The launch intent is applied on the first resume only; nulling it keeps later
            // resumes from adding the same chips again.
            handleConversationCreateIntent(mCreateIntent);
            mCreateIntent = null;
        }

        // As long as AttachmentHelper still returns a stored intent, every resume starts another
        // load of it.
        if (AttachmentHelper.getExternalAttachmentsIntent() != null) {
            processExternalAttachments(AttachmentHelper.getExternalAttachmentsIntent());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMessageComposer.onPause();

        // Hides the keyboard when leaving, using the subject field's window token to identify this
        // window.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mConversationSubject.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A draft is thrown away only when no send was started; after a send it is left in place.
        if (mMessageComposer != null && mMessageComposer.getDraftMessage() != null && !mWasMessageSent) {
            mMessageComposer.deleteDraft();
            mMessageComposer.deleteAllAttachments();
        }
    }

    @Override
    public void setAdapter(ContactSearchListAdapter contactAdapter) {
         // The adapter is kept for item clicks even if the list is not bound yet; it is attached
         // only when the view exists.
         mAdapter = contactAdapter;
         if (mContactList != null) {
             mContactList.setAdapter(contactAdapter);
         }
    }

    @Override
    public boolean shouldFilterContact(ContactItem contactItem) {
        // Hides contacts that are already chosen by checking a probe chip, built from the item's
        // id with an empty name, against the holder. The contact id wins when both ids are
        // positive; an item with neither is logged and stays visible.
        boolean shouldFilter = false;
        if (mChipHolder != null) {
            if (contactItem.getContactId() > 0) {
                shouldFilter = mChipHolder.containsChip(new ContactChipDetails(contactItem.getContactId(), ""));
            } else if (contactItem.getGroupId() > 0) {
                shouldFilter = mChipHolder.containsChip(new GroupChipDetails(contactItem.getGroupId(), ""));
            } else {
                Log.w(TAG, "Encountered contactItem with invalid contactId/groupId fields");
            }
        }
        return shouldFilter;
    }

    @Override
    public void addChip(ChipDetails chipDetails) {
        if (mChipHolder != null) {
            mChipHolder.addChip(chipDetails);
            // Every added chip triggers a reload of existing conversations for the new chip set.
            getExistingConversations();
        }
    }

    @Override
    public boolean onSend(MessageModel draftMessage) {
        boolean result = false;
        // The subject is trimmed and may be empty; only the member list is validated in
        // createConversation. If either view is gone, the send is refused with false.
        if (mConversationSubject != null && mChipHolder != null) {
            String conversationMessage = mConversationSubject.getText().toString().trim();
            List<ChipDetails> chipDetailsList = mChipHolder.getChipDetails();
            result = createConversation(conversationMessage, chipDetailsList, draftMessage);
        }
        return result;
    }

    @Override
    public void setImageUri(Uri imageUri) {
        this.mImageUri = imageUri;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // pass updated configuration to active message compose control
        mMessageComposer.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the active user has been changed.
     * This requires the draft message to be switched to the newly active user.
     *
     * @param event the user change event
     */
    @Subscribe
    public void onActiveUserChange(final ActiveUserChangeEvent event) {
        // The composer follows the newly active user; a null context leaves the draft unchanged
        // and is only logged.
        SdkContext context = MainApplication.getActiveUserContext();
        if (context != null) {
            if (mMessageComposer != null) {
                mMessageComposer.updateActiveUser(context.getUserId());
            }
        } else {
            Log.w(TAG, "ActiveUserChangeEvent received, but SdkContext is null");
        }
    }

    /**
     * Listens for AttachmentsLoadEvents.
     *
     * @param event The event object
     */
    @Subscribe
    public void onAttachmentsLoadEvent(AttachmentsLoadEvent event) {
        // Attachments are handed to the composer only if AttachmentHelper reports that they
        // loaded.
        boolean success = AttachmentHelper.loadExternalAttachments(event.getSources());
        if (mMessageComposer != null && success) {
            mMessageComposer.addAttachments(event.getSources());
        }
    }

    private void setUpExistingConversationRV() {
        // The activity serves as both context and listener, so the adapter's selections arrive in
        // onItemSelected.
        mExistingConversationsAdapter = new ExistingConversationsAdapter(this, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mExistingConversationsRV.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(mExistingConversationsRV.getContext(),
                        linearLayoutManager.getOrientation());
        mExistingConversationsRV.addItemDecoration(dividerItemDecoration);

        mExistingConversationsRV.setAdapter(mExistingConversationsAdapter);

        if (mChipHolder.getChipCount() == 0) {
            hideExistingConversations();
        }
    }

    private void processExternalAttachments(Intent intent) {
        // The intent is recorded before the load starts; onResume checks this stored intent to
        // process it again.
        AttachmentHelper.setExternalAttachmentsIntent(intent);
        new ExternalAttachmentsLoadTask().execute(intent);
    }

    private void handleConversationCreateIntent(Intent createIntent) {
        // Both early returns below skip the existing-conversation load; every other path,
        // including a caught exception, reaches it.
        String sdkUserId = BundleUtils.extractSdkUserId(createIntent.getExtras());
        if (sdkUserId != null) {
            if (SdkContext.getInstance(sdkUserId) != null) {

                // Add contact/group to the chip holder
                try {
                    // getLongExtra returns the -1 default for a missing extra, so only a positive
                    // id adds a chip. A contact is added only when the contact, its user and that
                    // user's local id all resolve.
                    Long targetId = createIntent.getLongExtra(CONTACT_ID, -1);
                    if (targetId > 0) {
                        ContactModel contactModel = EldeNorOrm.contactModelAccess().get(sdkUserId, targetId);
                        if (contactModel != null && contactModel.getUser() != null) {
                            Long userLocalId = EldeNorOrm.userModelAccess().localId(sdkUserId, contactModel.getUser());
                            if (userLocalId != null) {
                                preAddContact(targetId, contactModel.getDisplayName(), userLocalId);
                            }
                        }
                    }

                    // The group extra is checked independently, so one intent can pre-add both a
                    // contact and a group.
                    targetId = createIntent.getLongExtra(GROUP_ID, -1);
                    if (targetId > 0) {
                        GroupModel groupModel = EldeNorOrm.groupModelAccess().get(sdkUserId, targetId);
                        preAddGroup(targetId, groupModel);
                    }
                } catch (Exception exception) {
                    Log.w(TAG, "Failed to process new conversation create intent", exception);
                }
            } else {
                Log.w(TAG, "conversation create aborted due to missing sdkContext for sdkUserId in extras");
                return;
            }
        } else {
            Log.w(TAG, "conversation create aborted due to missing sdkUserId extra");
            return;
        }

        getExistingConversations();
    }

    private void preAddContact(long targetId, String contactDisplayName, long userLocalId) {
        // Add the contact to the chip control.
        if (mChipHolder != null) {
            mChipHolder.addChip(new ContactChipDetails(targetId, contactDisplayName, userLocalId));
        }
    }

    private void preAddGroup(long targetId, GroupModel groupModel) {
        // A group id with no stored group adds nothing.
        if (mChipHolder != null && groupModel != null) {
            mChipHolder.addChip(new GroupChipDetails(targetId, groupModel.getName()));
        }
    }

    private void setupListeners() {
        // The contact list onClickListener needs to access views. Thus, it is custom.
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen item is passed along with the current search text of the chip field.
                if (mAdapter != null && mChipHolder != null) {
                    ContactItem item = (ContactItem) mAdapter.getItem(position);
                    selectContact(item, mChipHolder.getSearchText());
                }
            }
        });

        mChipHolder.setOnChangeListener(new ChipHolder.OnSearchTextChangedListener() {

            @Override
            public void onSearchTextChanged(String searchText) {
                // Typing in the chip field searches contacts and swaps the existing-conversations
                // list back out for the contact list.
                searchContacts(searchText);
                hideExistingConversations();
            }

            // Perform a new search with the search text.
            @Override
            public void onChipRemoved(ChipDetails chipDetails) {
                // After a removal the contact search is rerun with the unchanged search text, and
                // existing conversations are reloaded for the remaining chips, or hidden when none
                // are left.
                if (mChipHolder != null) {
                    String searchText = mChipHolder.getSearchText();
                    searchContacts(searchText);

                    getExistingConversations();
                }
            }
        });

        mConversationSubject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not needed
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters only when the last load returned conversations; with none there is
                // nothing to narrow.
                if (!mExistingConversationsResult.isEmpty()) {
                    filterExistingConversationAndUpdateAdapter();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes 108, 109 and 110 go to the composer, together with the image Uri
        // saved through setImageUri; any other code is only logged.
        switch (requestCode) {
            case 108:
            case 109:
            case 110:
                mMessageComposer.onAttachmentCapture(requestCode, resultCode, data, mImageUri);
                break;
            default:
                Log.w(TAG, "onActivityResult called for unknown request code: " + requestCode);
                break;
        }
    }

    private void getExistingConversations() {
        // With no chips there is nothing to look up, so the list is hidden instead of starting a
        // task.
        if (mChipHolder.getChipCount() > 0) {
            new GetExistingConversationsTask(NewConversationActivity.this,
                    mChipHolder).execute();
        } else {
            hideExistingConversations();
        }
    }

    private void showExistingConversations() {
        mExistingConversationHeaderTv.setVisibility(View.VISIBLE);
        mExistingConversationsRV.setVisibility(View.VISIBLE);
        // The contact list becomes INVISIBLE rather than GONE, so it keeps its layout space while
        // the existing list is shown.
        mContactList.setVisibility(View.INVISIBLE);
    }

    private void hideExistingConversations() {
        mExistingConversationHeaderTv.setVisibility(View.GONE);
        mExistingConversationsRV.setVisibility(View.GONE);
        mContactList.setVisibility(View.VISIBLE);
    }

    /**
     * Each failed check appends a line to errorMsg, and an empty member list is the only check.
     * For example, with no chips the toast reads the "Please correct" prefix followed by the line
     * about adding a member, and false is returned.
     */
    private boolean createConversation(String conversationMessage, List<ChipDetails> memberList, MessageModel draftMessageModel) {
        String errorMsg = "";
        if (CollectionUtils.isEmpty(memberList)) {
            errorMsg += "\n- At least one member must be added";
        }

        if (!StringUtils.isBlank(errorMsg)) {
            errorMsg = "Please correct the following errors: " + errorMsg;
            showLongToast(errorMsg);
            return false;
        } else {
            // Marked before the asynchronous create runs, so onDestroy keeps the draft even if
            // creation later fails.
            mWasMessageSent = true;
            // Create conversation
            final CreateConversationOperation createConversationOperation =
                    CreateConversationOperation.execute(conversationMessage, memberList,
                            draftMessageModel, new CreateOperationCallback() {
                                @Override
                                public void onPreExecute() {
                                    showProgress(getString(R.string.creating_conversation));
                                }

                                @Override
                                public void onPostCreate(long conversationId) {
                                    // The id saved here is read in onPostExecute; if onPostCreate
                                    // never ran, the activity would finish with -1.
                                    mNewConversationId = conversationId;
                                }

                                @Override
                                public void onPostExecute(Object info, Exception exception) {
                                    hideProgress();
                                    if (exception != null) {
                                        showException(exception);
                                    } else {
                                        setDataAndFinish(mNewConversationId, true);
                                    }
                                }
                            });

            createConversationOperation.registerFor(NewConversationActivity.this);

            return true;
        }
    }

    private void setDataAndFinish(Long conversationId, boolean isNew) {
        Intent intent = new Intent();
        // isNew decides which extra key carries the id, so the caller can tell a created
        // conversation from a chosen one.
        if (isNew) {
            intent.putExtra(NEW_CONVERSATION_ID, conversationId);
        } else {
            intent.putExtra(EXISTING_CONVERSATION_ID, conversationId);
        }

        // When this activity is hosted inside a parent, the result is set on the parent; otherwise
        // it is set on this activity.
        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }
        finish();
    }

    private List<ActiveConversationView> filterListBySubjectSearch(List<ActiveConversationView> conversationViewList,
                                                            String searchText) {
        List<ActiveConversationView> filteredList = new ArrayList<>();

        // Blank subjects are always dropped, and a blank search keeps every other conversation.
        // Otherwise the lowercased subject must contain the search text, which the caller already
        // lowercases. For example, subject "Team Sync" with search "sync" is kept, while an
        // uppercase search such as "Sync" would never match.
        for (ActiveConversationView conversationView : conversationViewList) {
            String conversationSubject = conversationView.getSubject();
            if (StringUtils.isBlank(conversationSubject)) {
                // Conversations without a subject are left out
            } else if (StringUtils.isBlank(searchText)) {
                filteredList.add(conversationView);
            } else if (conversationSubject.toLowerCase().contains(searchText)) {
                filteredList.add(conversationView);
            }
        }

        return filteredList;
    }

    private void filterExistingConversationAndUpdateAdapter() {
        // The search term is lowercased but not trimmed, so leading or trailing spaces take part
        // in the match.
        String conversationSubjectSearchTerm = mConversationSubject.getText().toString().toLowerCase();
        List<ActiveConversationView> filteredExistingConversations =
                filterListBySubjectSearch(mExistingConversationsResult, conversationSubjectSearchTerm);
        // The adapter receives the filtered list, the first loaded contact and the chip count plus
        // one, for example 3 when two chips are held.
        mExistingConversationsAdapter.swapList(filteredExistingConversations, mFirstLoadedContactModel, (mChipHolder.getChipCount() + 1L));
    }

    @Override
    public void loadComplete(List<ActiveConversationView> existingConversations, ContactModel firstLoadedContact) {
        // The old list is cleared and then replaced by reference with the new result, so later
        // filters read the list the load handed over.
        mExistingConversationsResult.clear();
        mExistingConversationsResult = existingConversations;
        mFirstLoadedContactModel = firstLoadedContact;

        // Visibility depends on the unfiltered size, so the subject filter can still leave the
        // shown list empty.
        if (existingConversations.size() > 0){
            showExistingConversations();
        } else {
            hideExistingConversations();
        }
        filterExistingConversationAndUpdateAdapter();
    }

    @Override
    public void hideItems() {
        hideExistingConversations();
    }

    @Override
    public void onItemSelected(Long conversationId) {
        // Picking an existing conversation finishes with EXISTING_CONVERSATION_ID instead of
        // creating a new one.
        setDataAndFinish(conversationId, false);
    }
}
