/*
 * Fetches per-user agent settings through EldeNorApi: XMPP and SIP defaults and credentials, and
 * provider access. Each method runs the authorization check, issues a GET whose context already
 * holds the full path ending in the user id, passes no resource, and returns the response's data
 * field unchanged.
 */
package co.eldenor.client.api.impl;

import co.eldenor.client.api.ApiProviderAccess;
import co.eldenor.client.api.ApiSipUserAgentCredentials;
import co.eldenor.client.api.ApiSipUserAgentDefaults;
import co.eldenor.client.api.ApiXmppUserAgentCredentials;
import co.eldenor.client.api.ApiXmppUserAgentDefaults;
import co.eldenor.client.api.EldeNorApi;
import co.eldenor.client.api.Protocol;
import co.eldenor.client.api.UserAgentOperations;

public class UserAgentTemplate extends AbstractEldeNorOperations implements UserAgentOperations {

    private final EldeNorApi eldenorApi;

    public UserAgentTemplate(EldeNorApi eldenorApi, boolean isAuthorized) {
        super(isAuthorized);
        this.eldenorApi = eldenorApi;
    }

    @Override
    public ApiXmppUserAgentDefaults xmppDefaults(String userId) {
        requireAuthorization();
        // The user id ends the context, so user "u1" gives "ua/defaults/xmpp/u1", and the null
        // resource adds no further name.
        Protocol.XmppUserDefaultsResponse response = eldenorApi.get("ua/defaults/xmpp/" + userId,
                null, Protocol.XmppUserDefaultsResponse.class);
        return response.getData();
    }

    @Override
    public ApiXmppUserAgentCredentials xmppCredentials(String userId) {
        requireAuthorization();
        Protocol.XmppUserCredintialsResponse response = eldenorApi.get("ua/credentials/xmpp/" + userId,
                null, Protocol.XmppUserCredintialsResponse.class);
        return response.getData();
    }

    @Override
    public ApiSipUserAgentDefaults sipDefaults(String userId) {
        requireAuthorization();
        Protocol.SipUserDefaultsResponse response = eldenorApi.get("ua/defaults/sip/" + userId,
                null, Protocol.SipUserDefaultsResponse.class);
        return response.getData();
    }

    @Override
    public ApiSipUserAgentCredentials sipCredentials(String userId) {
        requireAuthorization();
        Protocol.SipUserCredentialsResponse response = eldenorApi.get("ua/credentials/sip/" + userId,
                null, Protocol.SipUserCredentialsResponse.class);
        return response.getData();
    }

    @Override
    public ApiProviderAccess providerAccess(String userId) {
        requireAuthorization();
        // Provider access sits under "ua/provider_access/", apart from the defaults and
        // credentials paths, but keeps the same layout with the id at the end.
        Protocol.ProviderAccessResponse response = eldenorApi.get("ua/provider_access/" + userId,
                null, Protocol.ProviderAccessResponse.class);
        return response.getData();
    }
}
