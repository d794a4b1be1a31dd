/*
 * Makes sure the active user has an own conference user record with a server id. It reads the
 * record for the user's provider pref, creates one when none exists, then syncs it when it still
 * has no id. Nothing is returned or posted, so the task is run only for these side effects.
 */
package co.eldenor.android.messenger.tasks;

import android.os.AsyncTask;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ConferenceUserModel;
import co.eldenor.android.sdk.operation.ConferenceUserOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;

public class CreateConferenceUserTask extends AsyncTask<Void, Void, Void> {

  @Override
  public Void doInBackground(Void... voids) {
    SdkContext sdkContext = MainApplication.getActiveUserContext();
    if (sdkContext != null) {
      String provider = SdkContextPrefs.getInstance().getProviderPref(sdkContext.getUserId());
      ConferenceUserModel self = EldeNorOrm.conferenceUserModelAccess().getConferenceUserSelf(
          sdkContext.getUserId(), provider, sdkContext.getSelfUserId());

      if (self == null) {
        self = ConferenceUserOperations.createConferenceUser(
            sdkContext, provider, sdkContext.getSelfUserId());
      }

      // A null id is taken to mean the record still needs syncing, whether it was just created or
      // was read that way.
      if (self.getId() == null) {
        // todo: createConferenceUser should be smart enough to create and sync self
        ConferenceUserOperations.sync(sdkContext, self);
      }

    }
    return null;
  }
}
