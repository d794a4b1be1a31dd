/*
 * Shows and edits one conversation's profile: subject, creator, creation date, unread and media
 * state, mute, archive and star switches, plus links to participants, groups, media, tags and call
 * history. Before the fragment is shown, the host is expected to set the conversation id, member
 * id, visible subject and the moderator, muted, archived and removed flags through the setters.
 * onViewCreated binds those flags at once and starts a chain that ensures the star and pin tag
 * groups exist and then loads the star state, while onResume loads the full conversation row with
 * LoadProfileTask, or rebinds a cached one. Sync events reload the row while the screen is
 * visible. Mute, archive and leave requests use the member id, and every other action uses the
 * conversation id.
 */
package co.eldenor.android.messenger.conversation.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.eldenor.android.messenger.call.fragments.CallHistoryFragment;
import co.eldenor.android.messenger.common.activity.BaseToolbarActivity;
import co.eldenor.android.messenger.common.component.SimpleTextWatcher;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.conversation.participants.ParticipantListFragment;
import co.eldenor.android.messenger.gallery.ConversationGalleryFragment;
import co.eldenor.android.messenger.groups.GroupListFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.ArchiveConversationOperation;
import co.eldenor.android.messenger.operation.LeaveConversationOperation;
import co.eldenor.android.messenger.operation.MarkConversationReadOperation;
import co.eldenor.android.messenger.operation.MuteConversationOperation;
import co.eldenor.android.messenger.operation.UpdateConversationSubjectOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.tags.TagHelper;
import co.eldenor.android.messenger.tags.fragments.TagConvoFragment;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.TagGroupAccess;
import co.eldenor.android.sdk.event.SyncFinished;
import co.eldenor.android.sdk.model.api.ConversationModel;
import co.eldenor.android.sdk.model.api.TagGroupModel;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.model.view.MediaLibraryConversationView;
import co.eldenor.android.sdk.model.view.MessagingContactView;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiEntity;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

/**
 * Profile state lives in plain fields, written by the setters, by the tasks' main-thread callbacks
 * and, for the star tag group, by a worker thread.
 */
public class ConversationProfileFragment extends BaseFragment {

    /**
     * Tag for the warnings LoadProfileTask logs when it cannot load a row.
     */
    private static final String TAG = ConversationProfileFragment.class.getName();

    @BindView(R.id.subject_field) EditText mSubjectField;
    @BindView(R.id.row_created_by) LinearLayout mRowCreatedBy;
    @BindView(R.id.field_created_by) TextView mCreatedByField;
    @BindView(R.id.field_created_at) TextView mCreatedAtField;
    @BindView(R.id.label_subject) TextView mLabelSubject;
    @BindView(R.id.participants_button) ImageButton mParticipantsButton;
    @BindView(R.id.leave_button) ImageButton mLeaveButton;
    @BindView(R.id.media_button) ImageButton mMediaButton;
    @BindView(R.id.mark_as_read) Button mMarkAsReadButton;
    @BindView(R.id.row_media) LinearLayout mRowMedia;
    @BindView(R.id.mute_switch) SwitchCompat mMuteSwitch;
    @BindView(R.id.archive_switch) SwitchCompat mArchiveSwitch;
    @BindView(R.id.profile_save_button) Button mSaveChangesButton;
    @BindView(R.id.groups_button) ImageButton mGroupsButton;
    @BindView(R.id.star_switch) SwitchCompat mStarSwitch;

    @BindView(R.id.tag_button) ImageButton mSeeTagsButton;

    @BindView(R.id.call_history_container) LinearLayout mCallHistoryContainer;

