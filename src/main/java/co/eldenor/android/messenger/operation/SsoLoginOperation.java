/*
 * Logs in through SSO in the background with an authorization code and redirect URI for a given
 * environment, loading the SDK first if needed. On success the new SdkContext becomes the active
 * user context and a sync is started right away; onPostExecute then enables the passcode lock for
 * that user and prepares a LoginEvent. Failures are logged and stored, and an
 * InvalidAuthorizationException is replaced with a user-facing invalid-credentials message when a
 * callback is set.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.event.LoginEvent;
import co.eldenor.android.messenger.event.SyncStartEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.passcode.AppLockManager;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.service.SdkServiceLauncher;

import java.security.InvalidParameterException;

import org.springframework.social.InvalidAuthorizationException;

/**
 * Performs an SSO authentication against the known environment using the
 * specified authorization code.
 */
public final class SsoLoginOperation extends BaseOperation<SdkContext> {

    private static final String TAG = SsoLoginOperation.class.getName();

    private final String mAuthCode;
    private final EnvironmentModel mEnv;
    private final String mRedirectUri;

    private SsoLoginOperation(MainApplication context, EnvironmentModel env, String authCode,
            String redirectUri, OperationCallback callback) {
        super(context, callback);

        mEnv = env;
        mAuthCode = authCode;
        mRedirectUri = redirectUri;
    }

    public static SsoLoginOperation execute(MainApplication context, EnvironmentModel env,
            String authCode, String redirectUri, OperationCallback callback) {
        SsoLoginOperation operation = new SsoLoginOperation(context, env, authCode, redirectUri,
                callback);
        operation.execute();
        return operation;
    }

    @Override
    public SdkContext doInBackground(String... params) {
        try {
            // Make sure the SDK is loaded before logging in.
            if (!MainApplication.isSdkLoaded()) {
                Log.d(TAG, "Loading sdk prior to login...");
                MainApplication.loadSdk();
            }

            SdkContext sdkContext = SdkContext.loginSso(mEnv, mAuthCode, mRedirectUri);
            Log.i(TAG, "SSO login successful for user id: " + sdkContext.getUserId());

            // The context is made active before the sync below, which is posted and launched for
            // this same context.
            MainApplication.setActiveUserContext(sdkContext);

            // We manually trigger the sync here since we know that the SDK
            // context has just been created.
            getContext().postEvent(new SyncStartEvent());
            SdkServiceLauncher.performSync(mContext, sdkContext);

            return sdkContext;
        } catch (Exception e) {
            Log.w(TAG, "Could not login via SSO", e);
            setException(e);
        }

        return null;
    }

    @Override
    public void onPostExecute(SdkContext sdkContext) {
        if (getCallback() != null) {
            // The swap happens only when a callback exists; without one the original exception
            // stays stored.
            if (getException() instanceof InvalidAuthorizationException)
                setException(new InvalidParameterException(
                        "User name or password is invalid\nPlease try again"));
        }

        // A null result means login failed, so no passcode change or LoginEvent is set in that
        // case.
        if (sdkContext != null) {
            String userId = sdkContext.getUserId();
            String providerUserId = sdkContext.getConnection().getKey().getProviderUserId();
            AppLockManager.getInstance(userId).enablePasscodeIfSet(true);

            // The event carries both the provider's user id from the connection key and the SDK
            // user id, plus the stored exception, if any.
            setEventToPost(new LoginEvent(providerUserId, userId, getException()));
        }

        // The base class is called last, so it runs after the exception swap and the event setup
        // above.
        super.onPostExecute(sdkContext);
    }

}
