/*
 * Runs the signed-in user's main screen. A left navigation drawer picks a root fragment, and that
 * fragment sits on the support back stack with screens such as a message list placed above it.
 * onCreate binds the views, builds the drawer and the call handler, checks the launch intent and
 * shows the conversation list; onPostResume then routes the saved intent (share, conversation
 * view, incoming call) and any deferred activity result to fragments. mCurrentFragment tracks the
 * top fragment and is updated by the back-stack listener, the launch methods and result handling.
 * Otto subscribers react to sync, conferencing-settings and unread-message events.
 */
package co.eldenor.android.messenger.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.attachment.AttachmentHelper;
import co.eldenor.android.messenger.avatar.AvatarBinder;
import co.eldenor.android.messenger.avatar.ChangeStatusDialog;
import co.eldenor.android.messenger.call.views.CallBarView;
import co.eldenor.android.messenger.call.views.ConferenceViewManager;
import co.eldenor.android.messenger.common.activity.AbstractLoggedInActivity;
import co.eldenor.android.messenger.common.dialog.DialogCallback;
import co.eldenor.android.messenger.common.fragment.BaseDialogFragment;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.common.fragment.FragmentCallbacks;
import co.eldenor.android.messenger.common.fragment.FragmentStateManager;
import co.eldenor.android.messenger.contact.ContactListFragment;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.messenger.emoji.EmojiFactory;
import co.eldenor.android.messenger.gallery.FullGalleryFragment;
import co.eldenor.android.messenger.groups.GroupListFragment;
import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.messenger.operation.LoadInstancesOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.permission.EldeNorPermissionHelper;
import co.eldenor.android.messenger.profile.SelfProfileFragment;
import co.eldenor.android.messenger.settings.MainSettingsFragment;
import co.eldenor.android.messenger.signup.OrgEnrollmentConsentActivity;
import co.eldenor.android.messenger.tags.TagsSearchFragment;
import co.eldenor.android.messenger.tasks.ExternalAttachmentsLoadTask;
import co.eldenor.android.messenger.tasks.LoadUserVoiceTask;
import co.eldenor.android.messenger.tasks.StandardAsyncTask;
import co.eldenor.android.messenger.utils.ConferencingUtil;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.BaseApiEntityAccess;
import co.eldenor.android.sdk.event.ConferencingSettingsUpdatedEvent;
import co.eldenor.android.sdk.event.IncomingCallEvent;
import co.eldenor.android.sdk.event.NewUnreadMessages;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.event.SyncFinished;
import co.eldenor.android.sdk.event.TouchEvent;
import co.eldenor.android.sdk.helper.ConferenceHelper;
import co.eldenor.android.sdk.model.api.UserModel;
import co.eldenor.android.sdk.operation.OrganizationOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.push.FcmSupport;
import co.eldenor.android.sdk.service.EntityCleanUpLauncher;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.JobServiceScheduler;
import co.eldenor.android.sdk.worker.UserSyncWorker;
import co.eldenor.messenger.R;

import com.google.android.material.navigation.NavigationView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements FragmentStateManager so fragments can store and restore a Bundle under their tag, and
 * listens to back stack changes so the current fragment and the action bar title follow every push
 * and pop.
 */