    /**
     * Captured once in onCreate and used for the calls preference and the star tasks, while the
     * click handlers and LoadProfileTask fetch the active user context again each time.
     */
    private SdkContext mSdkContext;
    /**
     * Null until the first LoadProfileTask returns a row; while it is null, bindProfileFields
     * stops after the pre-bind step.
     */
    private ConversationModel mConversationProfile;
    private long mConversationId;
    private String mVisibleSubject;
    private String mCreatedBy;
    /**
     * This flag and the ones below come only from the setters and drive preBindProfileFields; mute
     * and archive flip only after their operation succeeds.
     */
    private boolean mIsModerator;
    private boolean mIsMuted;
    private boolean mIsArchived;
    /**
     * Membership id, distinct from mConversationId, sent to the leave, archive and mute
     * operations.
     */
    private long mMemberId;
    private boolean mIsRemoved;
    /**
     * Created lazily in setupListeners and detached around each rebind, so the programmatic
     * setText on the subject field cannot enable the save button.
     */
    private TextWatcher mSubjectFieldWatcher;
    /**
     * Assigned on LoadStarTask's worker thread and read later by the star switch listener and
     * DeleteStarTask; it stays null until that task has run.
     */
    private TagGroupModel mStarTagGroup;

    @OnClick(R.id.tag_button)
    public void onClick() {
        startConvoTagFragment();
    }

    @OnClick(R.id.call_history_button)
    public void onClickCallHistory() {
        startConvoCallHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSdkContext = MainApplication.getActiveUserContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_conversation_profile, parent, false);
        ButterKnife.bind(this, view);

