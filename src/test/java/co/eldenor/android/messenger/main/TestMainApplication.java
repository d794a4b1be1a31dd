/*
 * Makes every Robolectric test start the app as a fresh process would by resetting static state
 * that outlives one test's application. Before the normal start-up runs, reflection sets the
 * singleton and cache fields to null or to fresh values, so the start-up fills them anew for this
 * test.
 */
package co.eldenor.android.messenger.main;

import java.lang.reflect.Field;

import co.eldenor.android.sdk.event.SdkEventBus;
import co.eldenor.android.sdk.helper.ConferenceHelper;
import co.eldenor.android.sdk.helper.TelecomHelper;
import co.eldenor.android.sdk.worker.WorkerFactory;

/**
 * The manifest's MainApplication for tests (robolectric.properties). Robolectric keeps the app's statics from one
 * test to the next in a JVM, while it creates the application anew for each test: the once-only slots that
 * MainApplication.onCreate fills, and the event bus that the previous test's application listens on, are cleared
 * first, so that every test starts the app as a new process would.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        clear(WorkerFactory.class, "instance");
        clear(ConferenceHelper.class, "instance");
        clear(TelecomHelper.class, "instance");
        clear(SdkEventBus.class, "sInstance");
        clear(co.eldenor.android.sdk.context.SdkContext.class, "sEventBus");
        // ButterKnife ignores clicks after one until its post to the main looper runs; a test that
        // ended before that would leave the next test's clicks ignored.
        set(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        // The file provider keeps the folders of the first test's files for its authority.
        set(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        // A lock of the previous test would send this one's screens to the lock screen.
        setUnlockPending(false);
        // The resets come first so that MainApplication's start-up sees the cleared slots and
        // fills them again.
        super.onCreate();
    }

    private static void clear(Class<?> type, String field) {
        set(type, field, null);
    }

    /**
     * getDeclaredField finds only fields declared on the given class itself, and null is the
     * target because all these fields are static.
     */
    private static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at application start instead of leaving
            // stale state unnoticed.
            throw new IllegalStateException(e);
        }
    }
}
