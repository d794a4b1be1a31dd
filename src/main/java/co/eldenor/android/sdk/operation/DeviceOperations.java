/*
 * Registers and maintains the "base" device record that represents this app install on the server,
 * and copies that record into each user's local database. createBaseDevice builds a device
 * description from the build model, platform, app version and any cached FCM push token. It saves
 * that description locally, posts it to the server without credentials, and then saves the
 * server's reply. updateBaseDevice rebuilds the description and compares it with the stored
 * record, and only when they differ does it push the change over an OAuth2 client connection,
 * re-save it under "base" and copy it to every SdkContext user. Connection factories are cached
 * per device id in a static map that is guarded by locking on the map.
 */
package co.eldenor.android.sdk.operation;

import android.os.Build;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.DeviceModel;
import co.eldenor.android.sdk.model.api.KeyModel;
import co.eldenor.android.sdk.prefs.DeviceDetailPrefs;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.android.sdk.util.PackageUtils;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.client.api.ApiDevice;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.impl.EldeNorTemplate;
import co.eldenor.client.connect.EldeNorConnectionFactory;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.social.NotAuthorizedException;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.support.OAuth2ConnectionFactory;
import org.springframework.social.oauth2.AccessGrant;

public class DeviceOperations extends BaseOperations {
    private static final String TAG = DeviceOperations.class.getCanonicalName();

    /**
     * Set on a device only together with a non-blank push token, so a device without a token has
     * neither push field.
     */
    private static final String DEFAULT_PUSH_PROVIDER = "GCM/eldenor_messenger";

    /**
     * Keyed by device id and only read or written inside synchronized (CONNECTION_FACTORIES). The
     * first call for an id fixes the secret and base URL used by every later call for that id.
     */
    private static final Map<String, EldeNorConnectionFactory> CONNECTION_FACTORIES = new HashMap<>();

    /**
     * Authenticates with the device id and secret as OAuth2 client credentials, then builds a
     * connection from the grant. On NotAuthorizedException it retries createConnection once with
     * the same grant, and a second failure propagates to the caller.
     */
    public static Connection<EldeNor> getDeviceConnection(ApiDevice sourceDevice, String baseUrl) {
        OAuth2ConnectionFactory connectionFactory = getDeviceConnectionFactory(sourceDevice, baseUrl);
        AccessGrant grant = connectionFactory.getOAuthOperations().authenticateClient();

        try {
            return connectionFactory.createConnection(grant);
        }
        catch (NotAuthorizedException e) {
            Log.w(TAG, "Encountered NotAuthorizedException creating connection from accessGrant, retrying...");
            return connectionFactory.createConnection(grant);
        }
    }

    private static EldeNorConnectionFactory getDeviceConnectionFactory(ApiDevice sourceDevice, String baseUrl) {
        synchronized (CONNECTION_FACTORIES) {
            EldeNorConnectionFactory connectionFactory = CONNECTION_FACTORIES.get(sourceDevice.getId());

            if (connectionFactory == null) {
                connectionFactory = new EldeNorConnectionFactory("eldenor", sourceDevice.getId(), sourceDevice.getSecret(), baseUrl, SdkContext.getInterceptor());
                CONNECTION_FACTORIES.put(sourceDevice.getId(), connectionFactory);
            }

            return connectionFactory;
        }
    }

    /**
     * Rejects a blank token through ArgUtils.check and caches it under "base". getPushToken's FCM
     * callback calls this, so later device descriptions pick up the token.
     */
    public static String updatePushToken(String token) {
        ArgUtils.check(!StringUtils.isBlank(token), "Push token not yet provided by FCM");
        DeviceDetailPrefs.getInstance().setLastPushToken("base", token);
        return token;
    }

