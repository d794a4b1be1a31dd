/*
 * Carries one environment's settings between the ORM and callers. EnvironmentFields maps each Java
 * property to its snake_case column, and its LOCAL-scope entity annotation ties the model to
 * EnvironmentAccess, not to an ApiEntity parent. getProviderId reuses the URL as the provider key,
 * so two rows with the same URL share the same stored connections.
 */
package co.eldenor.android.sdk.model.local;

import co.eldenor.android.orm.annotation.Entity;
import co.eldenor.android.orm.annotation.Field;
import co.eldenor.android.orm.annotation.Scope;
import co.eldenor.android.sdk.dao.local.EnvironmentAccess;

/**
 * A server environment known to this device, kept in the "environments" table of the base
 * database: its URL, the client credentials registered for it and the server's settings.
 */
public class EnvironmentModel extends BaseLocalModel {

    private String url;
    private String clientId;
    private String clientSecret;
    private String name;
    private String authFlow;
    /**
     * Boxed Booleans so an unset setting stays null instead of false.
     */
    private Boolean allowGenericClients;
    private Boolean allowUserRegistration;
    private Boolean allowDeviceRegistration;
    private Boolean allowPasswordRecovery;
    private Boolean supported;

    /**
     * The connection provider id of this environment. It is the environment URL, so connections
     * stored for one environment are never mixed with another's or with the legacy provider's.
     */
    public String getProviderId() {
        // Example: a url of "x" gives a provider id of "x", and a null url gives a null provider
        // id.
        return url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthFlow() {
        return authFlow;
    }

    public void setAuthFlow(String authFlow) {
        this.authFlow = authFlow;
    }

    public Boolean getAllowGenericClients() {
        return allowGenericClients;
    }

    public void setAllowGenericClients(Boolean allowGenericClients) {
        this.allowGenericClients = allowGenericClients;
    }

    public Boolean getAllowUserRegistration() {
        return allowUserRegistration;
    }

    public void setAllowUserRegistration(Boolean allowUserRegistration) {
        this.allowUserRegistration = allowUserRegistration;
    }

    public Boolean getAllowDeviceRegistration() {
        return allowDeviceRegistration;
    }

    public void setAllowDeviceRegistration(Boolean allowDeviceRegistration) {
        this.allowDeviceRegistration = allowDeviceRegistration;
    }

    public Boolean getAllowPasswordRecovery() {
        return allowPasswordRecovery;
    }

    public void setAllowPasswordRecovery(Boolean allowPasswordRecovery) {
        this.allowPasswordRecovery = allowPasswordRecovery;
    }

    public Boolean getSupported() {
        return supported;
    }

    public void setSupported(Boolean supported) {
        this.supported = supported;
    }

    /**
     * Unlike TagGroupFields, this interface has no parentClass and does not extend
     * ServerEntityColumns, so the table has no oid and the accessor has no conversion methods.
     */
    @Entity(value = "environments", scope = Scope.LOCAL, daoParent = EnvironmentAccess.class)
    public interface EnvironmentFields {
        @Field("url")
        String URL = "url";

        @Field("clientId")
        String CLIENT_ID = "client_id";

        @Field("clientSecret")
        String CLIENT_SECRET = "client_secret";

        @Field("name")
        String NAME = "name";

        @Field("authFlow")
        String AUTH_FLOW = "auth_flow";

        @Field("allowGenericClients")
        String ALLOW_GENERIC_CLIENTS = "allow_generic_clients";

        @Field("allowUserRegistration")
        String ALLOW_USER_REGISTRATION = "allow_user_registration";

        @Field("allowDeviceRegistration")
        String ALLOW_DEVICE_REGISTRATION = "allow_device_registration";

        @Field("allowPasswordRecovery")
        String ALLOW_PASSWORD_RECOVERY = "allow_password_recovery";

        @Field("supported")
        String SUPPORTED = "supported";
    }
}
