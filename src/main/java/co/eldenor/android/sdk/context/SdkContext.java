/*
 * Keeps signed-in user sessions for a messenger SDK, one SdkContext per user, in a static map
 * keyed by user id. A one-time static init loads the stored server connections and, if asked,
 * rebuilds a context for each user whose prefs, encrypted database and credentials still check
 * out. Password, MFA access grant and SSO logins each get a connection and then share
 * completeLogin. That step sets up the managed credential store, opens or creates the SQLCipher
 * database, makes sure a managed crypto key pair exists and registers the instance. The static
 * state (connection store, prefs, loaded flag) is shared by every instance. init must run after
 * EldeNorOrm.context is set and before any login or logout, while logout and wipeUserData undo a
 * session.
 */
package co.eldenor.android.sdk.context;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Base64;
import android.util.Log;

import co.eldenor.android.sdk.R;
import co.eldenor.android.sdk.connection.ConnectionStore;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.crypto.keystore.CredentialStoreSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.database.EldeNorMessengerDbHelper;
import co.eldenor.android.sdk.database.SqlCipherSupport;
import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.exception.DatabaseMigrationException;
import co.eldenor.android.sdk.exception.LoginException;
import co.eldenor.android.sdk.exception.LostCredentialException;
import co.eldenor.android.sdk.fixes.PRNGFixes;
import co.eldenor.android.sdk.fixes.ReflectionFixes;
import co.eldenor.android.sdk.locks.AccountWipeSemaphore;
import co.eldenor.android.sdk.locks.DeviceSyncedAtMutex;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.operation.AttachmentOperations;
import co.eldenor.android.sdk.operation.ClientOperations;
import co.eldenor.android.sdk.operation.ContactOperations;
import co.eldenor.android.sdk.operation.DeviceOperations;
import co.eldenor.android.sdk.operation.KeyOperations;
import co.eldenor.android.sdk.operation.OrganizationOperations;
import co.eldenor.android.sdk.operation.ProfileOperations;
import co.eldenor.android.sdk.operation.RecoveryCodeOperations;
import co.eldenor.android.sdk.prefs.CredentialStorePrefs;
import co.eldenor.android.sdk.prefs.DeviceDetailPrefs;
import co.eldenor.android.sdk.prefs.EntityCleanupPrefs;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.prefs.SqlCipherPrefs;
import co.eldenor.android.sdk.service.EntityCleanUpLauncher;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.NetworkUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.android.sdk.worker.EntityCleanUpWorker;
import co.eldenor.client.api.ApiUser;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.exception.DeprecatedClientVersionException;
import co.eldenor.client.connect.MfaChallenge;
import co.eldenor.client.connect.MultifactorAuthenticationRequiredException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Bus;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;

import org.springframework.social.connect.Connection;
import org.springframework.social.oauth2.AccessGrant;

/**
 * Holds one user's connection plus the local ids that came from prefs or were created at first
 * login. Apart from the lazily read SSO flag, an instance's fields are only set in the private
 * constructor.
 */
public final class SdkContext
{
    private static final String TAG = "SdkContext";

    /**
     * Key is the connection's provider user id. getInstance, getAllInstances, completeLogin and
     * logout reach the map under its own lock, while loadInstances writes to it inside the
     * synchronized init.
     */
    private static final Map<String, SdkContext> INSTANCES = new HashMap<>();
    /**
     * Any non-null value marks the client as deprecated, since isClientDeprecated only tests for
     * null.
     */
    private static String sClientDeprecatedMessage;

    /**
     * Created lazily by getEventBus, which doInit calls before connections are loaded.
     */
    private static volatile Bus sEventBus;

    /**
     * Replaced by initConnections, by changeBaseUrl and by logout when the old store's encryptor
     * is lost. Login, MFA, URL and logout calls all go through whichever store is current.
     */
    private static ConnectionStore sConnectionStore;
    /**
     * Stored once by doInit and handed out by getInterceptor. Later init calls cannot change it
     * because they return early.
     */
    private static Interceptor sInterceptor;

    private static SdkContextPrefs sSdkContextPrefs;
    private static CredentialStorePrefs sCredentialStorePrefs;

    /**
     * Set only after doInit finishes. It blocks re-initialization and is checked before login and
     * logout.
     */
    private static boolean sLoaded = false;

    private Connection<EldeNor> mConnection;

    private String mUserId;
    private String mDeviceId;
    private String mClientId;

    /**
     * loadUserInstance treats a stored value of -1 as not initialized, so -1 never reaches this
     * field through a cached load.
     */
    private long mSelfUserId;
    private long mSelfContactId;

    /**
     * Boxed so that null means "not read from prefs yet". After the first getSsoLogin call the
     * value stays cached.
     */
    private Boolean mSsoLogin;

    /**
     * Private; instances come only from loadUserInstance (cached or returning user) and
     * initInstance (first login on this device).
     */
    private SdkContext(Connection<EldeNor> connection, String userId, String deviceId, String clientId,
                       long selfUserId, long selfContactId)
    {
        this.mConnection = connection;

        this.mUserId = userId;
        this.mDeviceId = deviceId;
        this.mClientId = clientId;

        this.mSelfUserId = selfUserId;
        this.mSelfContactId = selfContactId;
    }

    /**
     * Initializes static SDK resources in a synchronous blocking manner, caching any valid existing instances if
     * loadCached is set to true. Note that before calling init, the EldeNorOrm.context(Context) method must first
     * be called to establish the android application context for subsequent access.
     *
     * @param baseUrl    hostname + base path for remote connection
     * @param loadCached optionally enable loading of cached client instances
     */
    public static void init(String baseUrl, boolean loadCached)
    {
        // Same as the three-argument form with no interceptor.
        init(baseUrl, loadCached, null);
    }

