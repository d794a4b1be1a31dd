/*
 * Shows one device's profile (name, last-update date, model, platform name and version, app
 * version) and lets the user rename the device. The owner must call the setters before the view is
 * created, because onCreateView copies the stored values into the bound views once and the setters
 * never touch the views. Typing a non-empty name enables the save button. A click runs
 * UpdateDeviceNameOperation with the stored client id and the field's text, and a result with no
 * exception disables the button again. One text watcher is created on first view creation,
 * detached in onPause and reattached in onResumeFragment.
 */
package co.eldenor.android.messenger.device;

import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.eldenor.android.messenger.common.component.SimpleTextWatcher;
import co.eldenor.android.messenger.common.fragment.BaseFragment;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.UpdateDeviceNameOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

import java.util.Date;

public class DeviceProfileFragment extends BaseFragment {
    private static final String TAG = DeviceProfileFragment.class.getName();

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and are null before that
     * and after the bindings are cleared.
     */
    @BindView(R.id.field_device_name)
    EditText mDeviceNameField;

    @BindView(R.id.field_last_updated)
    TextView mLastUpdatedField;

    @BindView(R.id.field_platform_name)
    TextView mPlatformNameField;

    @BindView(R.id.field_platform_version)
    TextView mPlatformVersionField;

    @BindView(R.id.field_device_model)
    TextView mDeviceModelField;

    @BindView(R.id.field_app_version)
    TextView mAppVersionField;

    @BindView(R.id.save_changes_button)
    Button mSaveChangesButton;

    /**
     * Passed unchanged to UpdateDeviceNameOperation on each save click.
     */
    private Long mClientId;
    /**
     * Kept across view recreations; its presence is also the test that onPause and
     * onResumeFragment use before detaching or reattaching it.
     */
    private SimpleTextWatcher mDeviceNameFieldWatcher;
    /**
     * Display values are held here because the views do not exist until onCreateView copies these
     * in.
     */
    private String mDeviceName;
    private Date mLastUpdated;
    private String mPlatformName;
    private String mPlatformVersion;
    private String mAppVersion;
    private String mDeviceModel;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_device_profile, container, false);
        // Binding has to come before the setText calls below, which dereference the bound views.
        ButterKnife.bind(this, view);

        mDeviceNameField.setText(mDeviceName);
        mLastUpdatedField.setText(StringUtils.formatDateLong(mLastUpdated));
        mDeviceModelField.setText(mDeviceModel);
        mPlatformNameField.setText(mPlatformName);
        mPlatformVersionField.setText(mPlatformVersion);
        mAppVersionField.setText(mAppVersion);

        // An existing watcher is not added again here; reattaching it is left to onResumeFragment.
        if (mDeviceNameFieldWatcher == null) {
            mDeviceNameFieldWatcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // This only enables the button; the success path in updateDeviceProfile is
                    // what disables it again.
                    if (s.length() > 0) {
                        mSaveChangesButton.setEnabled(true);
                    }
                }
            };

            mDeviceNameField.addTextChangedListener(mDeviceNameFieldWatcher);
        }

        mSaveChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDeviceProfile();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null guard covers a pause before the watcher was ever created; removal pairs with
        // the re-add in onResumeFragment.
        if (mDeviceNameFieldWatcher != null) {
            mDeviceNameField.removeTextChangedListener(mDeviceNameFieldWatcher);
        }
    }

    @Override
    public void onResumeFragment() {
        super.onResumeFragment();

        if (mDeviceNameFieldWatcher != null) {
            mDeviceNameField.addTextChangedListener(mDeviceNameFieldWatcher);
        }
    }

    private void updateDeviceProfile() {
        // The name is read at click time, exactly as typed, with no trimming.
        final String deviceName = mDeviceNameField.getText().toString();

        // The callback brackets the work: progress shows before it and hides after it, and a null
        // exception is treated as success.
        UpdateDeviceNameOperation updateDeviceNameOperation = UpdateDeviceNameOperation.execute(MainApplication.getAppContext(), mClientId, deviceName, new OperationCallback() {
            @Override
            public void onPreExecute() {
                showProgressDelayed("Updating device name...");
            }

            @Override
            public void onPostExecute(final Object result, final Exception exception) {
                hideProgress();

                if (exception != null) {
                    Log.e(TAG, "Failed to update device name", exception);
                    showException(exception);
                } else {
                    showLongToast("Device name updated");

                    // The guard is needed because clearing the bindings sets this field to null,
                    // and that can happen before the operation finishes.
                    if (mSaveChangesButton != null) {
                        mSaveChangesButton.setEnabled(false);
                    }
                }
            }
        });

        updateDeviceNameOperation.registerFor(this);
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setDeviceModel(String deviceModel) {
        mDeviceModel = deviceModel;
    }

    public void setPlatformName(String platformName) {
        mPlatformName = platformName;
    }

    public void setPlatformVersion(String platformVersion) {
        mPlatformVersion = platformVersion;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public void setLastUpdated(Date date) {
        mLastUpdated = date;
    }

    /**
     * mClientId is read at click time rather than at view creation, so this setter takes effect
     * whenever it runs before the save click.
     */
    public void setClientId(Long clientId) {
        mClientId = clientId;
    }
}