    /**
     * Returns the cached token at once. When none is cached it starts an asynchronous FCM fetch
     * and still returns the blank value, so the current call builds a device without push fields
     * and only later calls see the token.
     */
    private static String getPushToken() {
        String lastFcmToken = DeviceDetailPrefs.getInstance().getLastPushToken("base");
        if (StringUtils.isBlank(lastFcmToken)) {
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task.isSuccessful()) {
                                updatePushToken(task.getResult());
                            } else {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            }
                        }
                    });
        }

        return lastFcmToken;
    }

    /**
     * Returns false when no keys sync, or when the key is missing, revoked or has no private key.
     * Returns true without migrating when the key is already bound to the source device; otherwise
     * the result comes from KeyOperations.migrate.
     */
    public static boolean migrateKey(Connection<EldeNor> sourceConnection, String userId, String sourceDeviceId, String keyId) {
        // Sync all user keys
        int synced = KeyOperations.syncUserKeys(sourceConnection, userId);
        if (synced == 0) {
            return false;
        }

        KeyModel keyModel = getKeyAccess().get(userId, keyId);
        if (keyModel == null || Boolean.TRUE.equals(keyModel.getRevoked()) || !Boolean.TRUE.equals(keyModel.getPrivateKeyExists())) {
            return false;
        }

        if (keyModel.getDevice() != null && sourceDeviceId.equals(keyModel.getDevice().getId())) {
            return true;
        }

        DeviceModel sourceDevice = getDeviceAccess().get(userId, sourceDeviceId);

        return KeyOperations.migrate(sourceConnection, userId, sourceDevice, keyModel);
    }

    /**
     * Rejects a blank secret or package before any local or remote write.
     */
    public static ApiDevice createBaseDevice(String baseUrl, String secret, String appPackage) {
        ArgUtils.notBlank(secret, "secret");
        ArgUtils.notBlank(appPackage, "appPackage");

        ApiDevice device = generateApiDevice(appPackage, secret);
        // The local record is created before the server call so there is a record to post; it is
        // deleted again if the post fails.
        ApiDevice local = getDeviceAccess().create("base", getDeviceAccess().fromParent(device), false, true);
        ArgUtils.check(local != null, "Local base device creation failed");

        ApiDevice remote;
        try {
            // Built from the base URL alone, with no connection, because the device has no server
            // credentials until this call succeeds.
            EldeNor api = new EldeNorTemplate.Builder(getBaseUrl(baseUrl)).build();
            remote = api.clientOperations().createDevice(local);
        } catch (Exception e) {
            Log.w(TAG, "Call to api.clientOperations.createDevice() failed", e);
            // Rolls back the local record so a failed post leaves no base device behind. The
            // thrown RuntimeException does not chain the cause; the cause is only logged.
            getDeviceAccess().delete("base", getDeviceAccess().fromParent(local));
            throw new RuntimeException("Failed to post base device to server");
        }

        // Saving the server's reply stores the values the server returned in place of the locally
        // built ones.
        ApiDevice created = getDeviceAccess().save("base", getDeviceAccess().fromParent(remote));
        ArgUtils.check(created != null, "Failed to save base device after posting to server");

        Log.i(TAG, "New base device created");
        return created;
    }

    public static void updateBaseDevice(String baseUrl, ApiDevice baseDevice) {
        // The package and secret are left null because isUpToDate compares neither of them.
        ApiDevice updatedDevice = generateApiDevice(null, null);
        if (isUpToDate(baseDevice, updatedDevice)) {
            Log.d(TAG, "Base device is up-to-date");
            return;
        }

        Log.i(TAG, "Base device update required");

        // Takes identity data from the stored record so that both the server update and the local
        // update target the existing device.
        updatedDevice.copyIdentityData(baseDevice);

        try {
            Connection<EldeNor> connection = getDeviceConnection(baseDevice, baseUrl);
            // An auth failure gets one more attempt through getDeviceConnection, which
            // authenticates again with a new grant. Any other failure, or a second one, becomes a
            // RuntimeException without a cause.
            try {
                getClientOperations(connection).updateDevice(updatedDevice);
            } catch (NotAuthorizedException e) {
                Log.v(TAG, "Auth exception encountered, refreshing and trying device update again...");
                connection = getDeviceConnection(baseDevice, baseUrl);
                getClientOperations(connection).updateDevice(updatedDevice);
            }
        } catch (Exception e) {
            Log.w(TAG, "Call to api.clientOperations.updateDevice() failed", e);
            throw new RuntimeException("Failed to post updated base device to server");
        }

        // Runs only after the server accepts the update. Zero rows changed throws, and the user
        // copies are then skipped.
        int updated = getDeviceAccess().update("base", getDeviceAccess().fromParent(updatedDevice), false);
        if (updated < 1) {
            throw new RuntimeException("Failed to save updated base device record");
        }

        updateAllUserDevices(getDeviceAccess().fromParent(updatedDevice));

        Log.i(TAG, "Base device updated");
    }

    /**
     * Rejects blank ids or an unknown base device, then copies the base record into the user's
     * database and returns the same id it was given.
     */
    public static String updateUserDevice(String userId, String baseDeviceId) {
        ArgUtils.notBlank(userId, "userId");
        ArgUtils.notBlank(baseDeviceId, "baseDeviceId");

        Log.d(TAG, "Saving copy of base device in user database...");

        DeviceModel baseDevice = getDeviceAccess().get("base", baseDeviceId);
        ArgUtils.notNull(baseDevice, "baseDevice");

        updateUserDevice(userId, baseDevice);

        return baseDeviceId;
    }

    /**
     * Does nothing when no SdkContext instances exist. Otherwise the same model object is saved
     * once for each context's user.
     */
    private static void updateAllUserDevices(DeviceModel baseDevice) {
        List<SdkContext> sdkContexts = SdkContext.getAllInstances();
        if (CollectionUtils.isNotEmpty(sdkContexts)) {
            for (SdkContext sdkContext : sdkContexts) {
                updateUserDevice(sdkContext.getUserId(), baseDevice);
            }
        }
    }

    /**
     * Clears the ref on the passed model, which the caller also sees, before saving it into the
     * user's database. A null save result throws.
     */
    private static void updateUserDevice(String userId, DeviceModel baseDevice) {
        baseDevice.setRef(null);

        DeviceModel device = getDeviceAccess().save(userId, baseDevice);
        if (device == null) {
            throw new RuntimeException("Failed to save base device in user database");
        }
    }

    /**
     * Push fields are compared null-safely, so a token that arrives after the stored record was
     * made (stored null, new token set) counts as a change and triggers an update. App version,
     * model and platform version use equals on the new values, so those must be non-null.
     */
    private static boolean isUpToDate(ApiDevice baseDevice, ApiDevice updatedDevice) {
        // push fields stay unset while no FCM token is available
        return Objects.equals(updatedDevice.getPushProvider(), baseDevice.getPushProvider()) &&
                Objects.equals(updatedDevice.getPushToken(), baseDevice.getPushToken()) &&
                updatedDevice.getAppVersion().equals(baseDevice.getAppVersion()) &&
                updatedDevice.getModel().equals(baseDevice.getModel()) &&
                updatedDevice.getPlatformVersion().equals(baseDevice.getPlatformVersion());
    }

    /**
     * appPackage and secret are null when called from updateBaseDevice and set when called from
     * createBaseDevice.
     */
    private static ApiDevice generateApiDevice(String appPackage, String secret) {
        String pushToken = getPushToken();
        String appVersion = PackageUtils.getAppVersionFull(getAppContext());

        ApiDevice device = new ApiDevice();
        device.setModel(Build.MODEL);
        device.setPlatformName(EnvironmentOperations.PLATFORM);
        device.setPlatformVersion(EnvironmentOperations.PLATFORM_VERSION);
        device.setAppVersion(appVersion);
        device.setAppPackage(appPackage);
        device.setSecret(secret);

        if (!StringUtils.isBlank(pushToken)) {
            device.setPushProvider(DEFAULT_PUSH_PROVIDER);
            device.setPushToken(pushToken);
        }

        return device;
    }
}
