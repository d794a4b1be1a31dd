/*
 * Keeps the signed-in connections for one base URL in an encrypted SQLite connection repository,
 * and clears them when they can no longer be used. The constructor sets up the encryptor.
 * loadConnections then either returns the stored connections or clears stale ones. The login paths
 * (password, SSO, and the MFA grants passed to createConnection) exchange credentials for an
 * AccessGrant and store the resulting connection. initConnectionStore builds the connection
 * factory and repository lazily, on first use; the MFA methods return null until that has
 * happened. Each cleared connection posts a UserLogout event, carrying a reason code, before its
 * row is removed.
 */
package co.eldenor.android.sdk.connection;

import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.UserLogout;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.prefs.CredentialStorePrefs;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.connect.EldeNorConnectionFactory;
import co.eldenor.client.connect.EldeNorOAuth2Operations;
import co.eldenor.client.connect.MfaChallenge;
import co.eldenor.client.connect.MultifactorAuthenticationRequiredException;

import java.util.List;

import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.social.NotAuthorizedException;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.DuplicateConnectionException;
import org.springframework.social.connect.sqlite.SQLiteConnectionRepository;
import org.springframework.social.connect.sqlite.support.SQLiteConnectionRepositoryHelper;
import org.springframework.social.connect.support.ConnectionFactoryRegistry;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.util.MultiValueMap;

public final class ConnectionStore {

    private static final String TAG = ConnectionStore.class.getName();
    /**
     * Provider and client IDs of the older storage scheme; loadConnections clears connections
     * stored under them whenever it returns null.
     */
    private static final String LEGACY_PROVIDER_ID = "eldenor";
    private static final String LEGACY_CLIENT_ID = "android-client";

    private String mBaseUrl;
    private SQLiteOpenHelper mRepoHelper;
    private TextEncryptor mEncryptor;
    /**
     * True when an existing encryptor was loaded, or once connections stored under an earlier key
     * have been cleared; a freshly created one cannot decrypt connections stored earlier.
     */
    private boolean mEncryptorLoaded;
    /**
     * Set only when the first create failed and a second create succeeded after the
     * keystore-usable pref was cleared; it makes loadConnections use clear status 8 instead of 7.
     */
    private boolean mKeyStoreBecameUnusable;

    /**
     * Both stay null until initConnectionStore succeeds and are reset to null if it fails; the
     * public clear methods then log and do nothing.
     */
    private ConnectionRepository mConnectionRepository;
    private EldeNorConnectionFactory mConnectionFactory;

