/*
 * Sets up the environment record for a server base URL and the client device that represents this
 * install there. init looks up the environment by URL and fetches and stores it from the server if
 * absent. If the environment has no client id, it creates one: a random secret, a base device
 * through DeviceOperations, and the id and secret saved onto the environment. Otherwise it
 * refreshes the existing base device. It then posts EnvironmentSynced on the SDK event bus; init
 * is static synchronized, so concurrent calls run one at a time.
 */
package co.eldenor.android.sdk.operation;

import android.os.Build;
import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.crypto.CryptoSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.event.EnvironmentSynced;
import co.eldenor.android.sdk.model.local.EnvironmentModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.PackageUtils;
import co.eldenor.client.api.ApiDevice;
import co.eldenor.client.api.ApiEnvironment;
import co.eldenor.client.api.EldeNor;
import co.eldenor.client.api.impl.EldeNorTemplate;

public class EnvironmentOperations extends BaseOperations {
    private static final String TAG = EnvironmentOperations.class.getCanonicalName();

    public static final String PLATFORM = "Android";

    /**
     * Read once, when the class is initialised.
     */
    public static final String PLATFORM_VERSION = Build.VERSION.RELEASE;

    /**
     * Rejects a blank URL or package. Any sync, create or update failure surfaces as a
     * RuntimeException, and in that case no EnvironmentSynced event is posted.
     */
    public static synchronized EnvironmentModel init(String baseUrl, String appPackage) {
        ArgUtils.notBlank(baseUrl, "baseUrl");
        ArgUtils.notBlank(appPackage, "appPackage");

        EnvironmentModel environment = EldeNorOrm.environmentModelAccess().getByUrl(baseUrl);
        if (environment == null) {
            environment = syncEnvironment(baseUrl, appPackage, PackageUtils.getAppVersionName(getAppContext()));
        }

        // A missing client id means no base device has been registered for this environment yet.
        if (environment.getClientId() == null) {
            environment = createEnvironmentClient(environment, appPackage);
        } else {
            updateEnvironmentClient(baseUrl, environment);
        }

        SdkContext.getEventBus().post(new EnvironmentSynced(environment));

        Log.d(TAG, "Environment initialized");

        return environment;
    }

    /**
     * Unauthenticated lookup keyed by platform, platform version, package and app version name. A
     * null reply, or any exception including a failed save check, ends in the same
     * RuntimeException; the original error is only logged, not chained.
     */
    private static EnvironmentModel syncEnvironment(String baseUrl, String appPackage, String appVersion) {
        Log.i(TAG, "Syncing current environment");
        try {
            EldeNor api = new EldeNorTemplate.Builder(getBaseUrl(baseUrl)).build();
            ApiEnvironment remoteConfig = api.environmentOperations().getEnvironment(PLATFORM, PLATFORM_VERSION, appPackage, appVersion);
            if (remoteConfig != null) {
                EnvironmentModel environment = EldeNorOrm.environmentModelAccess().create(baseUrl, remoteConfig);
                ArgUtils.check(environment != null, "Failed to save synced environment model");
                Log.i(TAG, "Created environment from remote config");
                return environment;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to sync environment", e);
        }

        throw new RuntimeException("Failed to sync environment");
    }

    private static void updateEnvironmentClient(String baseUrl, EnvironmentModel environment) {
        Log.d(TAG, "Updating environment client");

        // The environment's client id is the id of the base device record, which must already
        // exist locally.
        ApiDevice baseDevice = EldeNorOrm.deviceModelAccess().get("base", environment.getClientId());
        ArgUtils.check(baseDevice != null, "Environment client does not exist");

        try {
            DeviceOperations.updateBaseDevice(baseUrl, baseDevice);
        } catch (Exception e) {
            throw new RuntimeException("Failed to update environment client", e);
        }
    }

    private static EnvironmentModel createEnvironmentClient(EnvironmentModel environment, String appPackage) {
        Log.i(TAG, "Creating environment client");
        try {
            // The same generated secret is given to the new base device and stored on the
            // environment record.
            String clientSecret = CryptoSupport.getRandomPassword();
            String baseUrl = environment.getUrl();
            ApiDevice device = DeviceOperations.createBaseDevice(baseUrl, clientSecret, appPackage);
            environment = saveEnvironmentClient(environment, device.getId(), clientSecret);
            Log.i(TAG, "Created client record for environment");
        } catch (Exception e) {
            throw new RuntimeException("Unable to create environment client", e);
        }

        return environment;
    }

    /**
     * The saved model holds only the copied identity data plus the client id and secret; a null
     * result from save fails the notNull check.
     */
    private static EnvironmentModel saveEnvironmentClient(EnvironmentModel environment, String deviceId, String secret) {
        EnvironmentModel updated = new EnvironmentModel();
        updated.copyIdentityData(environment);
        updated.setClientId(deviceId);
        updated.setClientSecret(secret);
        updated = EldeNorOrm.environmentModelAccess().save(updated);
        ArgUtils.notNull(updated, "Unable to save client details to environment record");

        return updated;
    }
}
