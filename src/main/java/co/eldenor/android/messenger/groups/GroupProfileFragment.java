/*
 * Shows one group's profile (name, creator, creation date) for the active user and lets them open
 * its members or conversations, start a new conversation, leave the group and, when they are a
 * group admin, rename it. The host must call setGroupId, and setMemberId for leaving, before the
 * view is created, because onCreateView loads the group at once through populateProfileFields and
 * that load decides mSelfIsAdmin. Listeners are attached in onResume, the name watcher is detached
 * in onPause, and each SyncFinished event reloads the fields. A finished conversation creation
 * comes back through onActivityResult, which queues an intent that the next onResume launches
 * instead of wiring listeners.
 */
package co.eldenor.android.messenger.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.component.SimpleTextWatcher;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.conversation.NewConversationActivity;
import co.eldenor.android.messenger.groups.conversations.GroupConversationListFragment;
import co.eldenor.android.messenger.groups.members.GroupMemberListFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.LeaveGroupOperation;
import co.eldenor.android.messenger.operation.UpdateGroupNameOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.CompatUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.database.EldeNorMessengerProvider;
import co.eldenor.android.sdk.event.SyncFinished;
import co.eldenor.android.sdk.model.view.ActiveGroupView;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

public class GroupProfileFragment extends BaseFragment {

    private static final String TAG = GroupProfileFragment.class.getName();

    /**
     * Filled by ButterKnife.bind in onCreateView, so these are null before the view exists and
     * after the binding is cleared.
     */
    @BindView(R.id.group_name_field) EditText mNameField;
    @BindView(R.id.name_label) TextView mNameLabel;
    @BindView(R.id.group_created_by_field) TextView mCreatorField;
    @BindView(R.id.group_created_at_field) TextView mCreatedAtField;

    @BindView(R.id.group_member_list_button) ImageButton mMembersField;
    @BindView(R.id.group_conversation_list_button) ImageButton mConversationsField;
    @BindView(R.id.group_new_conversation_button) ImageButton mNewConversationButton;

    @BindView(R.id.group_leave_button) ImageButton mLeaveGroupButton;
    @BindView(R.id.group_save_changes_button) Button mSaveChangesButton;

    /**
     * Created lazily in setupListeners and only for admins; the same instance is kept so onPause
     * can remove it and onResume can add it back.
     */
    private TextWatcher mNameFieldWatcher;

    /**
     * -1 means no group has been set; populateProfileFields refuses to load anything until
     * setGroupId supplies a real id.
     */
    private long mGroupId = -1L;
    /**
     * Membership id passed to LeaveGroupOperation; it stays 0 if setMemberId is never called.
     */
    private long mMemberId;

    private ActiveGroupView mGroup;
    /**
     * Pending navigation set by onActivityResult and consumed by the next onResume.
     */
    private Intent mLaunchOnResumeIntent;

