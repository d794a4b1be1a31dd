/*
 * Builds the notification setting rows for the active user and writes changes back when a row is
 * tapped. Values come from NotificationPrefs, except the callout value, which comes from the
 * stored client model. getSettingsOptions clears the shared static OPTIONS and refills it through
 * populateOptions. processSettings looks up the tapped row's id, then either toggles a checkbox
 * preference or opens a dialog, and calls refreshOptions. refreshOptions rereads the values into
 * the existing items in place and redraws the list. The reminder and callout dialogs end by
 * calling refreshOptions, and the unread dialog reaches it through the refreshParent callback.
 */
package co.eldenor.android.messenger.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import co.eldenor.android.messenger.dialog.BatteryOptimizationDialog;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.settings.dialog.UnreadNotificationDialog;
import co.eldenor.android.messenger.utils.PowerUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.notification.NotificationChannelHelper;
import co.eldenor.android.sdk.operation.ClientOperations;
import co.eldenor.android.sdk.prefs.NotificationPrefs;
import co.eldenor.android.sdk.service.NotifyServiceLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for notification behaviour. processSettings maps the row position the parent list
 * reports to the option's id through OPTIONS, so the rows must stay in the order they were added.
 */
public class NotificationSettingsFragment
        extends AbstractSettingsFragment implements UnreadNotificationDialog.SettingsChangeListener {
    /**
     * Log tag for selections from the dialogs and for warnings about unknown options.
     */
    private static final String TAG = NotificationSettingsFragment.class.getName();
    /**
     * Static, so it is shared by every instance and survives across fragments. It is rebuilt under
     * its own lock whenever the options are requested, and otherwise only updated in place by
     * refreshOptions.
     */
    private static final ArrayList<SettingItem> OPTIONS = new ArrayList<>();

    /**
     * Row ids stored in each SettingItem and matched in processSettings and refreshOptions. They
     * are not positions, because some rows are added only on some devices. Below Android O, for
     * example, id 9 is absent, and the battery row, if shown, sits at position 9.
     */
    private static final int NOTIFY_WITH_SOUND = 0;
    private static final int NOTIFY_FORCE_AUDIO = 1;
    private static final int NOTIFY_WITH_VIBRATE = 2;
    private static final int NOTIFY_WITH_LIGHT = 3;
    private static final int NOTIFY_ALERT_ONCE = 4;
    private static final int NOTIFY_WHEN_IN_APP = 5;
    private static final int NOTIFY_MUTE_IN_APP_TOAST = 6;
    private static final int NOTIFY_REMINDER = 7;
    private static final int NOTIFY_ON_CALLOUT = 8;
    private static final int NOTIFY_PERSISTENT_UNREADS = 9;
    private static final int BATTERY_OPTIMIZATION = 10;
    private static final int SYSTEM_POWER_SETTINGS = 11;

    /**
     * Indexed by the dialog's choice. Index i here must match case i in getTimeoutForOption and
     * getCurrentNotifyTimeoutOption: index 3, "Every 5 minutes", maps to 5.
     */
    private static final CharSequence TIMEOUT_LABELS[] = {"Disabled",
            "Every minute", "Every 2 minutes", "Every 5 minutes", "Every 10 minutes",
            "Every 15 minutes", "Every 20 minutes", "Every 30 minutes", "Every hour",
    };

    /**
     * Choice index used when the client has no stored callout override.
     * getCalloutOverrideAsStringForServer turns index 1 into "mute".
     */
    private static final int DEFAULT_CALLOUT_OPTION = 1;
    /**
     * Order must match getCalloutOverrideAsStringForServer and getCalloutOverrideLabel: index 0 is
     * "none" and index 1 is "mute".
     */
    private static final CharSequence CALLOUT_LABELS[] = {
            "Notify me as usual", "Override muted conversations"};

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is reported as handled with no further action, so the parent class never
        // sees it.
        if (item.getItemId() == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Appends to OPTIONS without clearing it, so the caller must clear first; getSettingsOptions
     * does this under the lock. Preferences are read for the given user, but the client model is
     * looked up with the active context's client id. It has a side effect: a missing callout
     * override is sent to the server before any row is built.
     */
    private void populateOptions(Context context, String sdkUserId) {
        Boolean notifyWithSound =
                NotificationPrefs.getNotifyWithSound(context, sdkUserId);
        Boolean notifyForceAudio =
                NotificationPrefs.getNotifyForceAudio(context, sdkUserId);
        Boolean notifyWithVibrate =
                NotificationPrefs.getNotifyWithVibrate(context, sdkUserId);
        Boolean notifyWithLight =
                NotificationPrefs.getNotifyWithLight(context, sdkUserId);
        Boolean notifyAlertOnce =
                NotificationPrefs.getNotifyAlertOnce(context, sdkUserId);
        Boolean notifyWhenInApp =
                NotificationPrefs.getNotifyWhenInApp(context, sdkUserId);
        Boolean notifyMuteNewInAppToast =
                NotificationPrefs.getNotifyMuteInAppToast(context, sdkUserId);
        Boolean notifyPersistentUnreads =
                NotificationPrefs.getNotifyPersistentUnread(context, sdkUserId);
        Integer notifyReminder =
                NotificationPrefs.getNotifyReminder(context, sdkUserId);
        // Precondition: an active user context must exist, because sdkContext is dereferenced just
        // below. getSettingsOptions checks this before calling.
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        ClientModel clientModel =
                EldeNorOrm.clientModelAccess().get(sdkUserId, sdkContext.getClientId());
        String callOutOverride = clientModel.getCalloutOverride();
        // Null and empty are treated alike, so either one triggers the default below.
        if (callOutOverride == null) callOutOverride = "";
        if(callOutOverride.equals("")) {
            callOutOverride = getCalloutOverrideAsStringForServer(DEFAULT_CALLOUT_OPTION);
            // The row label is then computed from the local default string, not from a reread
            // model. "mute" goes to 1 and then to "Override muted conversations".
            ClientOperations.updateClientCallOutPref(sdkContext, callOutOverride);
        }

        OPTIONS.add(new SettingItem(NOTIFY_WITH_SOUND,
                "Enable audio", SettingType.CHECKBOX, false, notifyWithSound));
        OPTIONS.add(new SettingItem(NOTIFY_FORCE_AUDIO,
                "Force audio to play", SettingType.CHECKBOX, false, notifyForceAudio));
        OPTIONS.add(new SettingItem(NOTIFY_WITH_VIBRATE,
                "Enable vibration", SettingType.CHECKBOX, false, notifyWithVibrate));
        OPTIONS.add(new SettingItem(NOTIFY_WITH_LIGHT,
                "Enable LED pulse", SettingType.CHECKBOX, false, notifyWithLight));
        OPTIONS.add(new SettingItem(NOTIFY_ALERT_ONCE,
                "Alert once", SettingType.CHECKBOX, false, notifyAlertOnce));
        OPTIONS.add(new SettingItem(NOTIFY_WHEN_IN_APP,
                "Notify when in app", SettingType.CHECKBOX, false, notifyWhenInApp));
        OPTIONS.add(new SettingItem(NOTIFY_MUTE_IN_APP_TOAST,
                "Disable toasts about new messages", SettingType.CHECKBOX,
                false, notifyMuteNewInAppToast));
        // Shows a label rather than the number: a stored 120 reads "Every 2 hours".
        OPTIONS.add(new SettingItem(NOTIFY_REMINDER,
                "Notification reminders", SettingType.DIALOG, false,
                getTimeoutAsString(notifyReminder)));
        // Converts the server string to an index and then to a label: "none" gives 0, which gives
        // "Notify me as usual".
        OPTIONS.add(new SettingItem(NOTIFY_ON_CALLOUT,
                "On callout", SettingType.DIALOG, false,
                getCalloutOverrideLabel(getCalloutOverrideAsInt(callOutOverride))));
        // Added only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OPTIONS.add(new SettingItem(NOTIFY_PERSISTENT_UNREADS,
                    "Unread messages notification", SettingType.DIALOG, false,
                    "" + getReadablePrefForUnreadChannel(notifyPersistentUnreads)));
        }

        /* Battery Optimizations */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && PowerUtils.canHandleActionBatterySettingsIntent(getActivity())) {
            // Shown only on M and later, and only when PowerUtils reports that the battery
            // settings intent can be handled.
            OPTIONS.add(new SettingItem(BATTERY_OPTIMIZATION,
                    "Battery optimization", SettingType.DIALOG, false,
                    getBatteryOptimizationLabel()));
        }

        // The power monitor row has an empty value. Tapping it opens the battery dialog in state
        // 1.
        boolean isSpecialAppPackageAvailable = PowerUtils
                .systemContainsSpecialPowerPackage(getActivityContext());
        if (isSpecialAppPackageAvailable)
            OPTIONS.add(new SettingItem(SYSTEM_POWER_SETTINGS,
                    "App power monitor", SettingType.SIMPLE, false,""));
    }

    @Override
    public List<SettingItem> getSettingsOptions() {
        // Rebuilds the shared list under the OPTIONS lock. If no user is active, the list
        // stays empty and the empty list is returned.
        synchronized (OPTIONS) {
            OPTIONS.clear();
            if (OPTIONS.isEmpty()) {
                SdkContext currentContext = MainApplication.getActiveUserContext();
                if (currentContext != null) {
                    populateOptions(EldeNorOrm.context(), currentContext.getUserId());
                }
            }
            // Returns the shared list itself, so later in-place updates by refreshOptions are
            // visible to whoever holds it.
            return OPTIONS;
        }
    }


    /**
     * Turns a position into an id through OPTIONS, so OPTIONS must be the list the caller was
     * built from. Checkbox rows read the stored boolean and write its negation. Dialog rows only
     * open a dialog, whose own handler saves the choice. refreshOptions runs at the end in both
     * cases, so a toggled checkbox shows its new value at once.
     */
    @Override
    public void processSettings(int position) {
        SdkContext currentContext = MainApplication.getActiveUserContext();
        if (currentContext == null) {
            return;
        }
        Context context = EldeNorOrm.context();

        switch (OPTIONS.get(position).getSettingId()) {
            case NOTIFY_WITH_SOUND:
                // A stored true is written back as false, and false as true.
                boolean notifyWithSound =
                        NotificationPrefs.getNotifyWithSound(context, currentContext.getUserId());
                NotificationPrefs.setNotifyWithSound(context, currentContext.getUserId(),
                        !notifyWithSound);
                break;
            case NOTIFY_FORCE_AUDIO:
                boolean notifyForceAudio =
                        NotificationPrefs.getNotifyForceAudio(context, currentContext.getUserId());
                NotificationPrefs.setNotifyForceAudio(context, currentContext.getUserId(),
                        !notifyForceAudio);
                break;
            case NOTIFY_WITH_VIBRATE:
                boolean noftiyWithVibrate =
                        NotificationPrefs.getNotifyWithVibrate(context, currentContext.getUserId());
                NotificationPrefs.setNotifyWithVibrate(context, currentContext.getUserId(),
                        !noftiyWithVibrate);
                break;
            case NOTIFY_WITH_LIGHT:
                boolean notifyWithLight =
                        NotificationPrefs.getNotifyWithLight(context, currentContext.getUserId());
                NotificationPrefs.setNotifyWithLight(context, currentContext.getUserId(),
                        !notifyWithLight);
                break;
            case NOTIFY_ALERT_ONCE:
                boolean notifyAlertOnce =
                        NotificationPrefs.getNotifyAlertOnce(context, currentContext.getUserId());
                NotificationPrefs.setNotifyAlertOnce(context, currentContext.getUserId(),
                        !notifyAlertOnce);
                break;
            case NOTIFY_WHEN_IN_APP:
                boolean notifyWhenInApp =
                        NotificationPrefs.getNotifyWhenInApp(context, currentContext.getUserId());
                NotificationPrefs.setNotifyWhenInApp(context, currentContext.getUserId(),
                        !notifyWhenInApp);
                break;
            case NOTIFY_MUTE_IN_APP_TOAST:
                boolean notifyMuteInAppToast =
                        NotificationPrefs.getNotifyMuteInAppToast(context, currentContext.getUserId());
                NotificationPrefs.setNotifyMuteInAppToast(context, currentContext.getUserId(),
                        !notifyMuteInAppToast);
                break;
            case NOTIFY_REMINDER:
                // The reminder and callout choices are saved in the dialogs' click listeners, not
                // here.
                changeReminderTimeoutValue(currentContext.getUserId());
                break;
            case NOTIFY_ON_CALLOUT:
                changeOnCalloutValue(currentContext.getUserId());
                break;
            case BATTERY_OPTIMIZATION:
                // One dialog class serves two rows: the battery row opens it in state 0 and the
                // power monitor row in state 1.
                showBatteryOptimizationDialog(0);
                break;
                case NOTIFY_PERSISTENT_UNREADS:
                    showUpdateUnreadSettingsDialog();
                    break;
            case SYSTEM_POWER_SETTINGS:
                showBatteryOptimizationDialog(1);
                break;
            default:
                // The position is logged here, not the id.
                Log.w(TAG, "Unknown notification settings option selected: " + position);
                break;
        }
        refreshOptions();
    }

    private void showBatteryOptimizationDialog(int state) {
        BatteryOptimizationDialog dialog = BatteryOptimizationDialog.newInstance(state);
        dialog.show(getFragmentManager(), BatteryOptimizationDialog.TAG);
    }

    private void showUpdateUnreadSettingsDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        UnreadNotificationDialog dialog = new UnreadNotificationDialog();
        // Registering this fragment lets the dialog call refreshParent after the unread setting
        // changes.
        dialog.setSettingsChangeListener(this);
        dialog.show(fragmentManager, UnreadNotificationDialog.class.getSimpleName());
    }

    /**
     * Rereads each value and writes it into the item with the matching id. No rows are added or
     * removed, so positions stay as getSettingsOptions built them. Items with no branch here, the
     * battery and power monitor rows, keep the value from the last rebuild. Returns at once if no
     * user is active.
     */
    private void refreshOptions() {
        SdkContext currentContext = MainApplication.getActiveUserContext();
        if (currentContext == null) {
            return;
        }
        Context context = EldeNorOrm.context();

        Boolean notifyWithSound =
                NotificationPrefs.getNotifyWithSound(context, currentContext.getUserId());
        Boolean notifyForceAudio =
                NotificationPrefs.getNotifyForceAudio(context, currentContext.getUserId());
        Boolean notifyWithVibrate =
                NotificationPrefs.getNotifyWithVibrate(context, currentContext.getUserId());
        Boolean notifyWithLight =
                NotificationPrefs.getNotifyWithLight(context, currentContext.getUserId());
        Boolean notifyAlertOnce =
                NotificationPrefs.getNotifyAlertOnce(context, currentContext.getUserId());
        Boolean notifyWhenInApp =
                NotificationPrefs.getNotifyWhenInApp(context, currentContext.getUserId());
        Boolean notifyMuteInAppToast =
                NotificationPrefs.getNotifyMuteInAppToast(context, currentContext.getUserId());
        Boolean notifyPersistentUnreads =
                NotificationPrefs.getNotifyPersistentUnread(context, currentContext.getUserId());
        Integer notifyReminder =
                NotificationPrefs.getNotifyReminder(context, currentContext.getUserId());

        ClientModel clientModel = EldeNorOrm.clientModelAccess()
                .get(currentContext.getUserId(), currentContext.getClientId());
        // Unlike populateOptions, a null or empty override is not replaced with the default here.
        // getCalloutOverrideAsInt maps it to 1, so the label still reads "Override muted
        // conversations".
        String onCalloutOption = clientModel.getCalloutOverride();

        for (SettingItem item : OPTIONS) {
            if (item.getSettingId() == NOTIFY_WITH_SOUND) {
                item.setValue(notifyWithSound);
            } else if (item.getSettingId() == NOTIFY_FORCE_AUDIO) {
                item.setValue(notifyForceAudio);
            } else if (item.getSettingId() == NOTIFY_WITH_VIBRATE) {
                item.setValue(notifyWithVibrate);
            } else if (item.getSettingId() == NOTIFY_WITH_LIGHT) {
                item.setValue(notifyWithLight);
            } else if (item.getSettingId() == NOTIFY_ALERT_ONCE) {
                item.setValue(notifyAlertOnce);
            } else if (item.getSettingId() == NOTIFY_WHEN_IN_APP) {
                item.setValue(notifyWhenInApp);
            } else if (item.getSettingId() == NOTIFY_MUTE_IN_APP_TOAST) {
                item.setValue(notifyMuteInAppToast);
            } else if (item.getSettingId() == NOTIFY_REMINDER) {
                item.setValue(getTimeoutAsString(notifyReminder));
            } else if (item.getSettingId() == NOTIFY_ON_CALLOUT) {
                item.setValue(getCalloutOverrideLabel(getCalloutOverrideAsInt(onCalloutOption)));
            } else if(item.getSettingId() == NOTIFY_PERSISTENT_UNREADS) {
                item.setValue(getReadablePrefForUnreadChannel(notifyPersistentUnreads));
            }
        }
        // Redraws the list so the in-place value changes become visible.
        refreshAdapter();
    }

    /**
     * Turns a reminder interval in minutes into a label. Null or anything below 1 gives
     * "Disabled", and 1 gives "Every minute". 60 gives "Every hour", and other multiples of 60 are
     * shown in hours, so 120 gives "Every 2 hours". Anything else is shown in minutes, so 15 gives
     * "Every 15 minutes".
     */
    private String getTimeoutAsString(Integer timeout) {
        if (timeout == null || timeout < 1) {
            return "Disabled";
        } else if (timeout == 1) {
            return "Every minute";
        } else if (timeout == 60) {
            return "Every hour";
        } else if (timeout % 60 == 0) {
            return "Every " + (timeout / 60) + " hours";
        } else {
            return ("Every " + timeout + " minutes");
        }
    }

    /**
     * Converts a TIMEOUT_LABELS index to minutes. Index 0 and any unknown index give -1, which
     * getTimeoutAsString shows as "Disabled".
     */
    private int getTimeoutForOption(int which) {
        switch (which) {
            case 0:
                return -1;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 5;
            case 4:
                return 10;
            case 5:
                return 15;
            case 6:
                return 20;
            case 7:
                return 30;
            case 8:
                return 60;
            default:
                Log.w(TAG, "Unknown timeout option selected: " + which);
                return -1;
        }
    }

    /**
     * Inverse of getTimeoutForOption, used to preselect the current choice in the dialog. A stored
     * value that is not in the list, such as 45, preselects index 0.
     */
    private int getCurrentNotifyTimeoutOption(Context context, String userId) {
        Integer timeout = NotificationPrefs.getNotifyReminder(context, userId);
        switch (timeout) {
            case -1:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 5:
                return 3;
            case 10:
                return 4;
            case 15:
                return 5;
            case 20:
                return 6;
            case 30:
                return 7;
            case 60:
                return 8;
            default: {
                return 0; //default to disabled
            }
        }
    }

    /**
     * Opens a single-choice dialog. Its listener converts the chosen index to minutes, stores it,
     * possibly schedules reminder work, refreshes the rows and dismisses the dialog.
     */
    private void changeReminderTimeoutValue(final String sdkUserId) {
        final Context context = EldeNorOrm.context();
        DialogInterface.OnClickListener timeoutListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int timeout = getTimeoutForOption(which);
                Log.d(TAG, "Setting notify reminder to: " + timeout);
                NotificationPrefs.setNotifyReminder(context, sdkUserId, timeout);
                // Work is scheduled only for a positive timeout, and only when NotificationPrefs
                // reports an existing notification. Choosing "Disabled" stores -1 and schedules
                // nothing here.
                if (timeout > 0 && NotificationPrefs.getNotificationExists(context)) {
                    NotifyServiceLauncher.startScheduleNotificationReminderWork(
                            context, sdkUserId, timeout);
                }
                refreshOptions();
                dialog.dismiss();
            }
        };
        // Preselects the stored interval so the dialog opens on the current choice.
        int currentOption = getCurrentNotifyTimeoutOption(context, sdkUserId);
        new AlertDialog.Builder(getActivityContext()).setTitle("Reminder Frequency")
                .setSingleChoiceItems(TIMEOUT_LABELS, currentOption, timeoutListener)
                .create().show();
    }

    /**
     * Preselects the current override from the client model and sends the chosen index to the
     * server as a string. The row's label is then reread from the client model by refreshOptions.
     */
    private void changeOnCalloutValue(final String sdkUserId) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        ClientModel clientModel =
                EldeNorOrm.clientModelAccess().get(sdkUserId, sdkContext.getClientId());
        DialogInterface.OnClickListener calloutListeners =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "Callout option: " + which);
                // Choice 0 is sent as "none" and choice 1 as "mute".
                ClientOperations.updateClientCallOutPref(sdkContext,
                        getCalloutOverrideAsStringForServer(which));
                refreshOptions();
                dialog.dismiss();
            }
        };
        int option = getCalloutOverrideAsInt(clientModel.getCalloutOverride());
        new AlertDialog.Builder(getActivityContext()).setTitle("On Callout Options")
                .setSingleChoiceItems(CALLOUT_LABELS, option, calloutListeners).create().show();
    }

    /**
     * Any value other than 0 or 1 gives "Error", including the 3 that getCalloutOverrideAsInt
     * returns for an unrecognised string.
     */
    private String getCalloutOverrideLabel(Integer callOutOverride) {
        if (callOutOverride == 0) return "Notify me as usual";
        else if (callOutOverride == 1) return "Override muted conversations";
        else return "Error";
    }

    /**
     * Any index other than 0 or 1 gives an empty string.
     */
    private String getCalloutOverrideAsStringForServer(Integer which) {
        if (which == 0) return "none";
        else if (which == 1) return "mute";
        else return "";
    }

    /**
     * Null, empty and "mute" all map to 1, "none" maps to 0, and any other string maps to 3. Round
     * trip: choice 0 is sent as "none", which reads back as 0.
     */
    private int getCalloutOverrideAsInt(String override) {
        if (override == null || override.equals("") || override.equals("mute")) return 1;
        else if (override.equals("none")) return 0;
        else return 3;
    }

    /**
     * The row reads "Disabled" unless the notification channel with this id exists. When the
     * channel exists, "Persistent" is appended only if the preference is true.
     */
    private String getReadablePrefForUnreadChannel(Boolean enabled) {
        boolean shouldBeVisible = NotificationChannelHelper.doesChannelExist(getActivityContext(),
                "muted_new_message_notification_id");
        if (shouldBeVisible) return "Enabled \t \t" + (enabled ? "Persistent" : "");
        else return "Disabled";
    }

    /**
     * The label describes battery optimization, not the app's exemption: an app the system lets
     * ignore optimizations is shown as "Disabled".
     */
    private String getBatteryOptimizationLabel() {
        if (Build.VERSION.SDK_INT >= Build. VERSION_CODES.M) {
            if (isIgnoringBatteryOptimizations())
                return "Disabled";
            return "Enabled";
        }
        return "Not supported";
    }

    /**
     * Returns false when no PowerManager is available, so the label then reads "Enabled".
     */
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager =
                (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager
                    .isIgnoringBatteryOptimizations(getActivity().getPackageName());
        }
        return isIgnoring;
    }

    @Override
    public void refreshParent() {
        refreshOptions();
    }

}
