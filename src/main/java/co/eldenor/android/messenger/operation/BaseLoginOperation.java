package co.eldenor.android.messenger.operation;

import android.accounts.NetworkErrorException;
import android.util.Log;

import co.eldenor.android.messenger.event.LoginEvent;
import co.eldenor.android.messenger.event.SyncStartEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.exception.LoginException;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.android.sdk.worker.UserSyncWorker;
import co.eldenor.client.connect.MfaChallenge;
import co.eldenor.client.connect.MultifactorAuthenticationRequiredException;
import co.eldenor.messenger.R;

/**
 * Base AsyncTask responsible for logging into the SDK.
 */
public abstract class BaseLoginOperation extends BaseOperation<Object> {

  private static final String TAG = BaseLoginOperation.class.getSimpleName();

  protected String mEnvironmentClientId;
  protected String mUserName;
  protected String mPassword;
  protected boolean mIsPasswordHashed;

  public BaseLoginOperation(MainApplication context, String environmentClientId,
      String username, String password, boolean isPasswordHashed, OperationCallback callback) {
    super(context, callback);

    // Setup members
    mEnvironmentClientId = environmentClientId;
    mUserName = username;
    mPassword = password;
    mIsPasswordHashed = isPasswordHashed;
  }

  /**
   * Returns the SdkContext on success, an MfaChallenge when a second factor is needed, or null on
   * failure or when offline.
   */
  @Override
  public Object doInBackground(String... params) {
    if (NetworkUtils.isOnline(getContext())) {
      try {
        // The SDK must be loaded before login can create a user context.
        if (!MainApplication.isSdkLoaded()) {
          Log.d(TAG, "Loading sdk prior to login...");
          MainApplication.loadSdk();
        }
        // Perform login
        SdkContext context = login(mEnvironmentClientId, mUserName, mPassword, mIsPasswordHashed);
        // A login that stores its failure and gives no context keeps that failure
        if (context == null) {
          return null;
        }
        // Refresh the connection
        context.getConnection().refresh();
        // Login may have stored an exception without throwing; the context is then returned but
        // not made active and no sync starts.
        if (this.getException() == null) {
          Log.i(TAG, "Login successful for user " + mUserName);

          // Set the active context
          MainApplication.setActiveUserContext(context);

          // Send new sync event to refresh sync icon
          this.getContext().postEvent(new SyncStartEvent());

          // Start sync on login
          SdkServiceLauncher.performSync(mContext, context);
        }

        return context;
      } catch (MultifactorAuthenticationRequiredException e) {
        // Multifactor login is not a failure here: the challenge is returned so the caller can
        // prompt for the second factor.
        return getMfaChallengeFromException(e);
      } catch (Exception e) {
        Log.w(TAG, "Could not complete login", e);
        setException(e);
      }
    } else {
      // Offline login fails at once with a network error rather than attempting a connection.
      setException(new NetworkErrorException(
          MainApplication.getAppContext().getString(R.string.network_unavailable)));
    }

    return null;
  }

  /**
   * The MFA branch calls the base method and returns at once, so the callback runs once for a
   * challenge; a null result reaches the callback with no login event.
   */
  @Override
  public void onPostExecute(Object result) {
    // Allow user sync workers to run again
    UserSyncWorker.setCancelSync(false);

    // Check for mfa challenge
    if (result instanceof MfaChallenge) {
      // Notify callback that we need to present mfa challenge
      super.onPostExecute(result);
      return;
    }

    // Check for SdkContext result
    if (result instanceof SdkContext) {
      SdkContext context = (SdkContext) result;
      String userId = context.getUserId();
      String noId = context.getConnection().getKey()
          .getProviderUserId();

      // Add the app lock context
      AppLockManager.getInstance(userId).enablePasscodeIfSet(true);

      // Notify of result of login
      setEventToPost(new LoginEvent(noId, userId,
          getException()));
    }

    super.onPostExecute(result);
  }

  /**
   * Attempt to get a mfa challenge.
   *
   * @param error MultifactorAuthentication exception
   * @return MFA Challenge
   */
  private MfaChallenge getMfaChallengeFromException(MultifactorAuthenticationRequiredException error) {
    // The MFA exception is kept as the operation error even when a challenge is returned; a
    // failure fetching the challenge replaces it.
    MfaChallenge mfaChallenge = null;
    // Store as error for callback
    setException(error);

    // Attempt to get actual mfa challenge
    try {
      mfaChallenge = SdkContext.getMFAChallenge(error);
    } catch (Exception error2) {
      Log.w(TAG, "Could not complete login", error2);
      // If we get an error getting the challenge then set as the result error
      setException(error2);
    }

    return mfaChallenge;
  }

  public abstract SdkContext login(String environmentClientId, String username, String password,
      boolean isPasswordHashed) throws LoginException;

}
