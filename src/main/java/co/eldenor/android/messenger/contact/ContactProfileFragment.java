/*
 * Shows one contact's profile and lets the user rename the contact or start a conversation with
 * them. setContactId must be called before the fragment resumes. onResume runs LoadProfileTask
 * when no profile is cached, and the task stores the result and fills the views if the fragment is
 * still visible. Editing the display name enables the save button, which sends a ContactModel
 * through UpdateContactProfileOperation and reloads on success; sync-finished events also trigger
 * a reload. Starting a conversation opens NewConversationActivity for a result, and the id it
 * returns becomes an intent that the next onResume starts to open that conversation in
 * MainActivity.
 */
package co.eldenor.android.messenger.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.conversation.NewConversationActivity;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.UpdateContactProfileOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.SyncFinished;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.view.MessagingContactView;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

public class ContactProfileFragment extends BaseFragment {
    private static final String TAG = ContactProfileFragment.class.getName();

    @BindView(R.id.relative_avatar)
    RelativeLayout mAvatar;
    @BindView(R.id.text_display_name)
    TextView mTitleDisplayName;
    @BindView(R.id.title_status)
    LinearLayout mTitleStatus;
    @BindView(R.id.title_status_indicator)
    TextView mTitleStatusIndicator;
    @BindView(R.id.title_status_name)
    TextView mTitleStatusName;
    @BindView(R.id.text_contact_user_name)
    TextView mUserNameField;
    @BindView(R.id.text_contact_first_name)
    TextView mFirstNameField;
    @BindView(R.id.text_contact_last_name)
    TextView mLastNameField;
    @BindView(R.id.text_contact_phone)
    TextView mPhoneField;
    @BindView(R.id.text_contact_email)
    TextView mEmailField;

    @BindView(R.id.text_contact_display_name)
    TextView mDisplayNameField;

    @BindView(R.id.phone_layout)
    LinearLayout mPhoneLayout;

    @BindView(R.id.email_layout)
    LinearLayout mEmailLayout;
    @BindView(R.id.btn_save_edits)
    Button mSaveChangesButton;
    @BindView(R.id.button_new_conversation)
    ImageButton mNewConversationButton;

    /**
     * Read by the background load and passed with the new-conversation intent.
     */
    private long mContactId;
    /**
     * Null until the first load succeeds; bindProfileFields returns early while it is null.
     */
    private MessagingContactView mContactProfile;
    /**
     * Set in onActivityResult and started once by the next onResume, which then clears it.
     */
    private Intent mLaunchOnResumeIntent;

