/*
 * Builds the settings root list and acts on taps. getSettingsOptions returns a fresh list of
 * SettingItem rows whose ids match the SETTING_ constants. processSettings switches on the tapped
 * position: it pushes a settings fragment through launchFragment, opens the passcode menu, or
 * confirms a logout. Passcode actions start PasscodeManagePasswordActivity through the host
 * activity, with the action as request code. onActivityResult then redraws the list. Logout runs
 * UserLogoutOperation behind a progress dialog on the host activity.
 */
package co.eldenor.android.messenger.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import co.eldenor.android.messenger.common.dialog.SimpleDialogCallback;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.management.PolicyListFragment;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.messenger.passcode.ChangeIntervalDialog;
import co.eldenor.android.messenger.passcode.PasscodeManagePasswordActivity;
import co.eldenor.android.messenger.profile.SelfProfileFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.UserLogout;
import co.eldenor.android.sdk.operation.PasscodeOperations;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings root reached from the drawer. Each row opens a settings screen, except Passcode,
 * which manages the app passcode, and Log out. Row ids equal their list positions.
 */
public class MainSettingsFragment extends AbstractSettingsFragment {
    /**
     * The full class name is used as the log tag.
     */
    private static final String TAG = MainSettingsFragment.class.getName();

    /**
     * These numbers double as list positions. They must stay 0 to 9 in the same order the rows are
     * added in getSettingsOptions, so inserting a row means renumbering every row after it.
     */
    private static final int SETTING_PROFILE = 0;
    private static final int SETTING_PASSCODE = 1;
    private static final int SETTING_NOTIFICATIONS = 2;
    private static final int SETTING_CALLS = 3;
    private static final int SETTING_STORAGE = 4;
    private static final int SETTING_PRIVACY = 5;
    private static final int SETTING_POLICIES = 6;
    private static final int SETTING_ABOUT = 7;
    private static final int SETTING_ACKNOWLEDGEMENTS = 8;
    private static final int SETTING_LOG_OUT = 9;

    /**
     * Built again on every call, so the passcode row shows the current state after resetListAdapter.
     */
    @Override
    public List<SettingItem> getSettingsOptions() {
        List<SettingItem> options = new ArrayList<>();
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // With no active user, the row simply reads Disabled.
        boolean passcodeEnabled = sdkContext != null
                && PasscodeOperations.isPasscodeEnabled(sdkContext.getUserId());

        options.add(new SettingItem(SETTING_PROFILE, FRAGMENT_TITLE_SETTINGS_PROFILE));
        // A DIALOG row, so its value is the String shown under the title.
        options.add(new SettingItem(SETTING_PASSCODE, FRAGMENT_TITLE_SETTINGS_PASSCODE,
                SettingType.DIALOG, false, passcodeEnabled ? "Enabled" : "Disabled"));
        options.add(new SettingItem(SETTING_NOTIFICATIONS, FRAGMENT_TITLE_SETTINGS_NOTIFICATIONS));
        options.add(new SettingItem(SETTING_CALLS, FRAGMENT_TITLE_CALLS));
        options.add(new SettingItem(SETTING_STORAGE, FRAGMENT_TITLE_SETTINGS_STORAGE));
        options.add(new SettingItem(SETTING_PRIVACY, FRAGMENT_TITLE_SETTINGS_PRIVACY));
        options.add(new SettingItem(SETTING_POLICIES, FRAGMENT_TITLE_SETTINGS_POLICIES));
        options.add(new SettingItem(SETTING_ABOUT, FRAGMENT_TITLE_SETTINGS_ABOUT));
        options.add(new SettingItem(SETTING_ACKNOWLEDGEMENTS, FRAGMENT_TITLE_SETTINGS_ACKNOWLEDGEMENTS));
        options.add(new SettingItem(SETTING_LOG_OUT, "Log out"));
        return options;
    }

