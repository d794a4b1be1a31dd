/*
 * Gives the SDK and the app one lazily made event bus whose posts always reach subscribers on the
 * main thread, whatever thread they are posted from.
 */
package co.eldenor.android.sdk.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The process-wide Otto bus of the SDK and the app.
 * <p>
 * SDK workers post and register from background threads, while most subscribers update views, so
 * the bus accepts calls on any thread and delivers every event on the main thread: a post made on
 * the main thread is delivered at once, a post from any other thread is handed to the main looper
 * and delivered there later, in posting order.
 */
public final class SdkEventBus {

    private static Bus sInstance;

    private SdkEventBus() {
    }

    public static synchronized Bus getInstance() {
        // The check runs under the class lock, so two threads calling at once still get the same
        // bus.
        if (sInstance == null) {
            sInstance = new MainThreadBus();
        }
        return sInstance;
    }

    private static final class MainThreadBus extends Bus {

        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            // ThreadEnforcer.ANY lets register, unregister and post be called from any thread;
            // "sdk" is the bus identifier.
            super(ThreadEnforcer.ANY, "sdk");
        }

        @Override
        public void post(final Object event) {
            // Comparing loopers tells whether the caller is on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Inside the anonymous Runnable a plain super would not name Bus, so the
                        // qualified form is needed to reach Bus.post of the outer bus.
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
