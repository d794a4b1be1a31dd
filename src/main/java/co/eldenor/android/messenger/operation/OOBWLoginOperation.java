/*
 * Polls the server for approval of an out-of-band login that the user confirms elsewhere, then
 * finishes the MFA login once a grant with an access token arrives. login() checks every five
 * seconds for about two minutes, and every way out of it stores an outcome code in mAccessType.
 * onPostExecute shows a toast for any recorded exception, then maps that code to a message on the
 * OOBW fragment. Only an authorized context is passed on to the base class.
 */
package co.eldenor.android.messenger.operation;

import android.accounts.NetworkErrorException;
import android.util.Log;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.mfa.fragments.OOBWFragment;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.messenger.utils.ToastUtils;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.exception.LoginException;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.messenger.R;

import java.lang.ref.WeakReference;

import oauth.signpost.exception.OAuthExpectationFailedException;

import org.springframework.social.InvalidAuthorizationException;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.web.client.ResourceAccessException;

public class OOBWLoginOperation extends BaseLoginOperation {
    private static final String TAG = OOBWLoginOperation.class.getSimpleName();

    /**
     * Outcome codes kept in mAccessType; login() sets one on every return path that ends the poll,
     * and handleOnPostExecute switches on it.
     */
    private static final int TIMEOUT = 1;
    private static final int DEVICE_AUTHORIZED = 2;
    private static final int NETWORK_UNAVAILABLE = 3;
    private static final int DEVICE_UNAUTHORIZED = 0;
    private static final int UNKNOWN_ERROR = -1;
    /**
     * The limit is in whole seconds and is compared against duration().
     */
    private static final int TIME_OUT_DURATION = 120; //120 seconds
    /**
     * Held weakly so a long poll does not keep a destroyed fragment alive; messages are dropped if
     * the fragment has been collected.
     */
    private WeakReference<OOBWFragment> mFragmentRef;

    private String mMfaToken;
    private String mOOBCode;

    private int mAccessType;
    private long mStartTime;

    public OOBWLoginOperation(MainApplication application, OOBWFragment fragment, String mfaToken,
                              String oobCode, String userName, String password, String baseUrl,
                              boolean keepSignedIn, OperationCallback callback) {
        super(application, userName, password, baseUrl, keepSignedIn, callback);

        mFragmentRef = new WeakReference<OOBWFragment>(fragment);
        mMfaToken = mfaToken;
        mOOBCode = oobCode;
    }

    @Override
    public SdkContext login(String userName, String password, String baseUrl,
                               boolean keepSignedIn)
            throws LoginException {
        // Start of the polling window; duration() measures from here.
        mStartTime = System.currentTimeMillis();

        AccessGrant accessGrant;
        // duration() truncates, so at 119.9 seconds elapsed it returns 119 and one more poll runs.
        // With the 5-second sleep, the wait can pass 120 seconds by the sleep plus the request
        // time.
        while (duration() < TIME_OUT_DURATION) {
            // Being offline ends the login at once with NETWORK_UNAVAILABLE; it does not wait for
            // a connection.
            if (NetworkUtils.isOnline(MainApplication.getAppContext())) {
                try {
                    // sleep for 5 seconds before checking in
                    Thread.sleep(5000);
                    accessGrant = SdkContext.getOOBAccessGrant(mMfaToken, mOOBCode, null);
                    // A null grant, or one without an access token, means the login is not yet
                    // approved, so the loop goes round again.
                    if (accessGrant != null && accessGrant.getAccessToken() != null) {
                        mAccessType = DEVICE_AUTHORIZED;
                        return SdkContext.loginMFA(userName, password,
                                baseUrl, accessGrant);
                    }
                } catch (InvalidAuthorizationException e) {
                    // An authorization rejection from the server is treated as the user denying
                    // the request.
                    setException(e);
                    mAccessType = DEVICE_UNAUTHORIZED;
                    return null;
                } catch (ResourceAccessException rae) {
                    // A connection failure on the request is reported the same way as being
                    // offline.
                    handleNetworkErrorException();
                    return null;
                } catch (Exception e) {
                    // Any other exception, including one from loginMFA after approval, ends
                    // polling with UNKNOWN_ERROR.
                    setException(e);
                    mAccessType = UNKNOWN_ERROR;
                    e.printStackTrace();
                    return null;
                }
            } else {
                handleNetworkErrorException();
                return null;
            }
        }

        //If it gets to this point, the authorization has timed out
        setException(new OAuthExpectationFailedException("Timed out"));
        // Reached only when the window runs out with no approval, denial or error.
        mAccessType = TIMEOUT;
        return null;
    }

    @Override
    public void onPostExecute(Object context) {
        // The toast for a recorded exception comes first, and the fragment message from
        // handleOnPostExecute may follow, so one failure can show up in both places.
        if (getException() != null) {
            ToastUtils.showExceptionToast(getContext(), getException());
        }
        handleOnPostExecute(context);
    }

    private void handleOnPostExecute(Object context) {
        String errorMessage = null;
        switch (mAccessType) {
            case TIMEOUT: {
                errorMessage = "Approval timed out. Please go back to login in screen and " +
                        "try again.";
                break;
            }
            case DEVICE_AUTHORIZED: {
                if (context != null && context instanceof SdkContext) {
                    // The base class's post-execute handling runs only for an authorized login
                    // with an SdkContext result; every failure path skips it.
                    super.onPostExecute(context);
                }
                break;
            }
            case DEVICE_UNAUTHORIZED: {
                errorMessage = "Access has been denied.";
                break;
            }
            case NETWORK_UNAVAILABLE: {
                errorMessage = MainApplication.getAppContext().getString(R.string.network_unavailable) +
                        ". Please check your network connection and try logging in again.";
                break;
            }
            case UNKNOWN_ERROR: {
                errorMessage = "Error has occurred. Please try to sign in again.";
            }
        }

        // DEVICE_AUTHORIZED leaves errorMessage null, so nothing is shown on success.
        if (errorMessage != null && mFragmentRef.get() != null)
            mFragmentRef.get().showErrorMessage(errorMessage);
    }

    private int duration() {
        // Elapsed milliseconds are divided by 1000.0 and cast to int, so 4999 ms gives 4.
        int duration = (int) ((System.currentTimeMillis() - mStartTime) / 1000.0);
        Log.d(TAG, "Elapsed time in sec = " + duration);
        return duration;
    }

    private void handleNetworkErrorException() {
        // Sets both the outcome code and the recorded exception, so onPostExecute shows a toast
        // and also shows the network message.
        String errorMessage = MainApplication.getAppContext().getString(R.string.network_unavailable);
        mAccessType = NETWORK_UNAVAILABLE;
        setException(new NetworkErrorException(errorMessage));
    }
}