    @Override
    public void processSettings(int position) {
        // With no active user, every row is ignored, even rows that would not need the user.
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            Log.w(TAG, "Ignoring settings choice because active user context is null");
            return;
        }
        // position is compared with the row ids, which works only because ids equal positions.
        switch (position) {
            case SETTING_PROFILE:
                launchFragment(new SelfProfileFragment(), FRAGMENT_TAG_SETTINGS_PROFILE,
                        FRAGMENT_TITLE_SETTINGS_PROFILE);
                break;
            case SETTING_PASSCODE:
                managePasscode(sdkContext);
                break;
            case SETTING_NOTIFICATIONS:
                launchFragment(new NotificationSettingsFragment(), FRAGMENT_TAG_SETTINGS_NOTIFICATIONS,
                        FRAGMENT_TITLE_SETTINGS_NOTIFICATIONS);
                break;
            case SETTING_CALLS:
                launchFragment(new ConferenceSettingsFragment(), FRAGMENT_TAG_SETTINGS_CALLS,
                        FRAGMENT_TITLE_CALLS);
                break;
            case SETTING_STORAGE:
                launchFragment(new DataSettingsFragment(), FRAGMENT_TAG_SETTINGS_STORAGE,
                        FRAGMENT_TITLE_SETTINGS_STORAGE);
                break;
            case SETTING_PRIVACY:
                launchFragment(new PrivacySettingsFragment(), FRAGMENT_TAG_SETTINGS_PRIVACY,
                        FRAGMENT_TITLE_SETTINGS_PRIVACY);
                break;
            case SETTING_POLICIES:
                launchFragment(PolicyListFragment.newInstance(false, true), FRAGMENT_TAG_SETTINGS_POLICIES,
                        FRAGMENT_TITLE_SETTINGS_POLICIES);
                break;
            case SETTING_ABOUT:
                launchFragment(new AboutSettingsFragment(), FRAGMENT_TAG_SETTINGS_ABOUT,
                        FRAGMENT_TITLE_SETTINGS_ABOUT);
                break;
            case SETTING_ACKNOWLEDGEMENTS:
                launchFragment(new AcknowledgmentsSettingsFragment(), FRAGMENT_TAG_SETTINGS_ACKNOWLEDGEMENTS,
                        FRAGMENT_TITLE_SETTINGS_ACKNOWLEDGEMENTS);
                break;
            case SETTING_LOG_OUT:
                confirmLogout(sdkContext);
                break;
            // Reached only if the list and these constants fall out of step.
            default:
                Log.w(TAG, "Invalid settings position encountered - " + position);
        }
    }

    /**
     * Passcode results come back here through MainActivity; the row is redrawn with the new state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is rebuilt for any result, RESULT_CANCELED included, so the row always matches
        // the stored state.
        resetListAdapter();
    }

    /**
     * Without a passcode this goes straight to setting one; with one, the user picks change,
     * interval or disable.
     */
    private void managePasscode(final SdkContext sdkContext) {
        // When isAppLockFeatureEnabled is false, the enable flow starts directly with no message
        // extra. The activity then shows its default prompt.
        if (!AppLockManager.getInstance(sdkContext.getUserId()).isAppLockFeatureEnabled()) {
            startPasscodeActivity(MainApplication.REQUEST_ENABLE_PASSCODE, null);
            return;
        }
        // The index passed to onClick follows this array: 0 is change, 1 is interval and 2 is
        // disable.
        CharSequence[] choices = {"Change passcode", "Change lock interval", "Disable passcode"};
        new AlertDialog.Builder(getActivityContext())
                .setTitle(FRAGMENT_TITLE_SETTINGS_PASSCODE)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The old-passcode prompt goes in as action_message, which the
                            // activity's verify step leaves on screen.
                            startPasscodeActivity(MainApplication.REQUEST_CHANGE_PASSCODE,
                                    getString(R.string.passcode_enter_old_passcode));
                        } else if (which == 1) {
                            // The interval is changed in a dialog here, without the passcode
                            // activity, and this code does not refresh the list afterwards.
                            new ChangeIntervalDialog(getActivityContext(), sdkContext.getUserId(), -1,
                                    new SimpleDialogCallback()).show();
                        } else {
                            // Any other index disables the passcode, after the current one is
                            // checked.
                            startPasscodeActivity(MainApplication.REQUEST_DISABLE_PASSCODE,
                                    getString(R.string.passcode_enter_passcode));
                        }
                    }
                })
                .show();
    }

    /**
     * Started through the activity, which lets the next screen past the app lock and hands the
     * result back to this fragment.
     */
    private void startPasscodeActivity(int actionType, String message) {
        // ACTION_TYPE and ACTION_MESSAGE are the extras the activity reads in onCreate and
        // showStep.
        Intent intent = new Intent(getActivity(), PasscodeManagePasswordActivity.class);
        intent.putExtra(PasscodeManagePasswordActivity.ACTION_TYPE, actionType);
        if (message != null) {
            intent.putExtra(PasscodeManagePasswordActivity.ACTION_MESSAGE, message);
        }
        // The request is made on the activity rather than the fragment, so the request code
        // reaching MainActivity is the plain action value.
        getActivity().startActivityForResult(intent, actionType);
    }

    private void confirmLogout(final SdkContext sdkContext) {
        // Nothing happens until the positive button is pressed. Cancel has no listener and only
        // closes the dialog.
        new AlertDialog.Builder(getActivityContext())
                .setMessage("Log out of this account?")
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout(sdkContext);
                    }
                })
                .show();
    }

    /**
     * The UserLogout event posted by the logout takes the user to the welcome screen.
     */
    private void logout(SdkContext sdkContext) {
        // The activity is read once, before the operation starts, and both callbacks check it for
        // null before touching the progress dialog.
        final MainActivity activity = getActivityContext();
        UserLogoutOperation.execute(MainApplication.getAppContext(), sdkContext,
                UserLogout.REASON_USER_ACTION, new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                        if (activity != null) {
                            activity.showLogoutProgressDialog();
                        }
                    }

                    @Override
                    public void onPostExecute(Object result, Exception e) {
                        // The progress dialog is dismissed on success and on failure alike. Only
                        // an exception is reported to the user.
                        if (activity != null) {
                            activity.dismissLogoutProgressDialog();
                        }
                        if (e != null) {
                            showException(e);
                        }
                    }
                }).registerFor(this);
    }
}
