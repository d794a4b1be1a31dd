/*
 * Converts the conference users, calls and callers in a change set to local models with fromParent
 * and syncs them, on a background thread, in that order, passing true to each sync. Nothing runs
 * when no user is active.
 */
package co.eldenor.android.messenger.call.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ConferenceCallModel;
import co.eldenor.android.sdk.model.api.ConferenceCallerModel;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.operation.ConferenceCallOperations;
import co.eldenor.android.sdk.operation.ConferenceCallerOperations;
import co.eldenor.android.sdk.operation.ConferenceUserOperations;
import co.eldenor.client.api.ApiSyncChangeSet;

import java.util.List;

public class SaveAndSyncCallData extends AsyncTask<Void, Void, Void> {

    private ApiSyncChangeSet mChangeSet;

    /**
     * The change set must be non-null; its lists are read only in doInBackground.
     */
    public SaveAndSyncCallData(ApiSyncChangeSet changeSet) {
        mChangeSet = changeSet;
    }

    @Override
    public Void doInBackground(Void... voids) {
        SdkContext sdkContext = MainApplication.getActiveUserContext();
        if (sdkContext == null) {
            return null;
        }

        // Users go first and callers last, the order in which StartCallTask creates them, since a
        // caller is created from a user and a call.
        List<ConferenceUserModel> conferenceUserModels = EldeNorOrm.conferenceUserModelAccess().fromParent(mChangeSet.getConferenceUsers());
        ConferenceUserOperations.sync(sdkContext, conferenceUserModels, true);

        List<ConferenceCallModel> conferenceCallModels = EldeNorOrm.conferenceCallModelAccess().fromParent(mChangeSet.getConferenceCalls());
        ConferenceCallOperations.sync(sdkContext, conferenceCallModels, true);

        List<ConferenceCallerModel> conferenceCallers = EldeNorOrm.conferenceCallerModelAccess().fromParent(mChangeSet.getConferenceCallers());
        ConferenceCallerOperations.sync(sdkContext, conferenceCallers, true);
        return null;
    }
}