public class MainActivity
        extends AbstractLoggedInActivity
        implements FragmentStateManager, FragmentManager.OnBackStackChangedListener {

    /**
     * Fragment tags double as back stack entry names, and setActionBarTitle shows the top entry's
     * name as the action bar title, so these strings are visible to the user.
     */
    public static final String FRAGMENT_TAG_ADD_CONTACT = "Add Contact";
    public static final String FRAGMENT_TAG_ATTACH_MEDIA = "Attach Media";
    public static final String FRAGMENT_TAG_CONVERSATIONS = "Conversations";
    public static final String FRAGMENT_TAG_CONTACTS = "Contacts";
    public static final String FRAGMENT_TAG_CONTACT_PROFILE = "Contact Profile";
    public static final String FRAGMENT_TAG_GROUP_CONVERSATIONS = "Group Conversations";
    public static final String FRAGMENT_TAG_GROUPS = "Groups";
    public static final String FRAGMENT_TAG_PROFILE = "Profile";
    public static final String FRAGMENT_TAG_POLICIES = "Policies";
    public static final String FRAGMENT_TAG_MEDIA_LIBRARY = "Media Library";
    public static final String FRAGMENT_TAG_SETTINGS_MAIN = "Settings";
    public static final String FRAGMENT_TAG_DEVICES = "Devices";
    public static final String FRAGMENT_TAG_MESSAGES = "Messages";
    public static final String FRAGMENT_TAG_CONVERSATION_GROUPS = "Conversation Groups";
    public static final String FRAGMENT_TAG_SUPPORT = "Support & Feedback";
    public static final String FRAGMENT_TAG_GROUP_PROFILE = "Group Profile";
    public static final String FRAGMENT_TAG_GROUP_MEMBERS = "Group Members";
    public static final String FRAGMENT_TAG_USER_PROFILE = "User Profile";
    public static final String FRAGMENT_TAG_CONVERSATION_PROFILE = "Conversation Profile";
    public static final String FRAGMENT_TAG_CONVERSATION_MEDIA = "Conversation Media";
    public static final String FRAGMENT_TAG_RESULT_MESSAGES = "Result Messages";
    public static final String FRAGMENT_TAG_DEVICE_PROFILE = "Device Profile";
    public static final String FRAGMENT_TAG_MEDIA_DETAILS = "Media Details";
    public static final String FRAGMENT_TAG_INCOMING_CALL = "Incoming Call";
    public static final String FRAGMENT_TAG_PARTICIPANTS = "Participants";
    /**
     * Private tag used only by the drawer's tags item in launchFragment(int).
     */
    private static final String FRAGMENT_SEARCH_TAGS = "Tags";
    /**
     * Read as the long extra key in handleConversationLaunch, and also matched as an action prefix
     * in handleIntentInOnResume.
     */
    public static final String EXTRA_CONVERSATION_ID = "cnv_";
    public static final String CONVERSATION_ID_PREFIX = "cnv_";
    /**
     * Drawer menu item ids; launchFragment(int) switches on them, and mFragmentLaunchTarget holds
     * one of them until the drawer has finished closing.
     */
    private static final int LEFT_NAV_PROFILE = R.id.navigation_item_profile;
    private static final int LEFT_NAV_GROUPS = R.id.navigation_item_groups;
    private static final int LEFT_NAV_CONTACTS = R.id.navigation_item_contacts;
    private static final int LEFT_NAV_CONVERSATIONS = R.id.navigation_item_conversations;
    private static final int LEFT_NAV_MEDIA_LIBRARY = R.id.navigation_item_media_library;
    private static final int LEFT_NAV_SETTINGS = R.id.navigation_item_settings;
    private static final int LEFT_NAV_TAGS = R.id.navigation_item_tags;
    private static final int LEFT_NAV_SUPPORT = R.id.navigation_item_support;
    private static final String TAG = MainActivity.class.getName();
    /**
     * processIntent sends the two conversation actions to handleConversationLaunch; the two
     * contact actions only count as recognised in handleIntentInOnResume, so the intent is kept
     * for onPostResume.
     */
    public static final String ACTION_CONVERSATION_VIEW = "co.eldenor.android.messenger.main.intent.action.CONVERSATION_VIEW";
    public static final String ACTION_CONVERSATIONS_VIEW = "co.eldenor.android.messenger.main.intent.action.CONVERSATIONS_VIEW";
    public static final String ACTION_CONTACT_VIEW = "co.eldenor.android.messenger.main.intent.action.CONTACT_VIEW";
    public static final String ACTION_CONTACTS_VIEW = "co.eldenor.android.messenger.main.intent.action.CONTACTS_VIEW";

    @BindView(R.id.activity_view)
    public LinearLayout mActivityView;

    @BindView(R.id.parent_container)
    public LinearLayout mParentContainer;

    @BindView(R.id.call_bars)
    public CallBarView mCallBar;
    /**
     * Created empty in each onCreate, so saved fragment states live only as long as this activity
     * instance.
     */
    private Map<String, Bundle> mFragmentStates;
    /**
     * The fragment taken to be on top; it can also be a dialog fragment set by addDialogFragment.
     */
    private FragmentCallbacks mCurrentFragment;
    /**
     * Set when a launch starts and cleared in onBackStackChanged, either when the top entry has no
     * fragment or when the single remaining entry is of the target's class; while it is non-null
     * the listener does not set the title.
     */
    private FragmentCallbacks mTargetFragment;
    private AvatarBinder mAvatarBinder;
    private DrawerLayout mDrawerLayout;
    private NavigationView mDrawerLeft;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set in onCreate after the launch intent is checked, after a share-launch SDK load, or after
     * consent succeeds; gates intent and device-sync handling in onPostResume.
     */
    private boolean mLaunched;
    /**
     * Filled by UserProfileFetchTask; while it is null, header binding starts a fetch instead of
     * binding the avatar.
     */
    private UserModel mSelfProfile;
    private View mHeader;
    /**
     * -1 means no drawer navigation is pending. Any other value is consumed in onDrawerClosed, so
     * the fragment swap happens only after the drawer has closed.
     */
    private int mFragmentLaunchTarget = -1;
    /**
     * Holds a request-111 OK result from onActivityResult until onPostResume replays it and clears
     * it.
     */
    private PendingResult mPendingResult;
    /**
     * Together with the isShowing check, this keeps a second logout progress dialog from being
     * stacked on the first.
     */
    private boolean mLoggingOut;
    private ProgressDialog mProgress;
    private ActivityCallHandler mActivityCallHandler;

    private void setCurrentFragment(FragmentCallbacks fragmentCallbacks) {
        mCurrentFragment = fragmentCallbacks;
    }

    /**
     * Only syncs for the active user refresh the header, and only once a profile was loaded and
     * the header exists; the profile is then re-read from the database on a background task.
     */
    @Subscribe
    public void onSyncFinished(SyncFinished syncFinished) {
        if (isCurrentActiveUserId(syncFinished.getSdkUserId()) && mSelfProfile != null && mHeader != null) {
            new UserProfileFetchTask().execute(mSelfProfile.getId(), mHeader);
        }
    }

    /**
     * Events for other users are ignored; the call function settings are recomputed only for the
     * active user's context.
     */
    @Subscribe
    public void updatedConferencingSettings(ConferencingSettingsUpdatedEvent confSettingsUpdateEvent) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if(sdkContext != null && confSettingsUpdateEvent.getSdkUserId().equals(sdkContext.getUserId())) {
            ConferencingUtil.updateCallFunctionSettings(sdkContext, this);
        }
    }

    /**
     * Returns null for a tag that was never saved in this activity instance.
     */
    @Override
    public Bundle loadFragmentState(String tag) {
        return mFragmentStates.get(tag);
    }

    @Override
    public void saveFragmentState(String tag, Bundle bundle) {
        mFragmentStates.put(tag, bundle);
    }

    /**
     * The base class decides first. On top of that, a conversation list decides through
     * shouldShowNewMessageToasts, any other fragment allows the indicator, and with no current
     * fragment it is suppressed.
     */
    @Override
    public boolean shouldShowNewMessageIndicator(NewUnreadMessages newUnreadMessages) {
        FragmentCallbacks fragment = mCurrentFragment;
        if (super.shouldShowNewMessageIndicator(newUnreadMessages) && fragment != null) {
            if (fragment instanceof ConversationListFragment) {
                return ((ConversationListFragment) fragment).shouldShowNewMessageToasts();
            }
            return true;
        }
        return false;
    }

    /**
     * When a message list is on top, messages for its open conversation go straight to that
     * fragment and only the rest reach the base indicator. Example: {5:[1,2], 9:[3]} with
     * conversation 5 open gives the fragment [1,2] and the indicator {9:[3]}; with only {5:[1,2]}
     * nothing is shown. Without a message list on top, any non-empty map goes to the base class.
     */
    @Override
    public void showNewMessageIndicator(String sdkUserId, Map<Long, List<Long>> messageIdsByConversationId) {
        if (mCurrentFragment == null || !(mCurrentFragment instanceof MessageListFragment)) {
            if (messageIdsByConversationId.size() > 0) {
                super.showNewMessageIndicator(sdkUserId, messageIdsByConversationId);
            }
        } else {
            MessageListFragment messageListFragment = (MessageListFragment) mCurrentFragment;
            Long conversationId = messageListFragment.getConversationId();
            if (messageIdsByConversationId.containsKey(conversationId)) {
                Map<Long, List<Long>> remaining = CollectionUtils.copyRemovingKey(messageIdsByConversationId, conversationId);
                messageListFragment.onNewMessagesReceived(messageIdsByConversationId.get(conversationId));
                messageIdsByConversationId = remaining;
            }
            if (messageIdsByConversationId.size() > 0) {
                super.showNewMessageIndicator(sdkUserId, messageIdsByConversationId);
            }
        }
    }

    /**
     * The window and action bar modes are set before super.onCreate. ButterKnife must bind the
     * views before setupDrawerLayout and ActivityCallHandler use mParentContainer and mCallBar,
     * and the back stack listener is registered before the first launchFragment so that first add
     * updates the current fragment and title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setActionBarMode(0);
        super.onCreate(savedInstanceState);
        ConferenceHelper.getInstance().setContext(this);
        setActionBarMode(2);
        setContentView(-1);
        ButterKnife.bind(this);
        setupDrawerLayout();
        mActivityCallHandler = new ActivityCallHandler(this, mParentContainer, mCallBar);
        mAvatarBinder = new AvatarBinder();
        mFragmentStates = new HashMap<>();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Resets the sync-cancel flag to false so user sync can run for this session.
        UserSyncWorker.setCancelSync(false);
        // May swap the content view or start another activity; the conversation list launch below
        // still runs afterwards.
        handleLaunchIntent();
        mLaunched = true;
        FcmSupport.requirePlayServices(getApplicationContext(), this, 107);
        launchFragment(LEFT_NAV_CONVERSATIONS);
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // Per-user background work (cleanup, crypto job, attachment transfer) starts only when an
        // active user context exists.
        if(sdkContext != null) {
            mActivityCallHandler.onHostCreate();
            EntityCleanUpLauncher.startCleanUpOnStartIntent(this, sdkContext.getUserId());
            JobServiceScheduler.scheduleCryptoJob(this, sdkContext.getUserId());
            SdkServiceLauncher.startAttachmentTransferIntent(this, sdkContext.getUserId());
        }
        // Initialize emoji support.
        EmojiFactory.init(this);
    }

    @Override
    public void onBackPressed() {
        // The call handler is notified after the default back handling, and the log-out-on-launch
        // flag is cleared only for the active user.
        super.onBackPressed();
        mActivityCallHandler.onHostBackPressed();

        if (MainApplication.getActiveUserContext() != null) {
            // Clear the log-out-on-launch preference flag.
            SdkContextPrefs.getInstance().setFlagLogUserOutOnAppLaunchPref(MainApplication.getActiveUserContext().getUserId(), false);
        }
    }

    /**
     * Four outcomes. If the SDK is not loaded, the launch layout is shown and loading continues
     * asynchronously. With no active user, the welcome screen opens. With unaccepted enrollments,
     * the consent activity starts with request code 100, which handleOrgEnrollmentConsentResult
     * handles. Otherwise the intent is kept only if its action is recognised.
     */
    private void handleLaunchIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (!MainApplication.isSdkLoaded()) {
                setContentView(R.layout.activity_launch);
                handleLaunchOnShareIntent();
            } else if (MainApplication.getActiveUserContext() == null) {
                launchWelcomeActivity();
            } else if(OrganizationOperations.hasUnacceptedEnrollments(MainApplication.getActiveUserContext())) {
                Intent consentIntent = new Intent();
                consentIntent.setClass(this, OrgEnrollmentConsentActivity.class);
                startActivityForResult(consentIntent, 100);
            } else if (!handleIntentInOnResume(intent)) {
                // Nothing to handle in onResume(), clear the intent for subsequent onResume() calls.
                setIntent(null);
            }
        }
    }

    /**
     * Finds the top fragment through the tag stored as the top entry's name and calls
     * onResumeFragment only when that fragment changes. Example: launching Groups from
     * Conversations pops to an empty stack and adds Groups, leaving one entry of the target's
     * class, so mTargetFragment is cleared and the title becomes "Groups".
     */
    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentCallbacks current = (FragmentCallbacks) fragmentManager
                    .findFragmentByTag(fragmentManager
                            .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1)
                            .getName());
            if (current == null) {
                mTargetFragment = null;
            } else {
                if (mCurrentFragment != current) {
                    mCurrentFragment = current;
                    current.onResumeFragment();
                }
                if (fragmentManager.getBackStackEntryCount() == 1
                        && current.getClass().isInstance(mTargetFragment)) {
                    mTargetFragment = null;
                }
            }
        }
        // The title is not set while a launch is pending, for dialog fragments, or for fragments
        // that draw their own title.
        if (mTargetFragment == null && mCurrentFragment != null
                && !(mCurrentFragment instanceof DialogFragment)
                && !mCurrentFragment.hasCustomTitle()) {
            setActionBarTitle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivityCallHandler.onHostDestroy(this);
        // Drops AttachmentHelper's reference to this activity once it is destroyed.
        AttachmentHelper.setMainActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While an unlock is pending, sync start, fragment refresh and the call handler's resume
        // are all skipped.
        if (MainApplication.isUnlockPending()) {
            return;
        }

        // Make sure the sync service is started whenever this activity is resumed.
        SdkServiceLauncher.startSyncServiceIfNotRunning(this, MainApplication.getActiveUserContext());

        // Set the main activity context for the attachment helper class to access.
        AttachmentHelper.setMainActivity(this);

        // Restores mCurrentFragment from the back stack when the field is null but entries exist.
        updateCurrentFragment();
        mActivityCallHandler.onHostResume(this);
    }

    /**
     * Intent routing and deferred results run after the resume has completed, so the fragment
     * transactions they start run against a resumed fragment manager.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();

        if (MainApplication.isUnlockPending()) {
            return;
        }

        if (mLaunched) {
            handleIntentOnResume();
            handleDeviceSyncOnResume();
        }

        // A deferred result is replayed once and then cleared, so a later resume does not deliver
        // it again.
        if (mPendingResult != null) {
            handleFragmentActivityResult(mPendingResult.getRequestCode(), mPendingResult.getResultCode(), mPendingResult.getData());
            mPendingResult = null;
        }
        mActivityCallHandler.onHostPostResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The drawer's open state is saved so setupDrawerLayout can reopen it next time; the
        // logout dialog is dismissed only when the drawer views exist.
        if (mDrawerLayout != null && mDrawerLeft != null) {
            MainPreferences.getInstance().setDrawerState(mDrawerLayout.isDrawerOpen(mDrawerLeft));
            dismissLogoutProgressDialog();
        }
        mActivityCallHandler.onHostPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivityCallHandler.onHostStop(this);

        // Update any unread message flags that we may have read while in this activity
        MainApplication.updateBadges();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored as the current intent so the next onPostResume routes it; the call handler sees
        // it straight away.
        setIntent(intent);
        mActivityCallHandler.onHostNewIntent(intent);
    }

    /**
     * Back is handled in order: close an open drawer; with a single entry that is not the
     * conversation list, show the conversation list instead of leaving; on the conversation list
     * during an active call, ask for confirmation first; otherwise fall back to the default
     * behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerLeft)) {
                mDrawerLayout.closeDrawers();
                return true;
            }

            // On the last back stack entry, return to the conversation list or confirm ending active calls
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.getBackStackEntryCount() == 1) {
                Fragment current = fragmentManager
                        .findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
                if (!(current instanceof ConversationListFragment)) {
                    launchFragment(LEFT_NAV_CONVERSATIONS);
                    return true;
                } else {
                    if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                        if (mActivityCallHandler.inActiveCall()) {
                            // Show confirmation before we end the call and close the app.
                            mActivityCallHandler.showEndAllCallsDialog();
                            return true;
                        }
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * mLoggingOut is reset only when a dialog is actually showing.
     */
    public void dismissLogoutProgressDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mLoggingOut = false;
            mProgress.dismiss();
        }
    }

    /**
     * Shows an indeterminate progress dialog, and does nothing if a logout is already marked or a
     * dialog is showing.
     */
    public void showLogoutProgressDialog() {
        if (!mLoggingOut && (mProgress == null || !mProgress.isShowing())) {
            mLoggingOut = true;
            mProgress = ProgressDialog.show(this, null, "Logging out...", true);
        }
    }

    /**
     * Returns false for a null intent or null action. An action counts as recognised if it starts
     * with the conversation prefix or is one of the listed actions; handleLaunchIntent clears
     * intents that are not recognised.
     */
    private boolean handleIntentInOnResume(Intent intent) {
        boolean handled = false;
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            if (action.startsWith(EXTRA_CONVERSATION_ID)
                    || ACTION_CONVERSATION_VIEW.equals(action)
                    || ACTION_CONVERSATIONS_VIEW.equals(action)
                    || ACTION_CONTACT_VIEW.equals(action)
                    || ACTION_CONTACTS_VIEW.equals(action)
                    || android.content.Intent.ACTION_SEND.equals(action)
                    || android.content.Intent.ACTION_SEND_MULTIPLE.equals(action)
                    || android.content.Intent.ACTION_ANSWER.equals(action)
                    || "ACTION_INCOMING_CALL_NOTIFY_IN_APP".equals(action)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Only fills a null field, taking the fragment under the top entry's name, for example when
     * the back stack exists but the field is still unset.
     */
    private void updateCurrentFragment() {
        if (mCurrentFragment == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                mCurrentFragment = (FragmentCallbacks)
                        fragmentManager.findFragmentByTag(fragmentManager
                                .getBackStackEntryAt(fragmentManager
                                        .getBackStackEntryCount() - 1)
                                .getName());
            }
        }
    }

    /**
     * A launch intent is processed and cleared, so each intent is handled once. A stored
     * external-attachments intent is replayed only when there was no launch intent, and the drawer
     * toggle is synced only when neither was processed.
     */
    private void handleIntentOnResume() {
        Intent intent = getIntent();
        boolean handledIntent = false;

        if (intent != null) {
            processIntent(intent);
            mActivityCallHandler.handleIntentOnResume(intent);
            handledIntent = true;

            // We've already handled this intent, clear it for subsequent onResume() calls.
            setIntent(null);
        } else {
            Log.d(TAG, "Intent was null");
        }

        // Process any external attachment intent received, if no launch intent was handled
        if (!handledIntent && AttachmentHelper.getExternalAttachmentsIntent() != null) {
            processIntent(AttachmentHelper.getExternalAttachmentsIntent());
        } else if (mDrawerToggle != null) {

            // Otherwise sync the drawer toggle state.
            mDrawerToggle.syncState();
        }

    }

    /**
     * A grant for request 30 turns on the call function preference and refreshes call settings.
     * The record-audio check with code 50 always follows, and because case 30 falls into case 50
     * with the same grantResults, the camera check with code 40 is also requested when request 30
     * was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 30:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SdkContext sdkContext = MainApplication.getActiveUserContext();
                    if(sdkContext != null) {
                        SdkContextPrefs.getInstance().setUserCallFunctionPref(sdkContext.getUserId(), true);
                        ConferencingUtil.updateCallFunctionSettings(sdkContext, this);
                    }
                }
                EldeNorPermissionHelper.checkRecordAudioPermission(this, 50);
                // fall through
            case 50:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    EldeNorPermissionHelper.checkCameraPermission(this, 40);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses a fixed near-black color when true and the primary blue resource otherwise.
     */
    public void activityBackGroundColorDark(boolean isHangoutsEnterView) {
        if (isHangoutsEnterView) {
            mActivityView.setBackgroundColor(0xFF111111);
        } else {
            mActivityView.setBackgroundColor(getResources().getColor(R.color.at_blue_primary));
        }
    }

    /**
     * Used when the SDK is not loaded yet. After the load finishes it repeats the user and
     * enrollment checks of handleLaunchIntent; on success it builds the drawer, marks the activity
     * launched and handles the intent directly.
     */
    private void handleLaunchOnShareIntent() {
        LoadInstancesOperation loadInstancesOperation = LoadInstancesOperation.execute(MainApplication.getAppContext(), new OperationCallback() {
            @Override
            public void onPreExecute() {
                Log.d(TAG, "Beginning background loadSdk() operation on launch via share intent...");
            }

            @Override
            public void onPostExecute(Object result, Exception error) {
                Log.d(TAG, "Finished background loadSdk() operation on launch via share intent");
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if (sdkContext == null) {
                    // With no user, pending shared attachments are cleared before going to the
                    // welcome screen.
                    AttachmentHelper.clear();
                    Intent welcome = new Intent();
                    welcome.setClass(MainActivity.this, WelcomeActivity.class);
                    startActivity(welcome);
                    finish();
                } else if(OrganizationOperations.hasUnacceptedEnrollments(sdkContext)) {
                    Intent consentIntent = new Intent();
                    consentIntent.setClass(MainActivity.this, OrgEnrollmentConsentActivity.class);
                    startActivityForResult(consentIntent, 100);
                } else {
                    setupDrawerLayout();
                    mLaunched = true;
                    handleIntentOnResume();
                }
            }

        });
        loadInstancesOperation.registerFor(this);
    }

    /**
     * Null or blank actions are only logged. Call actions known to the call handler pass without a
     * warning, since handleIntentOnResume hands the intent to the call handler as well; any other
     * action is logged as invalid.
     */
    private void processIntent(Intent intent) {
        if (intent == null || StringUtils.isBlank(intent.getAction())) {
            Log.w(TAG, "processIntent called with null intent or blank intent action field");
            return;
        }

        String intentAction = intent.getAction();
        if (android.content.Intent.ACTION_SEND.equals(intentAction) || android.content.Intent.ACTION_SEND_MULTIPLE.equals(intentAction)) {
            processExternalAttachments(intent);
        } else if (ACTION_CONVERSATION_VIEW.equals(intentAction) || ACTION_CONVERSATIONS_VIEW.equals(intentAction)) {
            handleConversationLaunch(intent);
        } else if ("ACTION_INCOMING_CALL_NOTIFY_IN_APP".equals(intentAction)) {
            // Incoming call extras are rebuilt into an event and posted on the bus for
            // subscribers.
            SdkEventBus.getInstance().post(IncomingCallEvent.fromBundle(intent.getExtras()));
        } else if (!mActivityCallHandler.isCallAction(intentAction)) {
            Log.w(TAG, "processIntent called with invalid intent action: " + intentAction);
        }
    }

    /**
     * A missing extra yields -1 and nothing happens. Example: an extra of 42 opens a message list
     * for conversation 42, scrolled to its first unread message, above the conversation list.
     */
    private void handleConversationLaunch(Intent intent) {
        Long targetConversation = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L);

        if (targetConversation != -1) {
            MessageListFragment fragment = new MessageListFragment();
            fragment.setConversationId(targetConversation);
            fragment.setSeekToFirstUnread(true);
            Log.v(TAG, "Received launch action to navigate to conversation " + targetConversation);
            launchFragmentFromIntent(fragment, FRAGMENT_TAG_MESSAGES);
        }
    }

    private void processExternalAttachments(Intent intent) {
        // The intent is stored so handleIntentOnResume can process it again later, and its
        // attachments load in the background.
        AttachmentHelper.setExternalAttachmentsIntent(intent);
        new ExternalAttachmentsLoadTask().execute(intent);
        // Ensures a conversation list or message list is showing so the shared content can be sent
        // to a conversation.
        if (mCurrentFragment == null
                || (!(mCurrentFragment instanceof ConversationListFragment)
                && !(mCurrentFragment instanceof MessageListFragment))) {
            launchFragment(new ConversationListFragment(), FRAGMENT_TAG_CONVERSATIONS);
        }
    }

    /**
     * Returns early when the current layout has no drawer, for example the launch layout. The
     * toggle is built with a new Toolbar instance, and its listener performs any pending
     * navigation once the drawer closes.
     */
    private void setupDrawerLayout() {
        setupActionBar(2);
        boolean openDrawerAtStart = MainPreferences.getInstance().getDrawerState();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.hamburger_nav);
        if (mDrawerLayout == null) {
            return;
        }
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerToggle = new ActionBarDrawerToggle(MainActivity.this, mDrawerLayout, new Toolbar(this),
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                // Closing without a selection only refreshes the title; otherwise the pending
                // target is reset to -1 before the launch so it runs once.
                if (mFragmentLaunchTarget == -1) {
                    setActionBarTitle();
                    if (mCurrentFragment != null) {
                        mCurrentFragment.refreshActionBar();
                    }
                } else {
                    int fragId = mFragmentLaunchTarget;
                    mFragmentLaunchTarget = -1;
                    launchFragment(fragId);
                }
            }

            @Override
            public void onDrawerOpened(View view) {
                // Each time the drawer opens, the header is refreshed from the cached profile or
                // by a fetch.
                hideSoftKeyboard();
                SdkContext context = MainApplication.getActiveUserContext();
                if (context != null && mHeader != null) {
                    if (mSelfProfile != null) {
                        bindSelfProfile(mHeader);
                    } else {
                        new UserProfileFetchTask().execute(context.getUserId(), mHeader);
                    }
                }
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // The drawer is closed first and reopened only if it was open at the last pause.
        mDrawerLayout.closeDrawers();
        setupLeftNavDrawer();
        if (openDrawerAtStart) {
            mDrawerLayout.openDrawer(mDrawerLeft);
        }
    }

    public ActivityCallHandler getActivityCallHandler() {
        return mActivityCallHandler;
    }

    public ConferenceViewManager getConferenceViewManager() {
        return mActivityCallHandler.getConferenceViewManager();
    }

    /**
     * Requires mSelfProfile to be set. The status click listener is installed only once per view,
     * so repeated binds do not stack listeners. A status change made in the dialog updates the
     * cached model and rebinds the avatar.
     */
    private void bindSelfProfile(View selfProfileView) {
        String name = mSelfProfile.getFirstName() + " " + mSelfProfile.getLastName();
        String initials = StringUtils.toInitials(name);
        mAvatarBinder.bindAvatarViews(selfProfileView, mSelfProfile.getLocalId(),
                initials, mSelfProfile.getStatus());

        final View statusView = selfProfileView.findViewById(R.id.avatar_container);
        if (!statusView.hasOnClickListeners()) {
            final String finalInitials = initials;
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The context is looked up by the profile's own id; without one the dialog is
                    // not shown.
                    final SdkContext sdkContext = SdkContext.getInstance(mSelfProfile.getId());
                    if (sdkContext == null) {
                        Log.w(TAG, "Self user profile does not contain a logged-in user id");
                        return;
                    }

                    ChangeStatusDialog dialog = new ChangeStatusDialog(MainActivity.this, sdkContext,
                            mSelfProfile.getStatus(), new DialogCallback() {
                        @Override
                        public void onSet(Object value) {
                            mSelfProfile.setStatus((String) value);
                            mAvatarBinder.bindAvatarViews(selfProfileView, mSelfProfile.getLocalId(),
                                    finalInitials, mSelfProfile.getStatus());
                        }

                        @Override
                        public void onException(Exception e) {
                            showException(e);
                        }

                        @Override
                        public void onCancel() {
                            // Ignored
                        }
                    });
                    dialog.show();

                }
            });
        }
    }

    /**
     * The header is inflated without a parent before being added. Header clicks and menu
     * selections only close the drawer and record a target; onDrawerClosed does the actual launch.
     * Returning false leaves the menu item unselected in the NavigationView.
     */
    private void setupLeftNavDrawer() {
        mDrawerLeft = (NavigationView) findViewById(R.id.left_drawer);

        mHeader = getLayoutInflater().inflate(R.layout.left_nav_header, null);
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawers();
                    mFragmentLaunchTarget = LEFT_NAV_PROFILE;
                }
            }

        });

        setupDrawerHeader(mHeader);
        mDrawerLeft.addHeaderView(mHeader);

        mDrawerLeft.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawers();
                            mFragmentLaunchTarget = menuItem.getItemId();
                        }
                        return false;
                    }
                });
    }

    /**
     * Nothing is bound without an active user; a cached profile binds at once, and otherwise a
     * fetch fills the header.
     */
    private void setupDrawerHeader(View header) {
        SdkContext context = MainApplication.getActiveUserContext();
        if (context == null) {
            return;
        }
        if (mSelfProfile != null) {
            bindSelfProfile(header);
        } else {
            new UserProfileFetchTask().execute(context.getUserId(), header);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer toggle can adjust to the new configuration.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null) {
            // The drawer toggle gets the first chance at the item, such as the home button;
            // otherwise default handling applies.
            return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the consent activity started in this class. Request 111 with RESULT_OK is
        // stored until onPostResume, and every other result goes to fragments at once.
        if (requestCode == 100) {
            handleOrgEnrollmentConsentResult(resultCode);
        } else if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            mPendingResult = new PendingResult(requestCode, resultCode, data);
        } else {
            handleFragmentActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a message list is on top, every touch is also posted on the event bus, and it is
        // still dispatched normally.
        Fragment visibleFragment = getTopFragment();
        if(visibleFragment instanceof MessageListFragment) {
            SdkEventBus.getInstance().post(new TouchEvent(ev));
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * RESULT_OK marks the activity launched, result code 200 returns to the welcome screen, and
     * any other result closes the activity.
     */
    private void handleOrgEnrollmentConsentResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            mLaunched = true;
            setActionBarMode(2);
        } else if (resultCode == 200) {
            Intent welcome = new Intent();
            welcome.setClass(MainActivity.this, WelcomeActivity.class);
            startActivity(welcome);
            finish();
        } else {
            finish();
        }
    }

    /**
     * For request 111 with RESULT_OK the stack is first cleared to the conversation list, which
     * then receives the result. A visible top fragment becomes current. If it is not visible, the
     * previous current fragment still gets the result, with a warning. The base class gets it only
     * when there is no current fragment.
     */
    private void handleFragmentActivityResult(int requestCode, int resultCode, Intent data) {

        Fragment visibleFragment = getTopFragment();

        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            clearBackStackTillConversationList(getSupportFragmentManager());
            visibleFragment = (Fragment) mCurrentFragment;
        }

        if (visibleFragment == null) {
            Log.e(TAG, "Visible fragment is null");
            // With no top fragment the stale current reference is dropped.
            mCurrentFragment = null;
            return;
        }

        if (!(visibleFragment instanceof FragmentCallbacks)) {
            Log.e(TAG, "Visible fragment does not implement FragmentCallbacks");
            return;
        }

        if (visibleFragment.isVisible()) {
            Log.d(TAG, "Visible fragment: " + visibleFragment);
            mCurrentFragment = (FragmentCallbacks) visibleFragment;
        }

        if (mCurrentFragment != null) {
            if (!mCurrentFragment.isVisible()) {
                Log.w(TAG, "Calling onActivityResult on current fragment while not visible");
            }
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void displaySupport() {
        // Support opens through a task and leaves the back stack untouched.
        LoadUserVoiceTask.execute(this);
    }

    public void defaultNavigation() {
        launchFragment(LEFT_NAV_CONVERSATIONS);
    }

    /**
     * Maps a drawer id to a new root fragment and its tag. The support item leaves the stack as it
     * is, and unknown ids are ignored.
     */
    private void launchFragment(int leftNavId) {
        BaseFragment fragment;
        String tag;
        switch (leftNavId) {
            case LEFT_NAV_PROFILE:
                fragment = new SelfProfileFragment();
                tag = FRAGMENT_TAG_PROFILE;
                break;
            case LEFT_NAV_GROUPS:
                fragment = new GroupListFragment();
                tag = FRAGMENT_TAG_GROUPS;
                break;
            case LEFT_NAV_CONTACTS:
                fragment = new ContactListFragment();
                tag = FRAGMENT_TAG_CONTACTS;
                break;
            case LEFT_NAV_CONVERSATIONS:
                fragment = new ConversationListFragment();
                tag = FRAGMENT_TAG_CONVERSATIONS;
                break;
            case LEFT_NAV_MEDIA_LIBRARY:
                fragment = new FullGalleryFragment();
                tag = FRAGMENT_TAG_MEDIA_LIBRARY;
                break;
            case LEFT_NAV_SETTINGS:
                fragment = new MainSettingsFragment();
                tag = FRAGMENT_TAG_SETTINGS_MAIN;
                break;
            case LEFT_NAV_TAGS:
                fragment = new TagsSearchFragment();
                tag = FRAGMENT_SEARCH_TAGS;
                break;
            case LEFT_NAV_SUPPORT:
                displaySupport();
                return;
            default:
                return;
        }
        launchFragment(fragment, tag);
    }

    /**
     * The dialog becomes current and is shown through a transaction added to the back stack under
     * its tag, so Back dismisses it and onBackStackChanged sees a DialogFragment and leaves the
     * title alone.
     */
    public void addDialogFragment(BaseDialogFragment fragment, String tag) {
        setCurrentFragment(fragment);
        fragment.setTitle(tag, null);
        fragment.show(getSupportFragmentManager().beginTransaction()
                .addToBackStack(tag), tag);
    }

    /**
     * If the only entry is already of the same class, only the title is refreshed. Example:
     * choosing Conversations while the conversation list is the sole entry adds nothing. Otherwise
     * the target is recorded and the stack is popped before the fragment may be added.
     */
    public void launchFragment(BaseFragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (isCurrentRootFragment(fragmentManager, fragment)) {
            setActionBarTitle();
        } else {
            mTargetFragment = fragment;
            clearBackStack(fragmentManager, fragment);

            // Add only onto an empty stack, or a message list on top of the root fragment
            if (fragmentManager.getBackStackEntryCount() == 0 || fragmentManager.getBackStackEntryCount() == 1
                    && (fragment instanceof MessageListFragment)) {
                addFragment(fragment, tag);
            }
        }
    }

    /**
     * Always rebuilds the stack down to a conversation list, then adds the fragment only if
     * exactly one entry remains.
     */
    public void launchFragmentFromIntent(BaseFragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mTargetFragment = fragment;
        clearBackStackTillConversationList(fragmentManager);

        if (fragmentManager.getBackStackEntryCount() == 1) {
            addFragment(fragment, tag);
        }
    }

    /**
     * popBackStackImmediate runs synchronously, so the entry count is current on each loop check.
     * Popping stops at a matching root or an empty stack, and the current fragment is then set to
     * the top entry's fragment or null.
     */
    private void clearBackStack(FragmentManager fragmentManager, FragmentCallbacks fragment) {
        while (fragmentManager.getBackStackEntryCount() > 0 && !isCurrentRootFragment(fragmentManager, fragment)) {
            fragmentManager.popBackStackImmediate();
        }

        if (fragmentManager.getBackStackEntryCount() > 0) {
            setCurrentFragment((BaseFragment) fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName()));
        } else {
            setCurrentFragment(null);
        }
    }

    /**
     * Pops the back stack down to the conversation list fragment, adding a new
     * one if it is not on top of the stack afterwards.
     */
    private void clearBackStackTillConversationList(FragmentManager fragmentManager) {
        while (fragmentManager.getBackStackEntryCount() > 0 && !(getTopFragment() instanceof ConversationListFragment)) {
            fragmentManager.popBackStackImmediate();
        }

        BaseFragment fragment = null;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragment = (BaseFragment) fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
        }

        // The fragment is not a conversation list only when the stack ended up empty, in which
        // case a new conversation list is added under its tag.
        if (!(fragment instanceof ConversationListFragment)) {
            fragmentManager.popBackStackImmediate();
            fragment = new ConversationListFragment();
            addFragment(fragment, FRAGMENT_TAG_CONVERSATIONS);
        }

        setCurrentFragment(fragment);
    }

    /**
     * True only when exactly one entry exists and its fragment is an instance of the given
     * fragment's class; message lists never count as a root.
     */
    private boolean isCurrentRootFragment(FragmentManager fragmentManager, FragmentCallbacks fragment) {
        if (fragmentManager.getBackStackEntryCount() == 1 && !(fragment instanceof MessageListFragment)) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            return fragment.getClass().isInstance(fragmentManager.findFragmentByTag(backStackEntry.getName()));
        }
        return false;
    }

    /**
     * Fragments with a custom title refresh the bar themselves; otherwise the title is the top
     * entry's name, for example "Media Library", with the subtitle cleared.
     */
    private void setActionBarTitle() {
        if (mCurrentFragment != null && mCurrentFragment.hasCustomTitle()) {
            mCurrentFragment.refreshActionBar();
        } else {
            ActionBar actionBar = getSupportActionBar();
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (actionBar != null && fragmentManager.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry entry = fragmentManager
                        .getBackStackEntryAt(fragmentManager
                                .getBackStackEntryCount() - 1);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(entry.getName());
                actionBar.setSubtitle(null);
            }
        }
    }

    @Override
    public int getBaseLayoutId() {
        return R.layout.activity_basic_with_drawer;
    }

    /**
     * Takes a user id String and a header View as parameters and reads that user's model on a
     * background thread. Any exception is logged and yields null, which leaves the header
     * untouched. Its own mHeader field hides the activity's field, so it fills the view that was
     * passed in.
     */
    public class UserProfileFetchTask extends StandardAsyncTask<Object, Void, UserModel> {

        private View mHeader;
        private String mUserId;

        private UserProfileFetchTask() {
        }

        @Override
        public UserModel doInBackground(Object... params) {
            mUserId = (String) params[0];
            mHeader = (View) params[1];
            try {
                BaseApiEntityAccess<UserModel, ?> userAccess = EldeNorOrm.userModelAccess();
                return userAccess.get(mUserId, mUserId);
            } catch (Exception e) {
                Log.w(TAG, "Failed to getting user profile from database");
            }
            return null;
        }

        @Override
        public void onPostExecute(UserModel userModel) {
            if (userModel != null && mHeader != null) {
                mSelfProfile = userModel;
                String name = userModel.getFirstName() + " " + userModel.getLastName();
                String statusText = AvatarBinder.getStatusText(userModel.getStatus(), null);
                TextView nameView = (TextView) mHeader.findViewById(R.id.left_nav_header_name);
                TextView statusView = (TextView) mHeader.findViewById(R.id.left_nav_header_status);
                nameView.setText(name);
                statusView.setText(statusText);
                statusView.setVisibility(StringUtils.isBlank(statusText) ? View.GONE : View.VISIBLE);
                bindSelfProfile(mHeader);
            }
        }
    }

    /**
     * Holds a result captured in onActivityResult so onPostResume can hand it to
     * handleFragmentActivityResult later.
     */
    public class PendingResult {
        private int requestCode;
        private int resultCode;
        private Intent data;

        public PendingResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }
}
