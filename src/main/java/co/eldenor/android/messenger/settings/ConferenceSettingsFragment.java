/*
 * Builds and handles the conferencing settings list for the active user: call enable toggle,
 * provider, conference mode, mic and camera spinners, and read-only rows showing runtime
 * permission state. getSettingsOptions reads everything fresh from SdkContextPrefs and the
 * permission helper on each call, and caches the current provider and mode in fields. Spinner
 * listeners write mic and camera choices locally and push them with updateClientPrefs, while
 * provider and mode changes go to the server through UpdateConferencingSettingsTask. A bus event
 * for the same user then refreshes the list only when the server's provider or mode differs from
 * the cached pair.
 */
package co.eldenor.android.messenger.settings;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.permission.EldeNorPermissionHelper;
import co.eldenor.android.messenger.tasks.UpdateConferencingSettingsTask;
import co.eldenor.android.messenger.utils.ConferencingUtil;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.ConferencingSettingsUpdatedEvent;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.helper.ApiHelper;
import co.eldenor.android.sdk.model.api.ClientModel;
import co.eldenor.android.sdk.operation.ClientOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ConferenceSettingsFragment extends AbstractSettingsFragment {

    /**
     * Setting ids double as switch keys in processSettings; they match list positions only up to
     * the permission rows, because the optional description row shifts the rows after it.
     */
    private static final int SETTING_CALL_ENABLE = 0;
    private static final int SETTING_PROVIDER = 1;
    private static final int SETTING_CONFERENCE_MODE = 2;
    private static final int SETTING_MIC = 3;
    private static final int SETTING_CAM = 4;

    private static final int SETTING_PERMISSION_PHONE_STATE = 5;
    private static final int SETTING_PERMISSION_PHONE_STATE_MESSAGE = 6;
    private static final int SETTING_PERMISSION_CAMERA = 7;
    private static final int SETTING_PERMISSION_MIC = 8;

    private static final int SETTING_END_ALL_CALLS = 9;

    /**
     * Cached from prefs on each list build and overwritten by the mode and provider spinners;
     * requiresRefresh compares server events against these two fields.
     */
    private String mSelectedMode;
    private String mSelectedProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AbstractSettingsFragment.onCreateView registers this screen on the same bus (a second
        // register throws "Object already registered"), so server updates arrive while the view exists.
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume so the permission rows pick up changes made in the
        // system app settings screen that openApplicationSettings opens.
        resetListAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Otto throws when unregistering an object that is not registered, so the exception is
        // swallowed to keep destruction from failing.
        try {
            SdkEventBus.getInstance().unregister(this);

        } catch (Exception e) {

        }
    }

    @Subscribe
    public void updatedSettings(final ConferencingSettingsUpdatedEvent event) {
        SdkContext userContext = MainApplication.getActiveUserContext();
        if (userContext == null) {
            return;
        }
        // Events for other users are ignored, and so are events whose provider and mode already
        // match what this screen shows, which avoids a redundant toast and rebuild.
        if (event.getSdkUserId().equals(userContext.getUserId()) && requiresRefresh(event)) {
            ConferencingUtil.updateCallFunctionSettings(userContext, getAbstractActivity());
            resetListAdapter();
            ToastUtils.showShortToast(getActivityContext(), "Server updated settings");
        }
    }


    @Override
    public List<SettingItem> getSettingsOptions() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if(sdkContext == null) {
            return new ArrayList<SettingItem>();
        }

        // These prefs are keyed by user id; re-reading them here keeps the list in step with any
        // change written since the last build.
        mSelectedProvider = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
        mSelectedMode = SdkContextPrefs.getInstance().getConferenceModePref(sdkContext.getUserId());

        String selectedMic = SdkContextPrefs.getInstance().getMicPref(sdkContext.getUserId());
        String selectedCam = SdkContextPrefs.getInstance().getCamPref(sdkContext.getUserId());

        boolean callFunctionEnabled = SdkContextPrefs.getInstance().getAccountCallFunctionPref(sdkContext.getUserId());

        boolean hasPhoneState = EldeNorPermissionHelper.isPermissionEnabled(getActivityContext(), Manifest.permission.READ_PHONE_STATE);
        boolean hasCamera = EldeNorPermissionHelper.isPermissionEnabled(getActivityContext(), Manifest.permission.CAMERA);
        boolean hasMic = EldeNorPermissionHelper.isPermissionEnabled(getActivityContext(), Manifest.permission.RECORD_AUDIO);

        int outputPrefMicPosition = ClientModel.OutputPreference.getPositionValue(selectedMic);
        int outputPrefCamPosition = ClientModel.OutputPreference.getPositionValue(selectedCam);
        // Each stored string is mapped to an index in the matching display list so the spinner
        // opens on the saved choice.
        int modePosition = ClientModel.ConferenceMode.getPositionValue(mSelectedMode);

        List<SettingItem> settings = new ArrayList<>();
        settings.add(new SettingItem(SETTING_CALL_ENABLE, "Call enabled", SettingType.CHECKBOX, false, callFunctionEnabled));
        settings.add(new SettingItem(SETTING_PROVIDER, "Provider", SettingType.SPINNER, false, ClientModel.Provider.supportedProvidersAsList(), ClientModel.Provider.getPositionFromProvider(mSelectedProvider), getProviderOnItemSelectedListener()));
        settings.add(new SettingItem(SETTING_CONFERENCE_MODE, "Conference mode", SettingType.SPINNER, false, ClientModel.ConferenceMode.getDisplayList(), modePosition, getConferenceModeOnItemSelectedListener()));
        settings.add(new SettingItem(SETTING_MIC, "Mic", SettingType.SPINNER, false, ClientModel.OutputPreference.getDisplayList(), outputPrefMicPosition, getMicOnItemSelectedListener()));
        settings.add(new SettingItem(SETTING_CAM, "Cam", SettingType.SPINNER, false, ClientModel.OutputPreference.getDisplayList(), outputPrefCamPosition, getCamOnItemSelectedListener()));

        settings.add(new SettingItem(SETTING_PERMISSION_PHONE_STATE, "Permission read phone state", SettingType.INFO, false, getReadablePermission(hasPhoneState)));

        // The explanation row appears only below the API level checked by isAPIO, when phone-state
        // permission is missing and calling is enabled; otherwise the camera row sits directly
        // after the phone-state row.
        if(!ApiHelper.isAPIO() && !hasPhoneState && callFunctionEnabled) {
            settings.add(new SettingItem(SETTING_PERMISSION_PHONE_STATE_MESSAGE, "", SettingType.DESCRIPTION, false, getString(R.string.read_phone_state_reason)));
        }

        settings.add(new SettingItem(SETTING_PERMISSION_CAMERA, "Permission use camera", SettingType.INFO, false, getReadablePermission(hasCamera)));
        settings.add(new SettingItem(SETTING_PERMISSION_MIC, "Permission use mic", SettingType.INFO, false, getReadablePermission(hasMic)));

        return settings;
    }

    @Override
    public void processSettings(int settingPosition) {
        SdkContext userContext = MainApplication.getActiveUserContext();
        if(userContext == null) {
            return;
        }

        // The list is rebuilt and the clicked row is matched by id rather than by position. With
        // the description row present, the camera permission row is at position 7 and the mic row
        // at 8; without it they are at 6 and 7, so switching on position alone would pick the
        // wrong setting.
        SettingItem item = getSettingsOptions().get(settingPosition);

        switch(item.getSettingId()) {
            case SETTING_CALL_ENABLE:
                updateCallSettings(userContext);
                break;
            case SETTING_PERMISSION_PHONE_STATE:
            case SETTING_PERMISSION_CAMERA:
            case SETTING_PERMISSION_MIC:
                openApplicationSettings();
                break;
        }
    }

    private void openApplicationSettings() {
        Intent intent = new Intent();
        // Opens the system details page for this package, identified by a package: URI, where the
        // user can grant or revoke permissions.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",getActivityContext().getPackageName(), null);
        intent.setData(uri);
        getActivityContext().startActivity(intent);
    }

    /**
     * Toggles the user's own call preference. Disabling always succeeds; enabling happens only
     * when policy permits, and then asks for every conferencing permission.
     */
    private void updateCallSettings(SdkContext userContext) {
        boolean enabledByUser = SdkContextPrefs.getInstance().getUserCallFunctionPref(userContext.getUserId());
        boolean enabledByPolicy = ConferencingUtil.isConferencingPermittedByPolicy(userContext);

        if(enabledByUser) {
            SdkContextPrefs.getInstance().setUserCallFunctionPref(userContext.getUserId(), false);
            ToastUtils.showShortToast(getActivityContext(), "Conferencing disabled");
        } else {
            if(enabledByPolicy) {
                SdkContextPrefs.getInstance().setUserCallFunctionPref(userContext.getUserId(), true);
                EldeNorPermissionHelper.checkAllConferencingRelatedPermissions(getAbstractActivity());
            } else {
                ToastUtils.showShortToast(getActivityContext(), "Conferencing not permitted by policy");
            }
        }
        // Runs on every path, including the refused one, so derived call settings are recomputed
        // and the list is rebuilt from prefs afterwards.
        ConferencingUtil.updateCallFunctionSettings(userContext, getAbstractActivity());
        resetListAdapter();
    }

    private AdapterView.OnItemSelectedListener getMicOnItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Spinner position is used directly as the OutputPreference ordinal, so the
                // display list order must match the enum declaration order.
                ClientModel.OutputPreference pref = ClientModel.OutputPreference.values()[position];

                SdkContext sdkContext = MainApplication.getActiveUserContext();
                String micSelection = pref.name().toLowerCase();

                SdkContextPrefs prefs = SdkContextPrefs.getInstance();
                String originalSetting = prefs.getMicPref(sdkContext.getUserId());

                // Only a blank stored value or a real change is written and sent. Re-selecting the
                // stored value sends no update.
                if (StringUtils.isBlank(originalSetting) || !originalSetting.equals(micSelection)) {
                    SdkContextPrefs.getInstance().setMicPref(sdkContext.getUserId(),
                            pref.name().toLowerCase());

                    // Sends both mic and camera prefs together, so the server always receives the
                    // current pair.
                    updateClientPrefs();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    private AdapterView.OnItemSelectedListener getCamOnItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                ClientModel.OutputPreference pref = ClientModel.OutputPreference.values()[position];

                SdkContext sdkContext = MainApplication.getActiveUserContext();
                String camSelection = pref.name().toLowerCase();

                SdkContextPrefs prefs = SdkContextPrefs.getInstance();
                String originalSetting = prefs.getCamPref(sdkContext.getUserId());

                if (StringUtils.isBlank(originalSetting) || !originalSetting.equals(camSelection)) {
                    // Same rule as the mic listener: lowercase enum name stored, and an update is
                    // sent only on change or a blank stored value.
                    SdkContextPrefs.getInstance().setCamPref(sdkContext.getUserId(), camSelection);

                    updateClientPrefs();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    private AdapterView.OnItemSelectedListener getConferenceModeOnItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position,
                                       long id) {

                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if(sdkContext == null) {
                    return;
                }
                SdkContextPrefs prefs = SdkContextPrefs.getInstance();
                String originalSetting = prefs.getConferenceModePref(sdkContext.getUserId());

                // Mode is sent through the task with a null provider, leaving the provider out of
                // this request.
                mSelectedMode = ClientModel.ConferenceMode.getAtPosition(position).toString();

                // Case is ignored, so a stored value that differs only in capitalisation from the
                // selection triggers no task.
                if(!originalSetting.equalsIgnoreCase(mSelectedMode)) {
                    new UpdateConferencingSettingsTask(null, mSelectedMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    private AdapterView.OnItemSelectedListener getProviderOnItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                SdkContext sdkContext = MainApplication.getActiveUserContext();
                if(sdkContext == null) {
                    return;
                }
                SdkContextPrefs prefs = SdkContextPrefs.getInstance();
                String originalSetting = prefs.getProviderPref(sdkContext.getUserId());

                // Sent as the lowercase provider name: the SDK's provider check
                // (Provider.isValidProvider) takes no display names such as "Colibri".
                mSelectedProvider = ClientModel.Provider.getProviderFromPosition(position).toLowerCase();

                if (!originalSetting.equalsIgnoreCase(mSelectedProvider)) {
                    // Provider is sent with a null mode, so each spinner changes only its own
                    // field.
                    new UpdateConferencingSettingsTask(mSelectedProvider, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    /**
     * Builds a fresh ClientModel from the stored prefs rather than from the spinner, so it must
     * run after the pref has been written.
     */
    private void updateClientPrefs() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        SdkContextPrefs prefs = SdkContextPrefs.getInstance();
        ClientModel clientModel = new ClientModel();
        clientModel.setCamEnabled(prefs.getCamPref(sdkContext.getUserId()));
        clientModel.setMicEnabled(prefs.getMicPref(sdkContext.getUserId()));

        ClientOperations.updateClientPrefs(sdkContext, clientModel);
    }

    /**
     * Returns true when either the provider or the mode from the server differs, ignoring case,
     * from the values cached at the last list build.
     */
    private boolean requiresRefresh(ConferencingSettingsUpdatedEvent updatedSetting) {
        if (!mSelectedProvider.equalsIgnoreCase(updatedSetting.getUpdatedProvider())) {
            return true;
        }

        if (!mSelectedMode.equalsIgnoreCase(updatedSetting.getUpdatedMode())) {
            return true;
        }

        return false;
    }

    private String getReadablePermission(boolean permission) {
        return permission ? "Granted" : "Denied";
    }
}