    /**
     * Initializes static SDK resources in a synchronous blocking manner, caching any valid existing instances if
     * loadCached is set to true. Note that before calling init, the EldeNorOrm.context(Context) method must first
     * be called to establish the android application context for subsequent access.
     *
     * @param baseUrl     hostname + base path for remote connection
     * @param loadCached  optionally enable loading of cached client instances
     * @param interceptor optionally enable API call interception
     */
    public static synchronized void init(String baseUrl, boolean loadCached, Interceptor interceptor)
    {
        // Synchronized so two callers cannot both pass doInit's sLoaded check. A failure is logged
        // and sent to Crashlytics, then rethrown unchanged. Only unchecked exceptions can arrive
        // here because doInit declares none.
        try {
            doInit(baseUrl, loadCached, interceptor);
        } catch (Exception ex) {
            Log.e(TAG, "Exception encountered during SDK initialization", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            throw ex;
        }
    }

    private static void doInit(String baseUrl, boolean loadCached, Interceptor interceptor)
    {
        // Checked before the sLoaded test, so the precondition is enforced on repeated calls as
        // well.
        ArgUtils.check(EldeNorOrm.context() != null, "EldeNorOrm.context() must be set prior to SDK initialization");

        // Every call after the first returns here. A different baseUrl, loadCached or interceptor
        // passed later is ignored; changeBaseUrl is the way to switch servers.
        if (sLoaded) {
            return;
        }

        // The prefs singletons must be captured before initConnections, because loadInstances and
        // its helpers read sSdkContextPrefs and sCredentialStorePrefs.
        sInterceptor = interceptor;
        sSdkContextPrefs = SdkContextPrefs.getInstance();
        sCredentialStorePrefs = CredentialStorePrefs.getInstance();

        //Initialize event bus & apply required crypto/reflection fixes
        getEventBus();
        // Runs before any connection loading or key work in initConnections, so those steps
        // already see the fixes.
        applyFixes();

        initConnections(baseUrl, loadCached);
        // Reached even when the cache load failed, because initConnections swallows its own
        // exceptions. The SDK then counts as loaded with no instances, and logins can proceed.
        sLoaded = true;
    }

    private static void initConnections(String baseUrl, boolean loadCached)
    {
        // Stored before loading so that the catch block and later calls use this same store.
        sConnectionStore = new ConnectionStore(baseUrl);

        List<Connection<EldeNor>> connections = null;
        try {
            connections = sConnectionStore.loadConnections();
            // Connections are always read, but instances are rebuilt only when loadCached is true.
            // With false, or an empty list, stored connections stay as they are.
            if (CollectionUtils.isNotEmpty(connections) && loadCached) {
                loadInstances(connections);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load existing connections or instances", ex);
            // If loadConnections itself threw, connections is still null and nothing is cleared.
            // Otherwise every connection in the list is cleared with reason code 2.
            if (connections != null) {
                sConnectionStore.clearConnections(connections, 2);
            }
        }
    }

    private static void loadInstances(List<Connection<EldeNor>> connections)
    {
        // Becomes true only when both the credential store and the SQLCipher password were
        // initialized for this connection. It then decides whether the crypto key pair step runs.
        boolean skip;
        boolean success;
        SdkContext instance;

        for (Connection<EldeNor> connection : connections) {

            // Null entries are logged and skipped without touching the store.
            if (connection == null) {
                Log.w(TAG, "Null connection record encountered");
                continue;
            }

            // Initialize the managed credential store and SQLCipher Instance for usage in this app session
            success = initManagedCredentialStore(connection);
            // A failed credential store setup does not drop the connection. The instance is still
            // loaded, but the SQLCipher password and crypto key steps are skipped for it.
            if (!success) {
                Log.w(TAG, "Failed to complete managed credential store initialization");
                skip = false;
            } else {
                // A null password is passed because a cached load has no user-entered password.
                success = SqlCipherSupport.initManagedSqlCipherPassword(connection.getKey().getProviderUserId(), null);
                if (!success) {
                    Log.w(TAG, "Failed to initialize managed SQLCipher password");
                    // The connection is cleared with reason code 7 and no instance is built for
                    // it.
                    sConnectionStore.clearConnection(connection, 7);
                    continue;
                }
                skip = true;
            }

            // With a null password and device id, no device migration happens, and a
            // SQLiteException never recreates the database (see initDbHelper).
            instance = loadInstance(connection, null, null);
            if (instance == null) {
                Log.w(TAG, "Failed to initialize cached SdkContext instance");
                // Cleared with reason code 2. This covers a missing device id or client id in
                // prefs, missing self ids, and a database that failed to open or was empty.
                sConnectionStore.clearConnection(connection, 2);
                continue;
            }

            // NOTE: we can only complete the managed crypto key init step if the managed credential store finished
            // initializing first
            if (skip && !initManagedCryptoKeyPair(connection, instance.getUserId(), instance.getDeviceId(), false)) {
                Log.w(TAG, "Failed to initialize crypto key pair in managed store");
            }

            INSTANCES.put(instance.getUserId(), instance);

            //Initiate various background cleanup tasks
            broadcastCleanupIntents(instance.getUserId());
        }
    }

    private static void applyFixes()
    {
        PRNGFixes.apply();
        ReflectionFixes.apply();
    }

    /**
     * Rebuilds an instance from prefs and the local database. It returns null when no device id is
     * cached (no earlier completed login), when the database cannot be opened or is empty, when
     * device migration fails, or when loadUserInstance finds missing prefs. The password is null
     * on cached loads and is the login password otherwise.
     */
    private static SdkContext loadInstance(Connection<EldeNor> connection, String password, String deviceId)
    {
        String daoUserId = connection.getKey().getProviderUserId();
        if (StringUtils.isBlank(daoUserId)) {
            Log.w(TAG, "Failed to load instance: profile initialization failed");
            return null;
        }

        // The cached device id is written only after a new instance is fully set up in
        // completeLogin, so its absence means this user has not finished a login here.
        String cachedDeviceId = sSdkContextPrefs.getDeviceId(daoUserId);
        if (StringUtils.isBlank(cachedDeviceId)) {
            Log.i(TAG, "No cached device id found for sdk user");
            return null;
        }

        if (!initDbHelper(daoUserId, password)) {
            Log.e(TAG, "Failed to initialize db helper instance");
            return null;
        }

        // Only login paths pass a device id. Example: cached id A and login id B. The user device
        // is updated to B, client and key records move from A to B and prefs then hold B. If the
        // login id is also A, only the user device update runs.
        if (deviceId != null) {
            DeviceOperations.updateUserDevice(daoUserId, deviceId);
            if (!deviceId.equals(cachedDeviceId)) {
                Log.i(TAG, "Cached device id does not match login device id, migrating client & key records...");
                boolean success = migrateDevice(connection, daoUserId, cachedDeviceId, deviceId);
                if (!success) {
                    Log.e(TAG, "Failed to migrate to new device id");
                    return null;
                } else {
                    cachedDeviceId = deviceId;
                }
            }
        }

        return loadUserInstance(connection, daoUserId, cachedDeviceId);
    }

    /**
     * Opens and upgrades the user's database. It returns false for lost credentials, a migration
     * failure, a SQLite error or a database with no user rows, and in the last case it deletes the
     * database.
     */
    private static boolean initDbHelper(final String daoUserId, String password)
    {
        EldeNorMessengerDbHelper dbHelper = null;
        try {
            dbHelper = EldeNorMessengerDbHelper.getInstance(daoUserId, password);
            // ensureUpgraded's return value replaces the helper, so the later recreate acts on the
            // upgraded instance.
            dbHelper = dbHelper.ensureUpgraded();
        } catch (LostCredentialException ex) {
            Log.e(TAG, "Lost device store credentials for user " + daoUserId, ex);
            return false;
        } catch (SQLiteException ex) {
            Log.e(TAG, "Failed to initialize SQLite instance for user: " + daoUserId, ex);
            // Only drop the database when a password was supplied for opening it
            if (dbHelper != null && !StringUtils.isBlank(password)) {
                Log.d(TAG, "Deleting corrupt database file...");
                dbHelper.recreate();
                sSdkContextPrefs.clear(daoUserId);
            }
            return false;
        } catch (DatabaseMigrationException ex) {
            Log.e(TAG, "Database migration failed", ex);
            return false;
        }

        // A count of zero means the database has no user rows. It is recreated and the prefs are
        // cleared, so a login falls through to initInstance and rebuilds everything.
        long count = EldeNorOrm.userModelAccess().getCount(daoUserId, null, null);
        if (count == 0) {
            Log.e(TAG, "Initialized sdkContext instance's db has no content, need to re-initialize the instance");
            dbHelper.recreate();
            sSdkContextPrefs.clear(daoUserId);
            return false;
        }

        return true;
    }

    /**
     * Moves the client record, then the key records, then the prefs. The device id in prefs
     * changes only when both moves succeed, so after a partial failure the old id stays cached and
     * the next login tries again.
     */
    private static boolean migrateDevice(Connection<EldeNor> connection, String daoUserId, String cachedDeviceId, String deviceId)
    {
        // The client id read from prefs identifies which client record to re-point to the new
        // device.
        boolean success = ClientOperations.updateClientDevice(connection, daoUserId,
                sSdkContextPrefs.getClientId(daoUserId), deviceId);
        if (!success) {
            Log.w(TAG, "Failed to migrate client record to new base device");
            return false;
        }
        Log.i(TAG, "Migrated client record to new base device");

        success = KeyOperations.migrateAll(connection, daoUserId, cachedDeviceId, deviceId);
        if (!success) {
            Log.w(TAG, "Failed to migrate key records to new base device");
            return false;
        }
        Log.i(TAG, "Migrated key records to new base device");

        sSdkContextPrefs.setDeviceId(daoUserId, deviceId);
        return true;
    }

    /**
     * Needs a client id, a self-user id and a self-contact id from prefs. A blank client id or a
     * -1 self id makes the load return null.
     */
    private static SdkContext loadUserInstance(Connection<EldeNor> connection, String daoUserId, String cachedDeviceId)
    {
        String clientId = sSdkContextPrefs.getClientId(daoUserId);
        if (StringUtils.isBlank(clientId)) {
            Log.w(TAG, "Failed to load instance: client initialization failed");
            return null;
        }

        long selfUserId = sSdkContextPrefs.getSelfUserId(daoUserId);
        if (selfUserId == -1) {
            Log.w(TAG, "Failed to load instance: self-user initialization failed");
            return null;
        }

        long selfContactId = sSdkContextPrefs.getSelfContactId(daoUserId);
        if (selfContactId == -1) {
            Log.w(TAG, "Failed to load instance: self-contact initialization failed");
            return null;
        }

        return new SdkContext(connection, daoUserId, cachedDeviceId, clientId, selfUserId, selfContactId);
    }

    /**
     * Retrieves a particular cached SdkContext instance by id
     *
     * @param userId
     * @return user-specific instance of SdkContext if loaded, null otherwise
     */
    public static SdkContext getInstance(String userId)
    {
        // Blank ids are rejected by ArgUtils before the map is consulted.
        ArgUtils.notBlank(userId, "userId");
        SdkContext context;
        synchronized (INSTANCES) {
            // Lookup happens under the map's lock; an unknown id yields null.
            context = INSTANCES.containsKey(userId) ? INSTANCES.get(userId) : null;
        }
        return context;
    }

    /**
     * Retrieves a List of all loaded SdkContext instances
     *
     * @return all currently loaded instances, or null if none are loaded
     */
    public static List<SdkContext> getAllInstances()
    {
        List<SdkContext> instances;
        synchronized (INSTANCES) {
            // Returns a copy of the values so callers such as logoutAll can iterate while logout
            // removes entries. An empty map gives null, not an empty list.
            instances = !INSTANCES.isEmpty() ? new ArrayList<>(INSTANCES.values()) : null;
        }
        return instances;
    }

    public Connection<EldeNor> getConnection()
    {
        return mConnection;
    }

    public boolean getSsoLogin()
    {
        // Read from prefs once. A later prefs change is not seen by this instance.
        if (mSsoLogin == null) {
            mSsoLogin = sSdkContextPrefs.getSsoLogin(mUserId);
        }
        return mSsoLogin;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public String getDeviceId()
    {
        return mDeviceId;
    }

    public String getClientId()
    {
        return mClientId;
    }

    public long getSelfUserId()
    {
        return mSelfUserId;
    }

    public long getSelfContactId()
    {
        return mSelfContactId;
    }

    public String getConnectionUrl()
    {
        // Comes from the shared static store, so every instance reports the same current URL.
        return sConnectionStore.getBaseUrl();
    }

    /**
     * Login precondition: init has finished and the device is online. Both failures are unchecked
     * exceptions, not LoginException.
     */
    private static void ensureReadyForLogin()
    {
        if (!sLoaded) {
            throw new IllegalStateException("Cannot perform login until instances have been loaded");
        }

        if (!NetworkUtils.isOnline(EldeNorOrm.context())) {
            throw new RuntimeException("Network is unavailable");
        }
    }

    /**
     * Standard authentication for a user against a remote EldeNor server instance.
     *
     * @param deviceId
     * @param username
     * @param password
     * @param passwordChange
     * @return fully populated SdkContext instance
     * @throws LoginException authentication-related exception encountered
     */
    public static SdkContext login(String deviceId, String username, final String password, boolean passwordChange)
            throws LoginException
    {
        ensureReadyForLogin();
        // The password is also passed on: completeLogin may open the database with it and stores
        // its length.
        Connection<EldeNor> connection = sConnectionStore.performLogin(username, password, passwordChange);
        return completeLogin(connection, password, deviceId, username);
    }

    /**
     * Requests a multi-factor authentication challenge for the given exception
     *
     * @param e
     * @return the challenge
     */
    public static MfaChallenge getMFAChallenge(MultifactorAuthenticationRequiredException e)
    {
        // Delegates to the current connection store, with no SDK state changed.
        return sConnectionStore.performMultiFactorAuthentication(e);
    }

    /**
     * Requests an AccessGrant token from the EldeNor server using an Out Of Band method
     *
     * @return the access grant
     */
    public static AccessGrant getOOBAccessGrant(String mfaToken, String challengeType, String oobChannel)
    {
        // Only fetches the grant. loginMFA turns it into a session.
        return sConnectionStore.performOOBAuthorization(mfaToken, challengeType, oobChannel, null);
    }

    /**
     * Requests an AccessGrant token from the EldeNor server using a One Time Password (OTP) token
     *
     * @return the access grant
     */
    public static AccessGrant getOTPAccessGrant(String mfaToken, String bindingCode)
    {
        // Like the OOB variant, the result goes to loginMFA.
        return sConnectionStore.performOTPAuthorization(mfaToken, bindingCode, null);
    }

    /**
     * Requests an AccessGrant token from the EldeNor server using a Recovery Code
     *
     * @return the access grant
     */
    public static AccessGrant getRecoveryCodeAccessGrant(String email, String recoveryCode)
    {
        // Recovery codes use the same grant-then-loginMFA flow.
        return sConnectionStore.performRecoveryCodeAuthorization(email, recoveryCode, null);
    }

    /**
     * Authenticate a user identified by the provided AccessGrant token.
     *
     * @param deviceId
     * @param username
     * @param password
     * @param accessGrant
     * @return SdkContext for this user, or null if no connection could be created
     * @throws LoginException authentication-related exception encountered
     */
    public static SdkContext loginMFA(String deviceId, String username, final String password, AccessGrant
            accessGrant) throws LoginException
    {
        ensureReadyForLogin();
        // A null connection returns null rather than throwing, unlike the other login methods.
        Connection<EldeNor> connection = sConnectionStore.createConnection(accessGrant);
        if (connection == null) {
            return null;
        }
        return completeLogin(connection, password, deviceId, username);
    }

    /**
     * Remote authentication & initialization for a user against a remote EldeNor server instance.
     *
     * @param environment
     * @param providerUserId
     * @param accessToken
     * @return fully populated SdkContext instance
     * @throws LoginException authentication-related exception encountered
     */
    public static SdkContext loginSso(EnvironmentModel environment, String providerUserId, String accessToken)
            throws LoginException
    {
        ensureReadyForLogin();
        Connection<EldeNor> connection = sConnectionStore.performLoginSso(providerUserId, accessToken);
        // The SSO flag is written to prefs before completeLogin runs.
        String userId = connection.getKey().getProviderUserId();
        sSdkContextPrefs.setSsoLogin(userId, true);
        // No password and no username are given, so the password length is not stored and no
        // registration hash is cleared. The environment's client id takes the device id parameter.
        return completeLogin(connection, null, environment.getClientId(), null);
    }

    /**
     * Common tail of every login. It reuses or creates the local instance, ensures the managed key
     * pair, syncs enrollments, marks the client signed in, persists new ids and registers the
     * instance. Any failure after the credential store step clears the connection and wipes local
     * data.
     */
    private static SdkContext completeLogin(Connection<EldeNor> connection, String password, String deviceId,
                                            String username) throws LoginException
    {
        SdkContext instance = null;
        boolean newInstance = false;

        // Initialize the managed credential store for usage in this app session
        boolean success = initManagedCredentialStore(connection);
        // This fails before anything else is touched, so the connection is not cleared on this
        // path.
        if (!success) {
            Log.w(TAG, "Failed to initialize managed credential store");
            throw new LoginException("Failed to set up credential store");
        }

        try {
            // loadInstance returning null also covers a database it just deleted as empty or
            // corrupt. That user is then set up from scratch.
            instance = loadInstance(connection, password, deviceId);
            if (instance == null) {
                String daoUserId = connection.getKey().getProviderUserId();
                // The database password is set up before initInstance writes profile, contact and
                // client records locally.
                initSqlCipher(daoUserId, password);
                instance = initInstance(connection, daoUserId, deviceId);
                newInstance = true;
            }

            //We can't create or migrate a key in the managed store until we have a set up credential store
            success = initManagedCryptoKeyPair(connection, instance.getUserId(), instance.getDeviceId(), true);
            if (!success) {
                throw new LoginException("Failed to set up managed key pair");
            }

            // Store user's password length for local password change validation purposes
            if (password != null) {
                ProfileOperations.storePasswordLength(connection.getKey().getProviderUserId(), password.length());
            }

            OrganizationOperations.syncEnrollments(instance);
            ClientOperations.setSignedInFlag(instance, true);

        } catch (Exception ex) {
            sConnectionStore.clearConnection(connection, 12);
            wipeUserData(null, connection.getKey().getProviderUserId(), false);
            handlePostLoginInitializationException(ex);
        }

        // Ids are persisted only after all setup succeeded; loadInstance later relies on exactly
        // these prefs. Post-upgrade cleanups are marked done because a fresh database needs none.
        if (newInstance) {
            //Initialize user's SdkContextPrefs instance
            sSdkContextPrefs.setDeviceId(instance.getUserId(), instance.getDeviceId());
            sSdkContextPrefs.setClientId(instance.getUserId(), instance.getClientId());
            sSdkContextPrefs.setSelfUserId(instance.getUserId(), instance.getSelfUserId());
            sSdkContextPrefs.setSelfContactId(instance.getUserId(), instance.getSelfContactId());
            EntityCleanUpWorker.flagPostUpgradeCleanupsAsDone(instance.getUserId());
        }

        synchronized (INSTANCES) {
            INSTANCES.put(instance.getUserId(), instance);
        }

        // Trigger background cleanup tasks for existing instances
        if (!newInstance) {
            broadcastCleanupIntents(instance.getUserId());
        } else {
            if (username != null) {
                //Clear any stored password hash from the registration record
                clearRegistrationPasswordHash(username);
            }
        }

        return instance;
    }

    /**
     * Always throws. A deprecated client exception is rebuilt with the same message, a
     * LoginException is rethrown as is, and anything else becomes a generic RuntimeException
     * without the cause.
     */
    private static void handlePostLoginInitializationException(Exception ex) throws LoginException
    {
        Log.e(TAG, "Failed to initialize new sdkContext instance", ex);
        if (ex instanceof DeprecatedClientVersionException) {
            throw new DeprecatedClientVersionException(ex.getMessage());
        } else if (ex instanceof LoginException) {
            throw (LoginException) ex;
        } else {
            throw new RuntimeException("Failed to initialize new instance, try again shortly");
        }
    }

    /**
     * A failure here is only logged and never fails the login.
     */
    private static void clearRegistrationPasswordHash(String username)
    {
        try {
            EldeNorOrm.registrationModelAccess().clearPasswordHash(username);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to clear registration password", ex);
        }
    }

    /**
     * Reuses the existing credential if prefs mark it ready and the database opens. Otherwise it
     * creates a new password, opens the database with it and only then sets the ready flag, so the
     * flag never marks a credential that failed to open.
     */
    private static boolean initSqlCipher(String userId, String password)
    {
        // Reuse an already initialized db credential if the database can be opened with it
        boolean alreadyInitialized = false;
        final SqlCipherPrefs sqlCipherPrefs = SqlCipherPrefs.getInstance();
        if (sqlCipherPrefs.getCredentialReady(userId)) {
            try {
                EldeNorMessengerDbHelper helper = EldeNorMessengerDbHelper.getInstance(userId, password);
                // A LostCredentialException in this block is ignored, so the code falls through to
                // create a new credential.
                if (helper != null) {
                    alreadyInitialized = true;
                }
            } catch (LostCredentialException ex) {
                //NOOP
            }
        }

        if (!alreadyInitialized) {
            boolean success = SqlCipherSupport.initDbPassword(userId);
            if (!success) {
                Log.w(TAG, "Failed to initialize db password");
                return false;
            }

            try {
                EldeNorMessengerDbHelper.getInstance(userId, password);
            } catch (LostCredentialException ex) {
                Log.e(TAG, "Lost credential exception encountered immediately after db password initialization", ex);
                return false;
            }

            if (!sqlCipherPrefs.setCredentialReady(userId, true)) {
                Log.w(TAG, "Failed to flag db credential as ready for user " + userId);
                return false;
            }
        }

        return true;
    }

    /**
     * Creates local records for a first login on this device: profile, local user id, self
     * contact, device and client. A missing profile or user id throws a RuntimeException, which
     * completeLogin catches.
     */
    private static SdkContext initInstance(Connection<EldeNor> connection, String daoUserId, String deviceId)
    {
        ApiUser profile = ProfileOperations.init(connection);
        if (profile == null) {
            throw new RuntimeException("Failed to initialize user profile");
        }

        Long selfUserId = EldeNorOrm.userModelAccess().localId(daoUserId, profile);
        if (selfUserId == null) {
            throw new RuntimeException("Failed to capture local user id");
        }

        Long selfContactId = ContactOperations.init(connection, profile);
        // The instance stores the device id returned here rather than the parameter, and the
        // client is initialized against that returned id.
        String currentDeviceId = DeviceOperations.updateUserDevice(daoUserId, deviceId);
        String clientId = ClientOperations.init(connection, daoUserId, currentDeviceId);

        // If there is an existing key id in this managed credential store, link that key to the device record
        String keyId = sCredentialStorePrefs.getManagedStoreCryptoKeyId(daoUserId);
        if (keyId != null) {
            boolean success = DeviceOperations.migrateKey(connection, daoUserId, deviceId, keyId);
            if (success) {
                Log.i(TAG, "Migrated existing crypto key to initialized device record");
            } else {
                Log.w(TAG, "Unable to migrate existing crypto key for initialized device record");
                // If this operation failed, we don't want to leave the key id in place
                sCredentialStorePrefs.setManagedStoreCryptoKeyId(daoUserId, null);
            }
        }

        return new SdkContext(connection, daoUserId, currentDeviceId, clientId, selfUserId, selfContactId);
    }

    /**
     * Dynamically change the base url for subsequent logins.
     *
     * @param baseUrl
     */
    public static void changeBaseUrl(String baseUrl)
    {
        // Null is rejected, but blank or whitespace maps to the default URL resource; other values
        // are trimmed.
        ArgUtils.notNull(baseUrl, "baseUrl");
        baseUrl = StringUtils.isBlank(baseUrl) ? getDefaultBaseUrl(EldeNorOrm.context()) : baseUrl.trim();
        // Before init the computed URL is discarded. After init: log out everyone with reason code
        // 9, wipe ORM caches and device details, then swap in a store for the new URL.
        if (sLoaded) {
            logoutAll(9);
            EldeNorOrm.getInstance().wipeCaches();
            DeviceDetailPrefs.getInstance().clear();
            sConnectionStore = new ConnectionStore(baseUrl);
            List<Connection<EldeNor>> connections = sConnectionStore.loadConnections();
            if (CollectionUtils.isEmpty(connections)) {
                return;
            }
            // Any connections already stored for the new URL are cleared with reason code 9, so no
            // cached session survives a switch.
            sConnectionStore.clearConnections(connections, 9);
        }
    }

    /**
     * Logout all loaded SdkContext instances and remove their connections from the datastore
     *
     * @param reason  cause
     */
    public static void logoutAll(int reason)
    {
        // Iterates a snapshot, because each logout removes its own entry from the map.
        List<SdkContext> instances = getAllInstances();
        if (CollectionUtils.isNotEmpty(instances)) {
            for (SdkContext instance : instances) {
                instance.logout(reason);
            }
        }
    }

    /**
     * Logout the current SdkContext instance and remove its connection from the datastore
     *
     * @param reason  cause
     */
    public void logout(int reason)
    {
        // The unchecked failure means logoutAll and wipeUserData also throw if called before init.
        if (!sLoaded) {
            throw new IllegalStateException("Cannot perform logout until instances have been loaded");
        }

        // Reason code 4 skips the signed-in flag update. Other reasons try it, and a failure is
        // only logged so logout still goes ahead.
        if (reason != 4) {
            try {
                ClientOperations.setSignedInFlag(this, false);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to set client signed_in flag to false", ex);
            }
        }

        // Removed before the connection is cleared, so getInstance returns null for this user from
        // this point on.
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(mUserId)) {
                INSTANCES.remove(mUserId);
            }
        }

        Log.d(TAG, "Clearing user connection after logout");
        sConnectionStore.clearConnection(mConnection, reason);

        // Checked after clearing, so the replacement store starts with the same base URL.
        if (sConnectionStore.isEncryptorLost()) {
            //Recycle the store's instance if its encryptor was lost
            Log.w(TAG, "Connection store encryptor was lost prior to logout, replacing connection store...");
            String connectionUrl = sConnectionStore.getBaseUrl();
            sConnectionStore = new ConnectionStore(connectionUrl);
        }
    }

    /**
     * Under DeviceSyncedAtMutex, resets the device record's syncedAt to its createdAt, looked up
     * under the literal key "base". It returns true when they are already equal. It returns false
     * when the record or createdAt is missing, the update changes no rows, or anything throws.
     */
    private static boolean resetGlobalDeviceSyncStartDate(String deviceId)
    {
        try {
            synchronized (DeviceSyncedAtMutex.INSTANCE) {
                DeviceModel devicRecord = EldeNorOrm.deviceModelAccess().get("base", deviceId);
                if (devicRecord == null || devicRecord.getCreatedAt() == null) {
                    Log.w(TAG, "Failed to reset syncedAt time for global device record: device not found");
                    return false;
                }
                if (devicRecord.getSyncedAt() != null && devicRecord.getCreatedAt().equals(devicRecord.getSyncedAt())) {
                    return true;
                }
                devicRecord.setSyncedAt(devicRecord.getCreatedAt());
                return EldeNorOrm.deviceModelAccess().update("base", devicRecord, false) > 0;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to reset global device sync start date", ex);
            return false;
        }
    }

    /**
     * WARNING!!!: This method deletes sensitive stored message data for a user. Use it only if you are absolutely
     *             certain it should not be kept. In general, you should almost always use logoutAll for most
     *             user-specific clean up situations instead of calling this method directly.
     *
     * @param instance
     * @param daoUserId
     * @param andKeys
     */
    public static void wipeUserData(final SdkContext instance, String daoUserId, boolean andKeys)
    {
        // NOTE! All permits of AccountWipeSemaphore are held while the wipe runs, so that workers holding
        // it are paused until the cleanup has finished
        Log.i(TAG, "Wiping all data for user " + daoUserId + "...");
        // Blocks until every permit is held. The finally block always releases them, even if a
        // step throws.
        AccountWipeSemaphore.getInstance().acquireAll();
        try {
            SdkContext context = SdkContext.getInstance(daoUserId);
            // Logs out only when the passed instance belongs to the same user. completeLogin
            // passes null, so its wipe never logs out through here.
            if (context != null && isSdkUserIdMatch(instance, daoUserId)) {
                context.logout(10);
            }
            // NOTE: we let workers finish and sleep here before continuing with the cleanup process
            try {
                // An interrupted sleep is logged and the wipe goes on.
                Thread.sleep(100);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to sleep", ex);
            }
            // Read before prefs are cleared below. The live context's id is used first and the
            // cached prefs id otherwise.
            String deviceId = context != null ? context.getDeviceId() : sSdkContextPrefs.getDeviceId(daoUserId);
            if (deviceId != null) {
                resetGlobalDeviceSyncStartDate(deviceId);
            }
            EldeNorOrm.getInstance().wipeCaches(daoUserId);
            AttachmentOperations.clearUserAttachmentContent(daoUserId);
            // Runs after caches and attachments are cleared. The prefs are cleared after it, so a
            // later cached load finds no device id.
            wipeUserDatabase(daoUserId);
            sSdkContextPrefs.clear(daoUserId);
            // Only callers passing true delete the managed key store and credential prefs. The
            // failed-login path in completeLogin passes false.
            if (andKeys) {
                wipeUserKeys(daoUserId);
            }
            Log.i(TAG, "Data wipe finished");
        } finally {
            AccountWipeSemaphore.getInstance().releaseAll();
        }
    }

    public static boolean isSdkUserIdMatch(SdkContext context, String daoUserId)
    {
        // A null context never matches.
        return context != null && isSdkUserIdMatch(context.getUserId(), daoUserId);
    }

    public static boolean isSdkUserIdMatch(String userId1, String userId2)
    {
        // Both ids must be non-null and equal; two nulls do not match.
        return userId1 != null && userId2 != null && userId1.equals(userId2);
    }

    private static void wipeUserDatabase(String daoUserId)
    {
        try {
            // If getInstance throws IllegalArgumentException, deleteInstance is used instead of
            // recreate and remove.
            EldeNorMessengerDbHelper dbHelper = EldeNorMessengerDbHelper.getInstance(daoUserId);
            dbHelper.recreate();
            EldeNorMessengerDbHelper.removeInstance(daoUserId);
        } catch (IllegalArgumentException ex) {
            EldeNorMessengerDbHelper.deleteInstance(daoUserId);
        }
    }

    private static void wipeUserKeys(String daoUserId)
    {
        // The result is only logged; the credential prefs are cleared either way.
        boolean result = CredentialStoreSupport.getInstance().deleteManagedKeyStore(daoUserId);
        Log.d(TAG, "wipeUserKeys operation result: " + result);
        sCredentialStorePrefs.clear(daoUserId);
    }

    public static String getDefaultBaseUrl(Context context)
    {
        // Used by changeBaseUrl when a blank URL is given.
        return context.getString(R.string.eldenor_base_url);
    }

    public static Interceptor getInterceptor()
    {
        return sInterceptor;
    }

    public static Bus getEventBus()
    {
        // Lazily caches the SDK's event bus singleton.
        if (sEventBus == null) {
            sEventBus = SdkEventBus.getInstance();
        }

        return sEventBus;
    }

    public static boolean isClientDeprecated()
    {
        // True when any message has been set, including an empty one.
        return sClientDeprecatedMessage != null;
    }

    public static String getClientDeprecatedMessage()
    {
        return sClientDeprecatedMessage;
    }

    public static void setClientDeprecatedMessage(String message)
    {
        sClientDeprecatedMessage = message;
    }

    /**
     * Two paths. If the store is flagged ready and its password decrypts, that password is
     * installed. Otherwise a password from RecoveryCodeOperations is encrypted, saved and flagged
     * ready. Returns false on any failed step.
     */
    private static boolean initManagedCredentialStore(Connection<EldeNor> connection)
    {
        String daoUserId = connection.getKey().getProviderUserId();

        // If the store is flagged ready and we can recover the keystore password from its RSA credential, we're done here
        boolean storeReady = sCredentialStorePrefs.getManagedStoreReady(daoUserId);
        if (storeReady) {
            // This needs both the RSA credential and the password hash, and a successful
            // decryption with the device keystore key.
            String password = getManagedCredentialStorePassword(daoUserId);
            if (password != null) {
                CredentialStoreSupport.getInstance().setManagedKeyStorePassword(password);
                return true;
            }
            Log.w(TAG, "Failed to get managed store password from device store");
            // Clearing the RSA credential forces initManagedCredentialStorePassword to re-encrypt
            // instead of returning early.
            boolean success = sCredentialStorePrefs.setManagedStoreRsaCredential(daoUserId, null);
            if (!success) {
                Log.w(TAG, "Failed to clear the managed store's RSA credential from shared prefs");
                return false;
            }
        }

        // Otherwise, obtain a password through the recovery code and set up the managed store's access credentials
        String password = RecoveryCodeOperations.init(connection, daoUserId);
        // Without a recovery-code password the store cannot be set up, and completeLogin fails its
        // login.
        if (password == null) {
            Log.w(TAG, "Failed to initialize recovery code");
            return false;
        }

        boolean success = initManagedCredentialStorePassword(daoUserId, password);
        if (!success) {
            Log.w(TAG, "Failed to initialize credential store password");
            return false;
        }

        // The ready flag is set only after the encrypted credential is saved, so a ready store
        // always has one stored.
        success = sCredentialStorePrefs.setManagedStoreReady(daoUserId, true);
        if (!success) {
            Log.w(TAG, "Failed to flag the managed credential store as ready in shared prefs");
            return false;
        }

        // Installed only after every prefs write succeeded.
        CredentialStoreSupport.getInstance().setManagedKeyStorePassword(password);

        Log.i(TAG, "Managed credential store fully configured for user " + daoUserId);
        return true;
    }

    /**
     * Saves the store password encrypted with an RSA key from the device keystore, stored as
     * Base64. A SHA-256 hash of the password is saved first if none exists, and
     * getManagedCredentialStorePassword later passes that hash to decryption.
     */
    private static boolean initManagedCredentialStorePassword(String daoUserId, String password)
    {
        // If an RSA credential is already set up for the managed store, we're done here.
        String encryptedKeyStorePassword = sCredentialStorePrefs.getManagedStoreRsaCredential(daoUserId);
        // An existing credential is kept as is, even if this password differs from the one it
        // encrypts.
        if (encryptedKeyStorePassword != null) {
            return true;
        }
        String keyStorePasswordHash = sCredentialStorePrefs.getManagedStoreCredentialHash(daoUserId);
        if (keyStorePasswordHash == null) {
            keyStorePasswordHash = CryptoSupport.sha256(password);
            if (keyStorePasswordHash == null
                    || !sCredentialStorePrefs.setManagedStoreCredentialHash(daoUserId, keyStorePasswordHash)) {
                Log.w(TAG, "Failed to save managed store credential hash in prefs for user " + daoUserId);
                return false;
            }
        }

        PublicKey publicKey = null;

        // If there is an existing RSA keypair set up in the keystore, pull it out or set up a new one as needed
        CredentialStoreSupport.Target target = CredentialStoreSupport.Target.DEVICE;
        // Both alias arguments are the user id.
        if (CredentialStoreSupport.getInstance().keyPairExists(daoUserId, daoUserId, target)) {
            Log.d(TAG, "Loading existing RSA keypair from device keystore for managed credential store access");
            publicKey = CredentialStoreSupport.getInstance().loadPublicKey(daoUserId, daoUserId, target);
        } else {
            Log.d(TAG, "Generating new RSA keypair in device keystore for managed credential store access");
            KeyPair keyPair = CryptoSupport.generateAndStoreRsaCredentialKeyPair(daoUserId, daoUserId, target);
            if (keyPair != null) {
                publicKey = keyPair.getPublic();
            }
        }

        // A null key from loading or generating leads to one more generation attempt before
        // failing.
        if (publicKey == null) {
            // If we can't capture the public key from the keystore, try once more
            KeyPair keyPair = CryptoSupport.generateAndStoreRsaCredentialKeyPair(daoUserId, daoUserId, target);
            if (keyPair != null) {
                publicKey = keyPair.getPublic();
            }
            if (publicKey == null) {
                Log.w(TAG, "Public key entry not found in keystore for user " + daoUserId);
                return false;
            }
        }

        // Now that we have our public key, encrypt the managed credential store's password with it
        byte[] encryptedPassword = CryptoSupport.encryptRsaOaep(password.getBytes(Charset.forName("UTF-8")), publicKey);
        // NO_WRAP keeps the Base64 text on one line with no newline characters.
        encryptedKeyStorePassword = Base64.encodeToString(encryptedPassword, Base64.NO_WRAP);

        boolean success = sCredentialStorePrefs.setManagedStoreRsaCredential(daoUserId, encryptedKeyStorePassword);
        if (!success) {
            Log.w(TAG, "Failed to save managed store RSA credential in prefs for user " + daoUserId);
            return false;
        }

        Log.i(TAG, "Managed store access credentials set up for user " + daoUserId);
        return true;
    }

    /**
     * Returns null if either the RSA credential or the hash is missing. Otherwise it decrypts with
     * the device keystore key under the user-id alias.
     */
    private static String getManagedCredentialStorePassword(String daoUserId)
    {
        String encryptedPassword = sCredentialStorePrefs.getManagedStoreRsaCredential(daoUserId);
        if (encryptedPassword == null) {
            return null;
        }
        String passwordHash = sCredentialStorePrefs.getManagedStoreCredentialHash(daoUserId);
        if (passwordHash == null) {
            return null;
        }
        return CryptoSupport.decryptRsaBackedCredential(daoUserId, daoUserId, encryptedPassword, passwordHash, CredentialStoreSupport.Target.DEVICE);
    }

    /**
     * Makes sure a crypto key id is stored for the user. A stored id is kept unless checkValidity
     * is true and the server reports it invalid; in that case it is cleared and a new key is
     * created.
     */
    private static boolean initManagedCryptoKeyPair(Connection<EldeNor> connection, String daoUserId, String deviceId,
                                                    boolean checkValidity)
    {
        String keyId = sCredentialStorePrefs.getManagedStoreCryptoKeyId(daoUserId);
        if (keyId != null) {
            if (!checkValidity || KeyOperations.isUserKeyValid(connection, daoUserId, keyId)) {
                return true;
            }
            sCredentialStorePrefs.setManagedStoreCryptoKeyId(daoUserId, null);
            Log.d(TAG, "User key is no longer valid, forcing new key to be generated");
        }

        // The result stays true only if a key was created and its id was saved.
        boolean success = true;

        Log.d(TAG, "Setting up new crypto keypair in managed store for user " + daoUserId);
        keyId = KeyOperations.init(connection, daoUserId, deviceId, true);
        if (keyId == null) {
            Log.w(TAG, "Failed to create new crypto keypair in managed store for user " + daoUserId);
            success = false;
        } else {
            // A key created whose id fails to save still returns false, and the next call will
            // create another.
            if (!sCredentialStorePrefs.setManagedStoreCryptoKeyId(daoUserId, keyId)) {
                Log.w(TAG, "Failed to store crypto keypair id in managed store for user " + daoUserId);
                success = false;
            }
        }
        return success;
    }

    /**
     * Three cleanups always start. Each of the others starts only while its flag in
     * EntityCleanupPrefs is still false.
     */
    private static void broadcastCleanupIntents(String daoUserId)
    {
        EntityCleanUpLauncher.startCleanupFailedWork(EldeNorOrm.context(), daoUserId);
        EntityCleanUpLauncher.startCleanUpMessageExpirationWork(EldeNorOrm.context(), daoUserId);
        EntityCleanUpLauncher.startCleanupTempFilesWork(EldeNorOrm.context(), daoUserId);

        // Start each remaining cleanup only if it has not been flagged as done yet
        EntityCleanupPrefs entityCleanupPrefs = EntityCleanupPrefs.getInstance();

        if (!entityCleanupPrefs.getMissingUserFieldsUpdated(daoUserId)) {
            EntityCleanUpLauncher.startCleanupUserFieldsWork(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getMissingClientNamesUpdated(daoUserId)) {
            EntityCleanUpLauncher.startCleanupClientNamesWork(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getMissingModeratorFlagsUpdated(daoUserId)) {
            EntityCleanUpLauncher.startCleanupModeratorsWork(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getMissingGroupsUpdated(daoUserId)) {
            EntityCleanUpLauncher.startCleanupGroupsWork(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getMissingConversationOwnersUpdated(daoUserId)) {
            EntityCleanUpLauncher.startCleanupConversationOwnersWork(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getMissingAvatarsUpdated(daoUserId)) {
            EntityCleanUpLauncher.startCleanupAvatarsWork(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getMissingTagsUpdated(daoUserId)) {
            EntityCleanUpLauncher.startCleanupTagsWork(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getMissingMessageMentionsUpdated(daoUserId)) {
            EntityCleanUpLauncher.startCleanupMessageMentionsWork(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getDatesUpdated(daoUserId)) {
            EntityCleanUpLauncher.startUpdateDatesWork(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getMissingCallRecordUpdated(daoUserId)) {
            EntityCleanUpLauncher.startCleanupCallRecordsIntent(EldeNorOrm.context(), daoUserId);
        }

        if (!entityCleanupPrefs.getNoContentMessagesDeleted(daoUserId)) {
            EntityCleanUpLauncher.startCleanupNoContentMessages(EldeNorOrm.context(), daoUserId);
        }

        // Last of the flag-gated jobs; it starts only while the duplicate conversation member
        // check is unrecorded.
        if (!entityCleanupPrefs.getCheckedHasDuplicateConversationMembers(daoUserId)) {
            EntityCleanUpLauncher.startCheckHasDuplicateConversationMembersWork(EldeNorOrm.context(), daoUserId);
        }
    }

}