    private AvatarBinder mAvatarBinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_profile, container, false);
        ButterKnife.bind(this, view);

        mAvatarBinder = new AvatarBinder();
        // Registration is needed for onSyncFinished to receive sync events.
        registerOnEventBus();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending navigation takes priority; otherwise a cached profile is rebound without a
        // query, and only a missing profile triggers a load.
        if (mLaunchOnResumeIntent != null) {
            startActivity(mLaunchOnResumeIntent);
            mLaunchOnResumeIntent = null;
        } else if (mContactProfile != null) {
            setupView();
        } else {
            new LoadProfileTask().execute();
        }
    }

    private void setupView() {
        bindProfileFields();
        setupListeners();
    }

    /**
     * The private constructor means only ContactProfileFragment itself can create this task; a
     * null result means no active user or no matching record.
     */
    public class LoadProfileTask extends StandardAsyncTask<Void, Void, MessagingContactView> {

        private LoadProfileTask() {}

        @Override
        public MessagingContactView doInBackground(Void... params) {
            SdkContext sdkContext = MainApplication.getActiveUserContext();
            if (sdkContext == null) {
                Log.w(TAG, "Active user context is null");
                return null;
            }

            // Only loads here; onPostExecute stores the result in the field on the UI thread.
            MessagingContactView profile = EldeNorOrm.messagingContactViewAccess().get(sdkContext.getUserId(), mContactId);
            if (profile == null) {
                Log.w(TAG, "Contact record is null for contactId " + mContactId);
                return null;
            }

            return profile;
        }

        @Override
        public void onPostExecute(MessagingContactView profile) {
            if (profile != null) {
                mContactProfile = profile;
                // Views are touched only while the fragment is attached and visible; otherwise the
                // stored profile is bound by the next onResume.
                if (getActivity() != null && isVisible()) {
                    setupView();
                }
            }
        }
    }

    private void bindProfileFields() {
        if (mContactProfile == null)
            return;

        String initials      = StringUtils.toInitials(mContactProfile.getDisplayName());
        // A colour of -1 means the status has no colour, and the indicator dot is hidden.
        String status        = AvatarBinder.getStatusText(mContactProfile.getStatus(), null);
        int    statusColor   = AvatarBinder.getStatusColor(status);

        mAvatarBinder.bindAvatarViews(mAvatar, mContactProfile.getUserId(), initials);

        mTitleDisplayName.setText(mContactProfile.getDisplayName());

        // A blank status hides the whole status row.
        mTitleStatus.setVisibility(StringUtils.isBlank(status) ? View.GONE : View.VISIBLE);

        if (statusColor != -1) {
            mTitleStatusIndicator.setVisibility(View.VISIBLE);
            mTitleStatusIndicator.setTextColor(statusColor);
        } else {
            mTitleStatusIndicator.setVisibility(View.GONE);
        }

        mTitleStatusName.setText(status);

        if (!mSaveChangesButton.isEnabled()) {
            mTitleDisplayName.setText(mContactProfile.getDisplayName());
        }

        mUserNameField.setText(mContactProfile.getLogin());
        mFirstNameField.setText(mContactProfile.getFirstName());
        mLastNameField.setText(mContactProfile.getLastName());

        // The phone and email rows are shown only when the value is not blank.
        if (!StringUtils.isBlank(mContactProfile.getMobilePhone())) {
            mPhoneField.setText(mContactProfile.getMobilePhone());
            mPhoneLayout.setVisibility(View.VISIBLE);
        } else {
            mPhoneLayout.setVisibility(View.GONE);
        }

        if (!StringUtils.isBlank(mContactProfile.getEmail())) {
            mEmailField.setText(mContactProfile.getEmail());
            mEmailLayout.setVisibility(View.VISIBLE);
        } else {
            mEmailLayout.setVisibility(View.GONE);
        }

        // The editable name is overwritten only when the save button is disabled, so a reload
        // after a sync does not wipe text the user is still editing.
        if (!mSaveChangesButton.isEnabled()) {
            mDisplayNameField.setText(mContactProfile.getDisplayName());
        }
    }

    private void setupListeners() {
        mSaveChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateContact();
            }
        });

        mNewConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewConversation();
            }
        });

        mDisplayNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable text) {
                String newDisplayName = text.toString();
                // Save is enabled only when the text differs from the stored name; typing back to
                // the original does not disable it again, and only a successful save does.
                if (!StringUtils.isEqual(mContactProfile.getDisplayName(), newDisplayName)) {
                    mSaveChangesButton.setEnabled(true);
                }
            }
        });
    }

    private void createNewConversation() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            Log.w(TAG, "Active user context is null");
            return;
        }
        Activity activity;
        if ((activity = getActivity()) != null) {
            Intent intent = new Intent();
            intent.setClass(activity, NewConversationActivity.class);
            intent.putExtra("sdk_user_id", sdkContext.getUserId());
            intent.putExtra("CONTACT_ID", mContactId);
            // Request code 111 is the one onActivityResult checks for.
            activity.startActivityForResult(intent, 111);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 111:
                if (resultCode == Activity.RESULT_OK) {
                    // Both extras default to -1, meaning absent. If the existing id is set it
                    // wins: for NEW 57 and EXISTING -1 the action becomes "cnv_57", and when both
                    // are set the existing id is used.
                    long newConversationId      = data.getLongExtra("NEW_CONVERSATION_ID", -1);
                    long existingConversationId = data.getLongExtra("EXISTING_CONVERSATION_ID", -1);
                    if ((newConversationId != -1 || existingConversationId != -1) && getActivity() != null) {
                        Log.d(TAG, "Navigating to newly created conversation (localId = " + newConversationId + ")");
                        mLaunchOnResumeIntent = new Intent();
                        mLaunchOnResumeIntent.setClass(getActivity(), MainActivity.class);
                        // CLEAR_TOP clears any activities above an existing MainActivity instance
                        // on the task stack.
                        mLaunchOnResumeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        long conversationId = existingConversationId != -1 ? existingConversationId : newConversationId;
                        mLaunchOnResumeIntent.setAction("cnv_" + conversationId);
                    }
                }
                break;
        }
    }

    private void updateContact() {
        String uiDisplayName = mDisplayNameField.getText().toString();
        // A blank name falls back to first and last name joined by a space, so first "Ana" and
        // last "Ruiz" give "Ana Ruiz".
        String displayName   = StringUtils.isBlank(uiDisplayName)
                             ? (mContactProfile.getFirstName() + " " + mContactProfile.getLastName())
                             : uiDisplayName;

        // The local profile is updated first because the model below reads the name from it.
        mContactProfile.setDisplayName(displayName);

        // Only the reference, the id and the display name are sent in the update.
        ContactModel contactModel = new ContactModel();
        contactModel.setRef(mContactProfile.getRef());
        contactModel.setId(mContactProfile.getOid());
        contactModel.setDisplayName(mContactProfile.getDisplayName());

        OperationCallback callback = new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed(getString(R.string.updating_contact));
            }

            @Override
            public void onPostExecute(Object o, Exception e) {
                // Progress is hidden in both outcomes; on success the save button is disabled and
                // the profile is reloaded to show the stored values.
                hideProgress();
                if (e != null) {
                    Log.e(TAG, "Failed to update contact", e);
                    showException(e);
                } else {
                    showShortToast(getString(R.string.contact_updated));
                    if (mSaveChangesButton != null) {
                        mSaveChangesButton.setEnabled(false);
                    }

                    new LoadProfileTask().execute();
                }
            }
        };
        MainApplication context = MainApplication.getAppContext();
        UpdateContactProfileOperation.execute(context, contactModel, callback).registerFor(this);
    }

    @Subscribe
    public void onSyncFinished(SyncFinished event) {
        // Every finished sync reloads the profile, and the reload keeps an unsaved name edit in
        // place.
        new LoadProfileTask().execute();
    }

    /**
     * No fragment arguments are used, so this must be called before the fragment is shown and
     * resumed.
     */
    public void setContactId(long contactId) {
        mContactId = contactId;
    }

}
