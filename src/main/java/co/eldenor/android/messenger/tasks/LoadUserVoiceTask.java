/*
 * Reads the active user's own profile, sets up UserVoice with that user's id, name and email, then
 * launches the UserVoice screen from the given activity. Callers use the static execute method
 * because the constructor is private. The profile is the task result, and a null result means
 * nothing is launched.
 */
package co.eldenor.android.messenger.tasks;

import android.app.Activity;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.client.api.ApiUser;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public final class LoadUserVoiceTask
    extends StandardAsyncTask<Void, Void, ApiUser> {

  private static final String TAG = LoadUserVoiceTask.class.getName();

  private Activity mActivityContext;

  private LoadUserVoiceTask(Activity activityContext) {
    mActivityContext = activityContext;
  }

  public static LoadUserVoiceTask execute(Activity activityContext) {
    LoadUserVoiceTask task = new LoadUserVoiceTask(activityContext);
    task.execute();
    return task;
  }

  @Override
  public ApiUser doInBackground(Void... params) {
    // Stays null on each early return, which makes onPostExecute skip the launch.
    ApiUser result = null;

    SdkContext sdkContext = MainApplication.getActiveUserContext();
    if (sdkContext == null) {
      Log.w(TAG, "Active user context is null");
      return result;
    }

    ApiUser profile = EldeNorOrm.userModelAccess().get(
        sdkContext.getUserId(), sdkContext.getUserId());
    if (profile == null) {
      Log.w(TAG, "Profile is null for userId " + sdkContext.getUserId());
      return result;
    }
    Config config = new Config("feedback.example");
    UserVoice.init(config, mActivityContext);
    // A profile with first name "A" and last name "B" gives the display name "A B".
    String displayName = profile.getFirstName() + " " + profile.getLastName();
    config.identifyUser(profile.getId(), displayName, profile.getEmail());
    result = profile;
    // Runs only when a profile was found, just before the result is handed to onPostExecute.
    AppLockManager.getInstance(sdkContext.getUserId()).setExtendedTimeout();
    return result;
  }

  @Override
  public void onPostExecute(ApiUser userProfile) {
    if (userProfile != null) {
      UserVoice.launchUserVoice(mActivityContext);
    }
  }
}
