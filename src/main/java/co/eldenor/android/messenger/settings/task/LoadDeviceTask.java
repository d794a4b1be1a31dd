/*
 * Looks up the stored device record for the active user on the current server environment in the
 * background. It then passes that device's platform version to the about-settings fragment, if the
 * fragment still exists.
 */
package co.eldenor.android.messenger.settings.task;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.settings.AboutSettingsFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.android.sdk.model.local.EnvironmentModel;

import java.lang.ref.WeakReference;

public class LoadDeviceTask extends AsyncTask<Void, Void, DeviceModel> {
    private WeakReference<AboutSettingsFragment> mFragmentRef;

    public LoadDeviceTask(AboutSettingsFragment fragment) {
        this.mFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public DeviceModel doInBackground(Void... voids) {
        String baseURI = MainApplication.getBaseUrl();
        EnvironmentModel environmentModel = EldeNorOrm.environmentModelAccess().getByUrl(baseURI);
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        // The device is keyed by the active user's id plus the client id of the environment row
        // that matches the current base URL, not the client id from the user context.
        DeviceModel device = EldeNorOrm.deviceModelAccess().get(
                sdkContext.getUserId(),
                environmentModel.getClientId()
        );

        return device;
    }

    @Override
    public void onPostExecute(DeviceModel deviceModel) {
        super.onPostExecute(deviceModel);

        // A fragment that has already been collected, or no stored device, leaves the shown
        // platform version unchanged.
        if(mFragmentRef.get() == null || deviceModel == null) {
            return;
        }

        mFragmentRef.get().updatePlatformVersion(deviceModel.getPlatformVersion());
    }


}