    public ConnectionStore(final String baseUrl) {
        mBaseUrl = baseUrl;
        // This one helper backs the main repository and each temporary repository built by
        // clearConnections.
        mRepoHelper = new SQLiteConnectionRepositoryHelper(EldeNorOrm.context());
        // Throws RuntimeException if no encryptor can be loaded or created, so a ConnectionStore
        // never exists without mEncryptor.
        initEncryptor();
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Checks local storage for existing connections for the configured URL and returns them if found.
     * @return Connections, or null if none can be loaded (stale connections are cleared)
     * @throws RuntimeException if the connection store cannot be initialized
     */
    public List<Connection<EldeNor>> loadConnections() {
        final EnvironmentModel environmentModel = EldeNorOrm.environmentModelAccess().getByUrl(mBaseUrl);
        // With no configured environment only legacy connections can exist, so those are cleared
        // with status 5.
        if (environmentModel == null || environmentModel.getClientId() == null) {
            clearLegacyConnections(5);
            return null;
        } else if (!mEncryptorLoaded) {
            final int reason = mKeyStoreBecameUnusable ? 8 : 7;
            clearLegacyConnections(reason);
            clearEnvironmentConnections(environmentModel, reason);
            mEncryptorLoaded = true;
            return null;
        }

        // A no-op once the factory exists, so repeated loads reuse one repository.
        initConnectionStore(environmentModel);

        // Rows are decrypted with mEncryptor.
        return mConnectionRepository.findConnections(EldeNor.class);
    }

    public Connection<EldeNor> performLogin(final String username, final String password, final boolean hashedPassword) {
        ArgUtils.notBlank(username, "User name");
        ArgUtils.notBlank(password, "Password");

        // The lowercased name is used both in the hash and in the credential exchange, so logins
        // are case-insensitive on the name.
        final String _username = username.toLowerCase();

        String preprocessedPassword = password;

        if (!hashedPassword) {
            // For example, user "Alice" with password "pw" is sent the hex digest of "alice:pw"; a
            // caller passing hashedPassword=true must supply that same form.
            preprocessedPassword = CryptoSupport.sha256(_username + ":" + password);
            if (preprocessedPassword == null) {
                throw new RuntimeException("Failed to salt password");
            }
        }

        final EnvironmentModel environmentModel = getConfiguredEnvironmentOrThrow();
        initConnectionStore(environmentModel);
        // This is the OAuth2 password-credentials exchange against the configured provider, with
        // no extra parameters.
        final AccessGrant accessGrant = mConnectionFactory.getOAuthOperations().exchangeCredentialsForAccess(_username, preprocessedPassword, null);
        return createConnection(accessGrant);
    }

    /**
     * Requires mConnectionFactory to be built already, by a login or loadConnections. A
     * NotAuthorizedException is retried once; a second one propagates and nothing is stored.
     */
    public Connection<EldeNor> createConnection(final AccessGrant accessGrant) {
        Connection<EldeNor> connection;
        try {
            connection = mConnectionFactory.createConnection(accessGrant);
        } catch (NotAuthorizedException e) {
            // retry connection creation once
            Log.w(TAG, "Encountered NotAuthorizationException creating connection from accessGrant, retrying...");
            connection = mConnectionFactory.createConnection(accessGrant);
        }

        storeConnection(connection);
        return connection;
    }

    /**
     * Uses the MFA token from the exception to request a challenge, passing the challenge types
     * "oob|otp". Returns null when no factory has been built.
     */
    public MfaChallenge performMultiFactorAuthentication(final MultifactorAuthenticationRequiredException mfaException){
        if (mConnectionFactory != null) {
            final String mfaToken = mfaException.getMfaToken();
            return ((EldeNorOAuth2Operations)mConnectionFactory.getOAuthOperations()).mfaChallenge(mfaToken,"oob|otp",null);
        }
        return null;
    }

    /**
     * Exchanges an out-of-band code for a grant, or returns null without a factory; the caller
     * passes the grant to createConnection to finish login.
     */
    public AccessGrant performOOBAuthorization(final String mfaToken,final String oobCode,final String grantType,final MultiValueMap<String,String>data){
        AccessGrant authorizationKeys = null;
        if (mConnectionFactory != null) {
            authorizationKeys = getEldeNorOAuth2Operations().oobMfaAccess(mfaToken,oobCode,grantType,data);
        }
        return authorizationKeys;
    }
    /**
     * Assumes the factory's OAuth operations are EldeNorOAuth2Operations; callers check
     * mConnectionFactory for null first.
     */
    private EldeNorOAuth2Operations getEldeNorOAuth2Operations(){
        return (EldeNorOAuth2Operations)mConnectionFactory.getOAuthOperations();
    }
    /**
     * Same as performOOBAuthorization, but exchanges a one-time password.
     */
    public AccessGrant performOTPAuthorization(final String mfaToken,final String otpCode,final MultiValueMap<String,String>data){
        AccessGrant authorizationKeys = null;
        if (mConnectionFactory != null) {
            authorizationKeys = getEldeNorOAuth2Operations().otpMfaAccess(mfaToken,otpCode, data);
        }
        return authorizationKeys;
    }

    /**
     * Same flow again, but exchanges a recovery code.
     */
    public AccessGrant performRecoveryCodeAuthorization(final String mfaToken,final String recoveryCode,final MultiValueMap<String,String>data){
        AccessGrant authorizationKeys = null;
        if (mConnectionFactory != null) {
            authorizationKeys = getEldeNorOAuth2Operations().recoveryCodeMfaAccess(mfaToken,recoveryCode,data);
        }
        return authorizationKeys;
    }

    public Connection<EldeNor> performLoginSso(final String token, final String state) {

        final EnvironmentModel environmentModel = getConfiguredEnvironmentOrThrow();
        initConnectionStore(environmentModel);
        // The SSO token and state fill the two arguments of the code exchange; the retry and store
        // steps below match createConnection.
        final AccessGrant accessGrant = mConnectionFactory.getOAuthOperations().exchangeForAccess(token, state, null);

        Connection<EldeNor> connection;
        try {
            connection = mConnectionFactory.createConnection(accessGrant);
        } catch (NotAuthorizedException e) {
            // retry connection creation once
            Log.w(TAG, "Encountered NotAuthorizationException creating connection from accessGrant, retrying...");
            connection = mConnectionFactory.createConnection(accessGrant);
        }

        storeConnection(connection);
        return connection;
    }

    public boolean isEncryptorLost() {
        final TextEncryptor encryptor = ConnectionEncryptor.load();
        // Treats the keystore key as lost when no encryptor loads, or when the loaded one encrypts
        // the fixed text differently from mEncryptor.
        return encryptor == null || !mEncryptor.encrypt("test").equals(encryptor.encrypt("test"));
    }

    /**
     * Tries load, then create, then create again after clearing the keystore-usable pref. Only
     * load sets mEncryptorLoaded; after either create, stored connections are treated as
     * unreadable. The third step also sets mKeyStoreBecameUnusable.
     */
    private void initEncryptor() {

        //Try to load an existing encryptor first
        if ((mEncryptor = ConnectionEncryptor.load()) != null) {
            mEncryptorLoaded = true;
            return;
        }

        //Failed to load, so create an encryptor PW(if this returns null the keystore may be unusable)
        if ((mEncryptor = ConnectionEncryptor.create()) != null) {
            return;
        }

        //Clear the usable pref to force a keystore rebuild and try again -- if it returns null again
        //then we have a apparent permanent problem
        CredentialStorePrefs.getInstance().clearKeyStoreUsablePref();
        if ((mEncryptor = ConnectionEncryptor.create()) != null) {
            mKeyStoreBecameUnusable = true;
            return;
        }

        //We're still left with failed keystore -- this should never happen, but crash and burn
        Log.e(TAG, "Failed to set up connection encryptor -- keystore appears to be unusable");
        throw new RuntimeException("Failed to set up connection encryptor");
    }

    /**
     * Synchronized so concurrent callers build a single factory and repository.
     */
    private synchronized void initConnectionStore(final EnvironmentModel environmentModel) {
        if (mConnectionFactory != null) {
            return;
        }

        final ConnectionFactoryRegistry connectionFactoryRegistry = new ConnectionFactoryRegistry();
        try {
            mConnectionFactory = new EldeNorConnectionFactory(environmentModel.getProviderId(), environmentModel.getClientId(),environmentModel.getClientSecret(), mBaseUrl, SdkContext.getInterceptor());
            // The connect timeout is shorter than the read and write timeouts.
            mConnectionFactory.setConnectionTimeout(2000);
            mConnectionFactory.setReadTimeout(5000);
            mConnectionFactory.setWriteTimeout(5000);
            connectionFactoryRegistry.addConnectionFactory(mConnectionFactory);
            mConnectionRepository = new SQLiteConnectionRepository(mRepoHelper, connectionFactoryRegistry, mEncryptor);
        } catch (RuntimeException e) {
            // Resetting both fields lets a later call retry the build. The rethrown exception
            // keeps only the message, not the cause.
            mConnectionFactory = null;
            mConnectionRepository = null;
            Log.e(TAG, "Failed to load connections", e);
            throw new RuntimeException("Failed to load connections: " + e.getLocalizedMessage());
        }
    }

    private EnvironmentModel getConfiguredEnvironmentOrThrow() {
        final EnvironmentModel environmentModel = EldeNorOrm.environmentModelAccess().getByUrl(mBaseUrl);
        if (environmentModel == null || environmentModel.getClientId() == null) {
            throw new IllegalStateException("Environment is not yet configured");
        }

        return environmentModel;
    }

    private void storeConnection(final Connection<EldeNor> connection) {
        // The key's provider user ID identifies the row and becomes the UserLogout subject, so a
        // connection without one is rejected.
        if (connection.getKey() == null || connection.getKey().getProviderUserId() == null) {
            throw new IllegalArgumentException("Invalid connection");
        }

        try {
            mConnectionRepository.addConnection(connection);
        } catch (DuplicateConnectionException e) {
            Log.w(TAG, "Connection already exists in repository", e);
            mConnectionRepository.updateConnection(connection);
        }
    }

    //Legacy connections
    private void clearLegacyConnections(final int status) {
        clearConnections(LEGACY_PROVIDER_ID, LEGACY_CLIENT_ID, status);
    }

    private void clearEnvironmentConnections(final EnvironmentModel environmentModel, final int status) {
        clearConnections(environmentModel.getProviderId(), environmentModel.getClientId(), status);
    }

    /**
     * Builds a throwaway repository for the given provider and client IDs with no secret and a
     * no-op encryptor. It does not depend on mConnectionFactory or mEncryptor, so it works before
     * initConnectionStore has run.
     */
    private void clearConnections(final String providerId, final String clientId, final int status) {
        final ConnectionFactoryRegistry connectionFactoryRegistry = new ConnectionFactoryRegistry();
        final EldeNorConnectionFactory connectionFactory =
                new EldeNorConnectionFactory(providerId, clientId, null, mBaseUrl, SdkContext.getInterceptor());
        connectionFactoryRegistry.addConnectionFactory(connectionFactory);

        final TextEncryptor encryptor = Encryptors.noOpText();   //INSECURE -- used for removal operations only
        final ConnectionRepository repo = new SQLiteConnectionRepository(mRepoHelper, connectionFactoryRegistry, encryptor);

        final List<Connection<EldeNor>> connections = repo.findConnections(EldeNor.class);

        // A null or empty result removes nothing and posts no events.
        if (CollectionUtils.isNotEmpty(connections)) {
            clearConnections(repo, connections, status);
        }
    }

    /**
     * Works on the main repository only; before initConnectionStore succeeds, each call is logged
     * and ignored.
     */
    public void clearConnections(final List<Connection<EldeNor>> connections, final int status) {
        clearConnections(mConnectionRepository, connections, status);
    }

    public void clearConnection(final Connection<EldeNor> connection, final int status){
        clearConnection(mConnectionRepository, connection, status);
    }

    private void clearConnections(final ConnectionRepository connectionRepo, final List<Connection<EldeNor>> connections, final int status) {
        // Null entries are skipped rather than failing the whole batch.
        for (Connection<EldeNor> connection : connections) {
            if (connection != null) {
                clearConnection(connectionRepo, connection, status);
            }
        }
    }

    private void clearConnection(final ConnectionRepository connectionRepo, final Connection<EldeNor> connection, final int status) {
        if (connectionRepo == null) {
            Log.w(TAG, "Ignoring call to clearConnection() with null connectionRepo argument");
            return;
        }

        if (connection == null || connection.getKey() == null) {
            return;
        }

        // The event is posted before removal, so subscribers hear of the logout while the row
        // still exists. The status is 5, 7 or 8 from this class, or whatever the public caller
        // passes.
        String providerUserId = connection.getKey().getProviderUserId();
        final UserLogout event = new UserLogout(providerUserId, status);
        SdkContext.getEventBus().post(event);
        connectionRepo.removeConnection(connection.getKey());
    }
}