        // The calls preference is read per user id; when it is off, the whole call history section
        // is hidden.
        boolean callsEnabled = SdkContextPrefs.getInstance().getAccountCallFunctionPref(mSdkContext.getUserId());
        if (!callsEnabled) {
            mCallHistoryContainer.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Registration lets onSyncFinished receive sync events from the bus.
        registerOnEventBus();

        // Bind the fields
        bindProfileFields();

        // Ensures the star and pin tag groups exist before LoadStarTask looks up the star group,
        // because that task is started from this one's onPostExecute.
        new AddStarAndPinToTagGroupTask(mSdkContext, EldeNorOrm.tagGroupModelAccess()).execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume, or one after a failed load, queries the database; later resumes
        // rebind the cached row and rely on sync events for fresh data.
        if (mConversationProfile != null) {
            setupView();
        } else {
            new LoadProfileTask().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detached here and attached again by setupView on the next resume, so the same watcher is
        // never registered twice.
        disableFieldWatchers();
    }

    private void startConvoTagFragment() {
        // Does nothing when the fragment is detached or the host activity cannot push fragments.
        if (isAdded() && getActivity() instanceof BaseToolbarActivity) {
            BaseToolbarActivity baseActivity = (BaseToolbarActivity) getActivity();
            baseActivity.addFragment(TagConvoFragment.newInstance(mConversationId), "Conversation Tags");
        }
    }

    private void startConvoCallHistoryFragment() {
        if (isAdded() && getActivity() instanceof BaseToolbarActivity) {
            BaseToolbarActivity baseActivity = (BaseToolbarActivity) getActivity();
            baseActivity.addFragment(CallHistoryFragment.newInstance(mConversationId), "Call History");
        }
    }

    private void setupView() {
        // Guards against running before ButterKnife has bound the views, such as a task finishing
        // before onCreateView.
        if (mLabelSubject == null) {
            return;
        }

        // The order matters: the watcher comes off, the fields are rebound and the listeners
        // installed (the first call creates the watcher), and only then is the watcher attached.
        // Skipping the removal would let setText enable Save and would register the same watcher
        // again on each rebind.
        disableFieldWatchers();

        bindProfileFields();
        setupListeners();

        enableFieldWatchers();
    }

    private void disableFieldWatchers() {
        if ((mSubjectField != null) && (mSubjectFieldWatcher != null)) {
            mSubjectField.removeTextChangedListener(mSubjectFieldWatcher);
        }
    }

    private void enableFieldWatchers() {
        if ((mSubjectField != null) && (mSubjectFieldWatcher != null)) {
            mSubjectField.addTextChangedListener(mSubjectFieldWatcher);
        }
    }

    /**
     * Runs on LoadProfileTask's worker thread. It prefers the contact display name found through
     * the owner's local user id and falls back to the user model's first and last name, so first
     * name A and last name B give "A B". It returns null when the conversation has no owner or
     * neither lookup yields a name.
     */
    private String getCreatedByDisplayName(SdkContext context, ConversationModel conversationModel) {
        ApiEntity ownerUser = conversationModel.getOwnerUser();
        if (ownerUser == null) {
            return null;
        }

        String createdBy = null;

        // The contact view is keyed by local user_id, so the owner's reference is mapped to a
        // local row id first; a null id skips straight to the fallback.
        Long localId = EldeNorOrm.userModelAccess().localIdFromRef(ownerUser.getRef());
        if (localId != null) {
            String[] projection = new String[] { "display_name" };
            String[] args = new String[] { localId.toString() };
            MessagingContactView contact = EldeNorOrm.messagingContactViewAccess().getFirst(context.getUserId(), projection,
                    "user_id = ?", args, null);
            if (contact != null && !StringUtils.isBlank(contact.getDisplayName())) {
                createdBy = contact.getDisplayName();
            }
        }

        // The fallback also runs when a contact exists but its display name is blank.
        if (StringUtils.isBlank(createdBy)) {
            UserModel userModel = EldeNorOrm.userModelAccess().get(context.getUserId(), ownerUser.getId());
            if (userModel != null) {
                createdBy = userModel.getFirstName() + " " + userModel.getLastName();
            }
        }

        return createdBy;
    }

    /**
     * Uses only setter-provided state, so it works before the profile row has loaded; a blank
     * visible subject leaves the label's current text.
     */
    private void preBindProfileFields() {
        // INFO: If the profile is not initialized yet, display
        // the visible conversation subject so the user sees *something*
        // immediately
        if (!StringUtils.isBlank(mVisibleSubject)) {
            mLabelSubject.setText(mVisibleSubject);
        }

        mArchiveSwitch.setChecked(mIsArchived);
        mMuteSwitch.setChecked(mIsMuted);
        // Only moderators get Save; Leave is hidden once the member is marked removed.
        mSaveChangesButton.setVisibility((mIsModerator) ? View.VISIBLE : View.GONE);
        mLeaveButton.setVisibility((mIsRemoved) ? View.GONE : View.VISIBLE);
    }

    private void bindProfileFields() {
        if (mLabelSubject == null) {
            return;
        }

        preBindProfileFields();

        if (mConversationProfile == null) {
            return;
        }

        // The label falls back to the member names when there is no subject, while the edit field
        // always gets the raw subject, even when it is blank.
        if (!StringUtils.isBlank(mConversationProfile.getSubject())) {
            mLabelSubject.setText(mConversationProfile.getSubject());
        } else {
            mLabelSubject.setText(mConversationProfile.getMemberNames());
        }

        // Non-moderators see the subject in the fixed color, and the field is disabled.
        @ColorRes int res = (mIsModerator) ? R.color.profile_item_editable : R.color.profile_item_fixed;
        mSubjectField.setTextColor(CompatUtils.getColor(res));
        mSubjectField.setText(mConversationProfile.getSubject());
        mSubjectField.setEnabled(mIsModerator);
        mCreatedAtField.setText(StringUtils.formatDateLong(mConversationProfile.getCreatedAt()));

        // The creator row is hidden when getCreatedByDisplayName found no name.
        if (!StringUtils.isBlank(mCreatedBy)) {
            mRowCreatedBy.setVisibility(View.VISIBLE);
            mCreatedByField.setText(mCreatedBy);
        } else {
            mRowCreatedBy.setVisibility(View.GONE);
        }

        // A null count counts as zero, so a count of 0 or null hides Mark as read; 3 shows it.
        boolean hasUnreadMessages = ((mConversationProfile.getUnreadCount() != null) &&
                mConversationProfile.getUnreadCount() > 0);
        mMarkAsReadButton.setVisibility((hasUnreadMessages) ? View.VISIBLE : View.GONE);

        // The attachment count is filled from the media library view in LoadProfileTask; when no
        // media row exists it is null and the media row is hidden.
        boolean hasAttachments = ((mConversationProfile.getAttachmentCount() != null) &&
                mConversationProfile.getAttachmentCount() > 0);
        mRowMedia.setVisibility((hasAttachments) ? View.VISIBLE : View.GONE);
    }

    /**
     * Called on every setupView; each setOnClickListener replaces the previous one, but the
     * watcher is built only once.
     */
    private void setupListeners() {
        mSaveChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save stays disabled until the watcher sees a non-empty edit; updateSubject
                // ignores a blank subject.
                updateSubject();
                mSubjectField.clearFocus();
                mSubjectField.setCursorVisible(false);
                mSaveChangesButton.setEnabled(false);
            }
        });
        if (mSubjectFieldWatcher == null) {
            mSubjectFieldWatcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // This only enables; clearing the field leaves the button as it was, and
                    // updateSubject then rejects the blank text.
                    int length = s.length();
                    if (length > 0) {
                        mSaveChangesButton.setEnabled(true);
                    }
                }
            };
        }

        mParticipantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showParticipants();
            }
        });

        mGroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroups();
            }
        });

        mMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkContext context = MainApplication.getActiveUserContext();
                if (context != null) {
                    // Passes the field's current text, which may be an unsaved edit.
                    BaseFragment mediaFragment = ConversationGalleryFragment.newInstance(context.getUserId(),
                            mConversationId, mSubjectField.getText().toString());
                    launchFragment(mediaFragment, "Conversation Media");
                }
            }
        });

        mLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeaveConversationDialog();
            }
        });

        mMuteSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMuteSwitch != null)
                    toggleConversationMute();
            }
        });

        mArchiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConversationArchived();
            }
        });

        mMarkAsReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarkConversationReadOperation.execute(MainApplication.getAppContext(),
                        mConversationId, null).registerFor(this);
            }
        });
    }

    private void showLeaveConversationDialog() {
        // Yes leaves the conversation and dismisses; No just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.action_confirm_leave)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)   {
                        leaveConversation();
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void showParticipants() {
        SdkContext context = MainApplication.getActiveUserContext();
        if (context != null) {
            BaseFragment fragment = ParticipantListFragment.newInstance(context.getUserId(), mConversationId);
            launchFragment(fragment, "Participants");
        }
    }

    private void showGroups() {
        Bundle args = new Bundle();
        // GroupListFragment reads the conversation from the "conversation_id" argument.
        args.putLong("conversation_id", mConversationId);
        BaseFragment groupListFragment = new GroupListFragment();
        groupListFragment.setArguments(args);
        launchFragment(groupListFragment, "Conversation Groups");
    }

    private void updateSubject() {
        // A blank or whitespace-only subject is dropped silently, with no error shown.
        if ((mSubjectField == null) || StringUtils.isBlank(mSubjectField.getText().toString())) {
            return;
        }

        final String subject = mSubjectField.getText().toString();
        UpdateConversationSubjectOperation.execute(MainApplication.getAppContext(),
                mConversationId, subject, new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                        // The progress text is shown with a delay, and hideProgress in
                        // onPostExecute clears it on both success and failure.
                        showProgressDelayed("Renaming conversation...");
                    }

                    @Override
                    public void onPostExecute(Object result, Exception error) {
                        hideProgress();
                        if (error != null) {
                            showException(error);
                        }
                    }
                }).registerFor(this);
    }

    /**
     * Uses the membership id, not the conversation id.
     */
    private void leaveConversation() {
        LeaveConversationOperation.execute(MainApplication.getAppContext(), mMemberId, new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Leaving conversation...");
            }

            @Override
            public void onPostExecute(Object result, Exception error) {
                hideProgress();
                if (error != null) {
                    showException(error);
                } else {
                    // On success it marks the member removed and pops two back-stack entries, so
                    // the screen beneath this profile is closed too.
                    setIsRemoved(true);
                    FragmentManager fm = getFragmentManager();
                    fm.popBackStack();

                    fm = getFragmentManager();
                    fm.popBackStack();
                }
            }
        }).registerFor(this);
    }

    /**
     * Sends the negation of the current flag and flips the local flag only on success. For
     * example, with mIsArchived false it sends true and shows "Archiving conversation...", and
     * success sets the flag to true; on error the flag keeps its old value.
     */
    private void toggleConversationArchived() {
        ArchiveConversationOperation.execute(MainApplication.getAppContext(), mMemberId, !mIsArchived,
                new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                        showProgressDelayed((mIsArchived ? "Unarchiving" : "Archiving") + " conversation...");
                    }

                    @Override
                    public void onPostExecute(Object result, Exception error) {
                        hideProgress();
                        if (error == null) {
                            setIsArchived(!mIsArchived);
                        } else {
                            showException(error);
                        }
                    }
                }).registerFor(this);
    }

    /**
     * Same pattern as archiving: with mIsMuted true it requests false, shows "Unmuting
     * conversation...", and clears the flag only when no error comes back.
     */
    private void toggleConversationMute() {
        MuteConversationOperation.execute(MainApplication.getAppContext(), mMemberId, !mIsMuted,
                new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                        showProgressDelayed((mIsMuted ? "Unmuting" : "Muting") + " conversation...");
                    }

                    @Override
                    public void onPostExecute(Object result, Exception error) {
                        hideProgress();
                        if (error == null) {
                            setIsMuted(!mIsMuted);
                        } else {
                            showException(error);
                        }
                    }
                }).registerFor(this);
    }

    /**
     * Reloads the row after each sync, but only while attached and visible; otherwise the next
     * onResume rebinds whatever is cached.
     */
    @Subscribe
    public void onSyncFinished(SyncFinished syncFinished) {
        // Only refresh the profile if we are attached to the activity
        // and still visible.
        if ((getActivity() != null) && isVisible()) {
            new LoadProfileTask().execute();
        }
    }

    /**
     * The setters only store values; they take effect on the next bind, so they should run before
     * the fragment's views are created.
     */
    public void setConversationId(long conversationId) {
        mConversationId = conversationId;
    }

    public void setVisibleSubject(String visibleSubject) {
        mVisibleSubject = visibleSubject;
    }

    public void setIsModerator(boolean moderator) {
        mIsModerator = moderator;
    }

    public void setIsMuted(boolean muted) {
        mIsMuted = muted;
    }

    public void setIsArchived(boolean archived) {
        mIsArchived = archived;
    }

    public void setIsRemoved(boolean removed) {
        mIsRemoved = removed;
    }

    public void setMemberId(long memberId) {
        mMemberId = memberId;
    }

    /**
     * Background load of the conversation row. It reads on the worker thread and writes
     * mConversationProfile and mCreatedBy on the main thread in onPostExecute.
     * onResume and onSyncFinished both start one, so two loads can overlap.
     */
    public class LoadProfileTask extends StandardAsyncTask<String, Void, ConversationModel> {
        private LoadProfileTask() {}

        /**
         * Staged on the worker thread and copied to mCreatedBy only with a non-null result, so the
         * creator name and the profile always come from the same load.
         */
        private String mLoadedCreatedBy;

        @Override
        public ConversationModel doInBackground(String... args) {
            SdkContext context = MainApplication.getActiveUserContext();
            if (context == null) {
                Log.w(TAG, "Active user context is null");
                return null;
            }

            // A failed lookup leaves a profile loaded earlier in place.
            ConversationModel profile = EldeNorOrm.conversationModelAccess().get(
                    context.getUserId(), mConversationId);
            if (profile == null) {
                Log.w(TAG, "Profile is null for conversationId " + mConversationId);
                return null;
            }
            mLoadedCreatedBy = getCreatedByDisplayName(context, profile);
            // The conversations table keeps no attachment count; the media library view has it.
            MediaLibraryConversationView media = EldeNorOrm.mediaLibraryConversationViewAccess().getFirst(
                    context.getUserId(), null, "_id = ?", new String[] { String.valueOf(mConversationId) }, null);
            // With no media row the count stays null, and bindProfileFields then hides the media
            // row.
            profile.setAttachmentCount(media == null ? null : media.getAttachmentCount());

            return profile;
        }

        @Override
        public void onPostExecute(ConversationModel result) {
            // A null result, from a missing user context or a missing row, keeps the previous
            // profile and creator name.
            if (result != null) {
                mConversationProfile = result;
                mCreatedBy = mLoadedCreatedBy;
            }
            // The view is refreshed only while attached and visible; otherwise the stored row is
            // bound on the next onResume.
            if ((result != null) && (getActivity() != null) && isVisible()) {
                setupView();
            }
        }
    }

    /**
     * Reads the star tag group and the conversation's starred flag off the main thread, then sets
     * the star switch and attaches its listener.
     */
    public class LoadStarTask extends AsyncTask<Void, Void, Integer> {
        private LoadStarTask() {}

        @Override
        public Integer doInBackground(Void... voids) {
            // The star group may still be null here if addStarOrPinToGroupIfTheyDontExist did not
            // produce one.
            mStarTagGroup = EldeNorOrm.tagGroupModelAccess().getFirstByType(mSdkContext.getUserId(), "star");
            ConversationModel conversationModel = EldeNorOrm.conversationModelAccess().get(mSdkContext.getUserId(), mConversationId);
            // A missing conversation row yields null, which onPostExecute treats as not starred.
            if (conversationModel == null) {
                return null;
            }
            return conversationModel.getStarred();
        }

        @Override
        public void onPostExecute(Integer isStarred) {
            if (isAdded()) {
                // The switch is checked before the listener is attached, so this initial state
                // does not create or delete a tag. Only a starred value of exactly 1 counts as
                // starred, so null or 0 leaves it off.
                mStarSwitch.setChecked(isStarred != null && isStarred == 1);
                mStarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Checking the switch tags the conversation in the star group, and
                        // unchecking removes that tag; neither path changes the switch again
                        // afterwards.
                        if(isChecked){
                            new TagHelper.CreateTagTask(mStarTagGroup, "conversation_id", mConversationId).execute();
                        }else{
                            new DeleteStarTask().execute();
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes the star tag for this conversation off the main thread, and does nothing when the
     * star group was never loaded.
     */
    public class DeleteStarTask extends AsyncTask<Void, Void, Void> {

        private DeleteStarTask(){

        }

        @Override
        public Void doInBackground(Void... voids) {
            if(mStarTagGroup != null) {
                TagHelper.deleteTagForItem(mStarTagGroup, "conversation_id", mConversationId);
            }
            return null;
        }
    }

    /**
     * Keeps its own context and access object passed in by the constructor, which shadow the
     * fragment's fields of the same name.
     */
    public class AddStarAndPinToTagGroupTask extends AsyncTask<Void, Void, Void> {
        private SdkContext mSdkContext;
        private TagGroupAccess mTagGroupAccess;

        public AddStarAndPinToTagGroupTask(SdkContext sdkContext, TagGroupAccess tagGroupAccess) {
            mTagGroupAccess = tagGroupAccess;
            mSdkContext = sdkContext;
        }

        @Override
        public Void doInBackground(Void... voids) {
             // Creates the star and pin tag groups for this user only where they are missing, so
             // running it on every view creation does not duplicate them.
             mTagGroupAccess.addStarOrPinToGroupIfTheyDontExist(mSdkContext.getUserId());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Starts the star load only after the groups exist, so the star group lookup can find
            // its group.
            new LoadStarTask().execute();
        }
    }
}
