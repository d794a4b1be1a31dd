/*
 * Runs in the background to save a new conference provider and mode for the active user through
 * the SDK's settings operations. The constructor keeps both values, and doInBackground applies
 * each one that is non-null, provider first.
 */
package co.eldenor.android.messenger.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.ConferenceSettingsOperations;

public class UpdateConferencingSettingsTask extends AsyncTask<Void, Void, Void> {
    private String mUpdatedProvider;
    private String mUpdatedMode;

    public UpdateConferencingSettingsTask(String provider, String mode) {
        mUpdatedProvider = provider;
        mUpdatedMode = mode;
    }

    @Override
    public Void doInBackground(Void... params) {
        SdkContext sdkCtx = MainApplication.getActiveUserContext();
        // With no active user, both values are dropped silently.
        if (sdkCtx == null) {
            return null;
        }
        String provider = mUpdatedProvider;
        // A null argument leaves that setting alone, so (null, "x") changes only the mode.
        if (provider != null) {
            ConferenceSettingsOperations.updateProvider(sdkCtx, provider);
        }
        String mode = mUpdatedMode;
        if (mode != null) {
            ConferenceSettingsOperations.updateConferenceMode(sdkCtx, mode);
        }
        return null;
    }
}
