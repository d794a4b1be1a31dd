/*
 * Builds and handles the data-management settings list: wiping local data, deleting cached images,
 * message retention length and attachment auto-download. The four rows are created once, lazily,
 * and kept in mOptions. Row values are then updated in place, with the retention value filled in
 * by a background task and the attachment value filled in from a stored index. Wiping data passes
 * through an optional passcode check and then a confirmation dialog. After a successful wipe, the
 * welcome screen opens in a fresh task.
 */
package co.eldenor.android.messenger.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentManager;

import co.eldenor.android.messenger.launch.WelcomeActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.DeleteCachedImagesOperation;
import co.eldenor.android.messenger.operation.WipeDataOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.messenger.settings.dialog.MessageRetentionLengthDialog;
import co.eldenor.android.messenger.settings.task.UpdateDataSettingsTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class DataSettingsFragment extends AbstractSettingsFragment implements MessageRetentionLengthDialog.OnAgeSelectedListener {

    private static final String TAG = DataSettingsFragment.class.getCanonicalName();

    private static final int SETTING_WIPE_LOCAL_DATA = 0;
    private static final int SETTING_DELETE_CACHED_IMAGES = 1;
    private static final int SETTING_MESSAGE_RETENTION_LENGTH = 2;
    /**
     * These ids equal the rows' list positions, which lets processSettings switch on position and
     * setOptionsItemValue address the attachment row as index 3.
     */
    private static final int SETTING_ATTACHMENT_AUTO_DOWNLOAD = 3;

    /**
     * Marks the passcode activity result that gates the wipe flow in onActivityResult.
     */
    private static final int REQUEST_CODE_WIPE_DATA_CONFIRM_PASSCODE = 101;

    /**
     * Filled once and then mutated in place; it also serves as the lock for lazy population.
     */
    private final ArrayList<SettingItem> mOptions = new ArrayList<>();

    public DataSettingsFragment() {
    }

    /**
     * Both dialog rows start as "Loading..." placeholders. The attachment value is then replaced
     * synchronously from prefs, and the retention value is left to UpdateDataSettingsTask.
     */
    private void populateOptions() {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        //Wipe Local Data
        mOptions.add( new SettingItem(SETTING_WIPE_LOCAL_DATA, "Wipe local data") );
        //Delete Cached Images
        mOptions.add( new SettingItem(SETTING_DELETE_CACHED_IMAGES, "Delete cached images"));
        //Message Retention Length
        mOptions.add( new SettingItem(SETTING_MESSAGE_RETENTION_LENGTH, "Message retention length", SettingType.DIALOG, false, "Loading..."));

        //Auto Download Attachments
        mOptions.add( new SettingItem(SETTING_ATTACHMENT_AUTO_DOWNLOAD, "Attachment auto download", SettingType.DIALOG, false, "Loading..."));

        updateMessageAgeValue();
        int attachmentDownloadPref = getAttachmentDownloadPref(sdkContext);
        // With no active user, the pref falls back to 0, so the row shows "Always".
        setOptionsItemValue(getAttachmentDownloadValue(attachmentDownloadPref));
    }

    @Override
    public List<SettingItem> getSettingsOptions() {
        // The emptiness check and population happen under the same lock, so concurrent first calls
        // add the four rows only once.
        synchronized (mOptions) {
            if(mOptions.isEmpty()) {
                populateOptions();
            }
        }

        return mOptions;
    }

    @Override
    public void processSettings(int settingPosition) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if(sdkContext == null) {
            Log.w(TAG, "Ignoring settings choice because active user context is null");
            return;
        }
        // Position is used directly; this works because row order matches the setting ids.
        switch(settingPosition) {
            case SETTING_DELETE_CACHED_IMAGES:
                deleteCachedImages(sdkContext);
                break;
            case SETTING_WIPE_LOCAL_DATA:
                initWipeOut(sdkContext);
                break;
            case SETTING_MESSAGE_RETENTION_LENGTH:
                showMessageRetentionLengthDialog();
                break;
            case SETTING_ATTACHMENT_AUTO_DOWNLOAD:
                dialogAttachmentDownloadPref();
                break;
            default:
                Log.w(TAG, "Invalid settings position encountered - " + settingPosition);
        }
    }

    private void deleteCachedImages(SdkContext sdkContext) {
        OperationCallback callback = new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Deleting cached images...");
            }

            @Override
            public void onPostExecute(Object o, Exception e) {
                hideProgress();
                if(e != null) {
                    showException(e);
                } else {
                    showShortToast("Cached images deleted");
                }
            }
        };
        DeleteCachedImagesOperation.execute( MainApplication.getAppContext(), sdkContext, callback ).registerFor(this);
    }


    private void initWipeOut(SdkContext sdkContext) {
        AppLockManager lockManager = AppLockManager.getInstance(sdkContext.getUserId());
        // With app lock enabled, the lock is forced and the passcode screen must be passed before
        // the confirmation dialog appears. Without it, the dialog is shown at once.
        if(lockManager.isAppLockFeatureEnabled()) {
            lockManager.getCurrentAppLock().forcePasswordLock();
            lockManager.getCurrentAppLock().launchAppLockActivityForResult(getActivity(), REQUEST_CODE_WIPE_DATA_CONFIRM_PASSCODE);
        } else {
            wipeOutDBAlert();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode != REQUEST_CODE_WIPE_DATA_CONFIRM_PASSCODE) {
            Log.w(TAG, "Invalid activity request code encountered - " + requestCode);
            return;
        }

        // Any result other than RESULT_OK means the passcode was not confirmed, so no dialog is
        // shown and nothing is wiped.
        if(resultCode != Activity.RESULT_OK) {
            //On failed login attempt or user abort - both of which indicate lack of user approval
            return;
        } else {
            wipeOutDBAlert();
        }
    }

    private void wipeOutDBAlert() {
        new AlertDialog.Builder(getActivityContext())
                .setMessage(R.string.really_wipeout_db)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_wipe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The user context is looked up again at click time; performWipeData
                        // returns early if it has become null.
                        SdkContext sdkContext = MainApplication.getActiveUserContext();
                        boolean keepSettings = false;
                        performWipeData(sdkContext, keepSettings);
                    }
                })
                .show();
    }

    private void performWipeData(final SdkContext sdkContext, final boolean keepSettings) {
        if(sdkContext == null) {
            Log.w(TAG, "performWipeData() called with null sdkContext argument, unable to proceed");
            return;
        }
        OperationCallback callback = new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgress("Wiping out user data...");
            }

            @Override
            public void onPostExecute(Object o, Exception e) {
                hideProgress();
                if(e != null) {
                    showException(e);
                } else {
                    Intent intent = new Intent(MainApplication.getAppContext(), WelcomeActivity.class);
                    // These flags clear the existing task, so the welcome screen starts with no
                    // earlier screens behind it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // Finishes the hosting activity as well, after the wipe has succeeded.
                    getActivity().finish();
                }
            }
        };
        WipeDataOperation.execute( MainApplication.getAppContext(), sdkContext.getUserId(), keepSettings, callback ).registerFor(this);
    }

    private void showMessageRetentionLengthDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        MessageRetentionLengthDialog dialog = new MessageRetentionLengthDialog();
        // The dialog calls back through onAgeSelected, which reloads the retention value shown in
        // the list.
        dialog.setOnAgeSelectedListener(this);
        dialog.show(fragmentManager, MessageRetentionLengthDialog.class.getSimpleName());
    }

    /**
     * Shows options for auto download attachments
     */
    private void dialogAttachmentDownloadPref() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Attachment auto download");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);

        // Adapter order sets the stored index: 0 is Always, 1 is Wifi Only, 2 is Never. It must
        // match getAttachmentDownloadValue.
        arrayAdapter.add("Always");
        arrayAdapter.add("Wifi Only");
        arrayAdapter.add("Never");

        final SdkContext sdkContext = MainApplication.getActiveUserContext();

        // Preselects the stored index, or 0 when there is no active user.
        builder.setSingleChoiceItems(arrayAdapter, getAttachmentDownloadPref(sdkContext), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                final String setting = arrayAdapter.getItem(which);

                if (sdkContext != null) {
                    // The chosen index itself is stored, and the row text is taken from the
                    // adapter item at that index.
                    SdkContextPrefs.getInstance().setAttachmentDownloadPref(sdkContext.getUserId(), which);
                    setOptionsItemValue(setting);
                }

                // start a background service to transfer files based on result option
                if (sdkContext != null && (which == 0 || which == 1)) {
                    SdkServiceLauncher.startAttachmentTransferIntent(EldeNorOrm.context(), sdkContext.getUserId());
                }
            }

        });
        builder.show();
    }

    private void setOptionsItemValue(String value) {
        // Index 3 is the attachment auto-download row; this relies on populateOptions having added
        // all four rows first.
        mOptions.get(3).setValue(value);
        refreshAdapter();
    }

    private int getAttachmentDownloadPref(final SdkContext sdkContext) {
        return sdkContext != null
                ? SdkContextPrefs.getInstance().getAttachmentDownloadPref(sdkContext.getUserId())
                : 0;
    }

    /**
     * Returns the live list without triggering lazy population, so it is empty until
     * getSettingsOptions has run.
     */
    public List<SettingItem> getOptions() {
        return mOptions;
    }

    private void updateMessageAgeValue() {
        // Started when the list is first built and again after each retention choice; it receives
        // this fragment along with the active user context.
        UpdateDataSettingsTask updateAgeTask = new UpdateDataSettingsTask(MainApplication.getActiveUserContext(), this);
        updateAgeTask.execute();
    }

    @Override
    public void onAgeSelected() {
        updateMessageAgeValue();
    }

    /**
     * Any index other than 0 or 1 maps to "Never"; for example, 2 gives "Never", and so does an
     * unexpected 5.
     */
    private String getAttachmentDownloadValue(int position) {
        switch(position) {
            case 0:
                return "Always";
            case 1:
                return "Wifi Only";
            default:
                return "Never";
        }
    }
}
