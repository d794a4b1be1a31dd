/*
 * Supplies XMPP, SIP and provider access settings to the SDK's calling module as string-keyed
 * maps. Each method first resolves the active user's SdkContext and rejects a mismatched client
 * id. It then fetches an ApiBase through CallAgentOperations and converts its string form to a map
 * with EldeNorConferenceHelper.toMap. The class is abstract, so only a subclass can be created.
 */
package co.eldenor.android.messenger.call;

import co.eldenor.client.api.ApiBase;

import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.calls.ClientAccessModule;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.CallAgentOperations;

import java.util.Map;

public abstract class ClientAccessComponent implements ClientAccessModule.ClientAccess {

    @Override
    public Map<String, Object> xmppDefaults(String sdkClientId, String sdkUserId) {
        SdkContext sdk = getSdk(sdkClientId);
        ApiBase json = CallAgentOperations.getXmppUserDefaults(sdk, sdkUserId);
        return EldeNorConferenceHelper.toMap(json.toString());
    }

    @Override
    public Map<String, Object> xmppCredentials(String sdkClientId, String sdkUserId) {
        SdkContext sdk = getSdk(sdkClientId);
        ApiBase json = CallAgentOperations.getXmppUserCredentials(sdk, sdkUserId);
        return EldeNorConferenceHelper.toMap(json.toString());
    }

    @Override
    public Map<String, Object> sipDefaults(String sdkClientId, String sdkUserId) {
        SdkContext sdk = getSdk(sdkClientId);
        ApiBase json = CallAgentOperations.getSipUserDefaults(sdk, sdkUserId);
        return EldeNorConferenceHelper.toMap(json.toString());
    }

    @Override
    public Map<String, Object> sipCredentials(String sdkClientId, String sdkUserId) {
        SdkContext sdk = getSdk(sdkClientId);
        ApiBase json = CallAgentOperations.getSipUserCredentials(
                sdk, sdkUserId);
        return EldeNorConferenceHelper.toMap(json.toString());
    }

    @Override
    public Map<String, Object> providerAccess(String sdkClientId, String sdkUserId) {
        SdkContext sdk = getSdk(sdkClientId);
        ApiBase json = CallAgentOperations.getProviderAccesss(sdk, sdkUserId);
        return EldeNorConferenceHelper.toMap(json.toString());
    }

    /**
     * Throws IllegalStateException when sdkClientId differs from the active context's client id,
     * so no fetch runs for any other client. A null sdkClientId throws NullPointerException from
     * equals.
     */
    private SdkContext getSdk(String sdkClientId) {
        SdkContext sdk = MainApplication.getActiveUserContext();
        if (!sdkClientId.equals(sdk.getClientId())) {
            throw new IllegalStateException("Request is made for different sdk context");
        }

        return sdk;
    }
}
