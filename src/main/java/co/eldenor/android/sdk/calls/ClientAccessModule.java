/*
 * Exposes five lookups to React Native JavaScript under the module name "ClientAccess", covering
 * XMPP and SIP defaults and credentials plus provider access. Each bridge method hands its
 * arguments to a single static ClientAccess implementation. It converts the returned Map to a
 * native map and settles the JavaScript promise with it. The host must call setClientAccess before
 * JavaScript invokes any method. Until then, every call rejects its promise instead of resolving.
 */
package co.eldenor.android.sdk.calls;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Map;

public class ClientAccessModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "ClientAccess";

    /**
     * Static, so every module instance shares one implementation; it stays null until
     * setClientAccess runs.
     */
    private static ClientAccess sClientAccess;

    public ClientAccessModule(ReactApplicationContext context) {
        super(context);
    }

    /**
     * May be called again to swap the implementation; calls that start afterwards use the new one.
     */
    public static void setClientAccess(ClientAccess access) {
        sClientAccess = access;
    }

    /**
     * The exception thrown here happens inside each method's try block, so JavaScript sees a
     * rejected promise rather than a crash.
     */
    private ClientAccess getClientAccess() {
        if (sClientAccess == null) {
            throw new IllegalStateException("ClientAccess is not initialized");
        }
        return sClientAccess;
    }

    /**
     * Runs the work synchronously on the thread that invoked the bridge method; no thread switch
     * takes place.
     */
    private void execute(Runnable runnable) {
        runnable.run();
    }

    @ReactMethod
    public void xmppDefaults(final String clientId, final String provider,
                             final Promise result) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // makeNativeMap copies the returned Map into a bridge-writable map; a
                    // conversion error also lands in the catch below.
                    result.resolve(Arguments.makeNativeMap(getClientAccess()
                                           .xmppDefaults(clientId, provider)));
                } catch (Exception e) {
                    // Any exception, including the uninitialized-state error, becomes a rejection
                    // carrying that exception.
                    result.reject(e);
                }
            }
        });
    }

    @ReactMethod
    public void xmppCredentials(final String clientId, final String conferenceUserId, final Promise result) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the same resolve-or-reject pattern as xmppDefaults, keyed by conference
                    // user instead of provider.
                    result.resolve(Arguments.makeNativeMap(getClientAccess().xmppCredentials(clientId, conferenceUserId)));
                } catch (Exception e) {
                    result.reject(e);
                }
            }
        });
    }

    @ReactMethod
    public void sipDefaults(final String clientId, final String provider,
                             final Promise result) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    result.resolve(Arguments.makeNativeMap(getClientAccess()
                                           .sipDefaults(clientId, provider)));
                } catch (Exception e) {
                    result.reject(e);
                }
            }
        });
    }

    @ReactMethod
    public void sipCredentials(final String clientId, final String conferenceUserId, final Promise result) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    result.resolve(Arguments.makeNativeMap(getClientAccess().sipCredentials(clientId, conferenceUserId)));
                } catch (Exception e) {
                    result.reject(e);
                }
            }
        });
    }

    @ReactMethod
    public void providerAccess(final String clientId, final String conferenceUserId, final Promise result) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Also keyed by clientId and conferenceUserId; the map is passed back
                    // unchanged apart from the native conversion.
                    result.resolve(Arguments.makeNativeMap(getClientAccess()
                                           .providerAccess(clientId, conferenceUserId)));
                } catch (Exception e) {
                    result.reject(e);
                }
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.ClientAccess.
        return MODULE_NAME;
    }

    /**
     * Implementations must return maps whose values Arguments.makeNativeMap can convert; anything
     * it cannot convert rejects the call.
     */
    public interface ClientAccess {

        Map<String, Object> providerAccess(String clientId, String conferenceUserId);

        Map<String, Object> xmppCredentials(String clientId, String conferenceUserId);

        Map<String, Object> xmppDefaults(String clientId, String provider);

        Map<String, Object> sipCredentials(String clientId, String conferenceUserId);

        Map<String, Object> sipDefaults(String clientId, String provider);
    }
}