    /**
     * Derived from the loaded group; false when the group could not be loaded or its admin flag is
     * null.
     */
    private boolean mSelfIsAdmin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_group_profile, container, false);
        ButterKnife.bind(this, v);
        // Registering here lets onSyncFinished refresh the fields once a sync completes.
        registerOnEventBus();

        // Needs mGroupId already set; otherwise it only logs a warning and the views keep their
        // layout defaults.
        populateProfileFields();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a conversation came back from NewConversationActivity, navigation wins: the intent
        // is fired once, cleared so it cannot fire again, and listeners are not set up on this
        // pass.
        if (mLaunchOnResumeIntent != null) {
            startActivity(mLaunchOnResumeIntent);
            mLaunchOnResumeIntent = null;
        } else {
            setupListeners();
            // Re-attaches the watcher removed in onPause; only admins ever have one.
            if (mSelfIsAdmin && mNameFieldWatcher != null) {
                mNameField.addTextChangedListener(mNameFieldWatcher);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the re-add in onResume, so the watcher is attached only while the fragment is
        // resumed.
        if (mSelfIsAdmin && mNameFieldWatcher != null) {
            mNameField.removeTextChangedListener(mNameFieldWatcher);
        }
    }

    private void populateProfileFields() {
        SdkContext ctx = MainApplication.getActiveUserContext();
        if (ctx == null) {
            Log.w(TAG, "Active user context is null");
            return;
        }
        if (mGroupId == -1) {
            Log.w(TAG, "Invalid group id encountered");
            return;
        }

        // Matches the row whose self member is the active user and whose local id is mGroupId; the
        // arguments below must follow this column order.
        String selection = EldeNorMessengerProvider.columnEq("self_member_user_oid") + " AND " + EldeNorMessengerProvider.columnEq(BaseColumns._ID);
        String[] selectionArgs = new String[] { ctx.getUserId(), String.valueOf(mGroupId) };
        // Takes the first matching row, or null when nothing matches.
        mGroup = EldeNorOrm.activeGroupViewAccess().getFirst(ctx.getUserId(), null, selection, selectionArgs, null);

        if (mGroup == null) {
            Log.w(TAG, "Group is null for groupId " + mGroupId);
            return;
        }

        // A null admin flag counts as not admin.
        mSelfIsAdmin = Boolean.TRUE.equals(mGroup.getSelfMemberAdmin());

        mNameLabel.setText(mGroup.getName());

        // Admins see the name in the editable colour, everyone else in the fixed colour; the text
        // itself is set either way.
        int color = mSelfIsAdmin ? R.color.profile_item_editable : R.color.profile_item_fixed;
        mNameField.setTextColor(CompatUtils.getColor(color));
        mNameField.setText(mGroup.getName());
        mCreatorField.setText(mGroup.getCreatedByDisplayName());
        mCreatedAtField.setText(StringUtils.formatDateLong(mGroup.getCreatedAt()));

        // Save starts disabled on every load; the name watcher enables it on the first non-empty
        // edit.
        mSaveChangesButton.setVisibility(mSelfIsAdmin ? View.VISIBLE : View.GONE);
        mSaveChangesButton.setEnabled(false);
    }

    private void setupListeners() {

        mNewConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewConversation();
            }
        });

        mMembersField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupMembers();
            }
        });

        mConversationsField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroupConversations();
            }
        });

        mLeaveGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving needs confirmation: only the Yes button calls leaveGroup, and No just
                // closes the dialog.
                new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.action_confirm_leave_group)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            leaveGroup();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            }
        });

        mNewConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewConversation();
            }
        });

        // Reads the admin flag from mGroup directly rather than mSelfIsAdmin, so it is false while
        // the group is not loaded.
        if (mGroup != null && Boolean.TRUE.equals(mGroup.getSelfMemberAdmin())) {
            // The watcher is built once; later resumes reuse it through onResume.
            if (mNameFieldWatcher == null) {
                mNameFieldWatcher = new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Any non-empty text enables save; clearing the field does not disable it,
                        // and updateProfile then ignores the blank name.
                        if (editable.length() > 0) {
                            mSaveChangesButton.setEnabled(true);
                        }
                    }
                };
                mNameField.addTextChangedListener(mNameFieldWatcher);
            }

            // Only admins get a click handler, matching the button being hidden for everyone else.
            mSaveChangesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateProfile();
                }
            });
        }
    }

    private void createNewConversation() {
        SdkContext ctx = MainApplication.getActiveUserContext();
        if (ctx == null) {
            Log.w(TAG, "Active user context is null");
            return;
        }

        // Skipped when the fragment is detached, as there is no activity to build or start the
        // intent from.
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), NewConversationActivity.class);
            // The group id and the active user id travel as extras so the new conversation is tied
            // to this group and user.
            intent.putExtra("GROUP_ID", mGroupId);
            intent.putExtra("sdk_user_id", ctx.getUserId());

            // Start the new conversation activity expecting a result, so as we can handle the returned data in a standard way
            getActivity().startActivityForResult(intent, 111);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request 111, the code createNewConversation uses, and only on RESULT_OK.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            long newCnvId = data.getLongExtra("NEW_CONVERSATION_ID", -1);
            long existingCnvId = data.getLongExtra("EXISTING_CONVERSATION_ID", -1);
            // An existing conversation id wins over a new one: existing 42 with new -1 gives
            // action cnv_42, existing -1 with new 57 gives cnv_57.
            if ((newCnvId != -1 || existingCnvId != -1) && getActivity() != null) {
                Log.d(TAG, "Navigating to newly created conversation (localId = " + newCnvId + ")");

                // Not started here but held for onResume, where it opens MainActivity and clears
                // the activities above it.
                mLaunchOnResumeIntent = new Intent();
                mLaunchOnResumeIntent.setClass(getActivity(), MainActivity.class);
                mLaunchOnResumeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                long cnvId = existingCnvId != -1 ? existingCnvId : newCnvId;
                mLaunchOnResumeIntent.setAction("cnv_" + cnvId);
            }
        }
    }

    private void showGroupMembers() {
        SdkContext ctx = MainApplication.getActiveUserContext();
        if (ctx != null) {
            launchFragment(GroupMemberListFragment.newInstance(ctx.getUserId(), mGroupId), "Group Members");
        }
    }

    private void showGroupConversations() {
        // The conversation list gets the group id from its arguments under the key group_id.
        Bundle b = new Bundle();
        b.putLong("group_id", mGroupId);
        GroupConversationListFragment fragment = new GroupConversationListFragment();
        fragment.setArguments(b);

        launchFragment(fragment, "Group Conversations");
    }

    private void leaveGroup() {
        // Uses mMemberId, so setMemberId must have been called; on success the fragment pops
        // itself off the back stack, on failure the error is shown and the screen stays.
        LeaveGroupOperation.execute(MainApplication.getAppContext(), mMemberId, new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Leaving group...");
            }

            @Override
            public void onPostExecute(Object result, Exception exception) {
                hideProgress();

                if (exception != null) {
                    showException(exception);
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        }).registerFor(this);
    }

    private void updateProfile() {
        // Blank or whitespace-only names are ignored with no feedback.
        if (mNameField != null && !StringUtils.isBlank(mNameField.getText().toString())) {

            final String name = mNameField.getText().toString();
            // The cached group takes the new name before the server call, so it holds that name
            // even if the rename fails, until populateProfileFields reloads it.
            mGroup.setName(name);

            UpdateGroupNameOperation.execute(MainApplication.getAppContext(), mGroupId, name, new OperationCallback() {
                @Override
                public void onPreExecute() {
                    showProgressDelayed("Renaming group...");
                }

                @Override
                public void onPostExecute(Object result, Exception exception) {
                    hideProgress();
                    if (exception != null) {
                        showException(exception);
                    } else {
                        // Views may have been cleared by the time the callback runs, hence the
                        // null checks.
                        if (mSaveChangesButton != null) {
                            mSaveChangesButton.setEnabled(false);
                        }
                        if (mNameLabel != null) {
                            // The label changes only after success, unlike mGroup.
                            mNameLabel.setText(name);
                        }
                    }
                }
            }).registerFor(this);
        }
    }

    @Subscribe
    public void onSyncFinished(SyncFinished event) {
        // Reloads the group so name, creator, date and admin state reflect the synced data.
        populateProfileFields();
    }

    /**
     * Must be called before the view is created for the profile to load.
     */
    public void setGroupId(long groupId) {
        mGroupId = groupId;
    }

    public void setMemberId(long memberId) {
        mMemberId = memberId;
    }
}
