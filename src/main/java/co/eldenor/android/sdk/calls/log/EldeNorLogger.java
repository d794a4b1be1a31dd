/*
 * A static logging facade for the SDK that forwards each level call straight to Timber, so the
 * text reaches every handler tree planted at that moment. Loading the class plants one logcat
 * handler. Callers can plant or uproot more handlers at runtime through addHandler and
 * removeHandler.
 */
package co.eldenor.android.sdk.calls.log;

import timber.log.Timber;

public class EldeNorLogger {

    static {
        // Runs once, when the class is first initialized, so messages reach logcat with no setup;
        // the instance is not kept anywhere, so it cannot be passed to removeHandler.
        addHandler(new EldeNorDefaultLogHandler());
    }

    public static void addHandler(EldeNorBaseLogHandler logHandler) {
        Timber.plant(logHandler);
    }

    public static void removeHandler(EldeNorBaseLogHandler logHandler) {
        Timber.uproot(logHandler);
    }

    /**
     * The message and args are passed on unformatted; Timber formats them with String.format when
     * args are given.
     */
    public static void v(String message, Object... args) {
        Timber.v(message, args);
    }

    public static void v(Throwable t, String message, Object... args) {
        Timber.v(t, message, args);
    }

    public static void v(Throwable t) {
        Timber.v(t);
    }

    public static void d(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        Timber.d(t, message, args);
    }

    public static void d(Throwable t) {
        Timber.d(t);
    }

    public static void i(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void i(Throwable t, String message, Object... args) {
        Timber.i(t, message, args);
    }

    public static void i(Throwable t) {
        Timber.i(t);
    }

    public static void w(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        Timber.w(t, message, args);
    }

    public static void w(Throwable t) {
        Timber.w(t);
    }

    public static void e(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }

    public static void e(Throwable t) {
        Timber.e(t);
    }

    /**
     * Timber logs wtf calls at the ASSERT priority, which the default handler passes to
     * Log.println.
     */
    public static void wtf(String message, Object... args) {
        Timber.wtf(message, args);
    }

    public static void wtf(Throwable t, String message, Object... args) {
        Timber.wtf(t, message, args);
    }

    public static void wtf(Throwable t) {
        Timber.wtf(t);
    }
}
