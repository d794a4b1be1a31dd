package co.eldenor.android.sdk.operation;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.client.api.ApiProviderAccess;
import co.eldenor.client.api.ApiSipUserAgentCredentials;
import co.eldenor.client.api.ApiSipUserAgentDefaults;
import co.eldenor.client.api.ApiXmppUserAgentCredentials;
import co.eldenor.client.api.ApiXmppUserAgentDefaults;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.UserAgentOperations;

import org.springframework.social.NotAuthorizedException;

// ==============================================
// User Agent Operations
// ==============================================

/**
 * Encapsulates all operations related to user agents.
 */
public class CallAgentOperations extends BaseOperations {

    private static final String TAG = CallAgentOperations.class.getSimpleName();

    /**
    * Retrieve the defaults for an xmpp user agent.
    * @param sdkContext The SDK Context
    * @param password The value passed on to the user agent operations.
    * @return The defaults for the xmpp user agent
    */
    public static ApiXmppUserAgentDefaults getXmppUserDefaults(SdkContext sdkContext, String password) {

        // Only obtaining the operations handle is retried on auth failure; the xmppDefaults call
        // itself is not.
        UserAgentOperations userAgentOperations = getUserAgentOperations(sdkContext);
        return userAgentOperations.xmppDefaults(password);
    }

    /**
    * Retrieve the credentials for an xmpp user agent.
    * @param sdkContext The SDK Context
    * @param password The value passed on to the user agent operations.
    * @return The credentials for the xmpp user agent
    */
    public static ApiXmppUserAgentCredentials getXmppUserCredentials(SdkContext sdkContext, String password) {

        UserAgentOperations userAgentOperations = getUserAgentOperations(sdkContext);
        return userAgentOperations.xmppCredentials(password);
    }

    /**
     * Fetches SIP user agent defaults, passing the password straight through; auth failures from
     * sipDefaults itself are not retried.
     */
    public static ApiSipUserAgentDefaults getSipUserDefaults(SdkContext sdkContext, String password) {

        UserAgentOperations userAgentOperations = getUserAgentOperations(sdkContext);
        return userAgentOperations.sipDefaults(password);
    }

    /**
     * Fetches SIP user agent credentials; only obtaining the operations handle gets the
     * refresh-and-retry fallback.
     */
    public static ApiSipUserAgentCredentials getSipUserCredentials(SdkContext sdkContext, String password) {

        UserAgentOperations userAgentOperations = getUserAgentOperations(sdkContext);
        return userAgentOperations.sipCredentials(password);
    }

    /**
     * Fetches provider access for the user agent; the password is passed through unchanged.
     */
    public static ApiProviderAccess getProviderAccesss(SdkContext sdkContext, String password) {

        UserAgentOperations userAgentOperations = getUserAgentOperations(sdkContext);
        return userAgentOperations.providerAccess(password);
    }

    /**
     * Fetching the API handle is retried once after a connection refresh if it is refused as not
     * authorized; a second refusal propagates to the caller.
     */
    private static UserAgentOperations getUserAgentOperations(SdkContext sdkContext) {
        UserAgentOperations userAgentOperations;

        try {
            // The connection's API is cast to EldeNor, so the connection must be an EldeNor
            // connection or this throws ClassCastException.
            final EldeNor api = (EldeNor) sdkContext.getConnection().getApi();
            userAgentOperations = api.userAgentOperations();
        } catch (NotAuthorizedException e) {
            // Refresh before re-reading the API so the retry picks up the new token rather than
            // the rejected one.
            sdkContext.getConnection().refresh();
            final EldeNor api = (EldeNor) sdkContext.getConnection().getApi();
            userAgentOperations = api.userAgentOperations();
        }
        return userAgentOperations;
    }
}
