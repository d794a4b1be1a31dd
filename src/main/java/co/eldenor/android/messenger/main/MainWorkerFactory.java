/*
 * Supplies the SDK's WorkerFactory with this app's workers; MainApplication.onCreate installs it.
 * Crypto workers use the SDK class built with the application context, while notify and badge
 * workers are the app's own subclasses. isActivityVisible is derived from MainApplication's
 * activity state.
 */
package co.eldenor.android.messenger.main;

import android.content.Intent;

import co.eldenor.android.messenger.worker.EldeNorBadgeWorker;
import co.eldenor.android.messenger.worker.EldeNorNotifyWorker;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.worker.BadgeWorker;
import co.eldenor.android.sdk.worker.CryptoWorker;
import co.eldenor.android.sdk.worker.NotifyWorker;
import co.eldenor.android.sdk.worker.WorkerFactory;

public class MainWorkerFactory extends WorkerFactory {

    @Override
    public CryptoWorker createCryptoWorker(SdkContext sdkContext, boolean doNewMessageSendChecks) {
        return new CryptoWorker(MainApplication.getAppContext(), sdkContext, doNewMessageSendChecks);
    }

    @Override
    public NotifyWorker createNotifyWorker(Intent intent) {
        return new EldeNorNotifyWorker(MainApplication.getAppContext(), intent);
    }

    @Override
    public NotifyWorker createNotifyWorker() {
        return new EldeNorNotifyWorker();
    }

    @Override
    public BadgeWorker createBadgeWorker() {
        return new EldeNorBadgeWorker();
    }

    @Override
    public boolean isActivityVisible() {
        // LAUNCHING (1) and RUNNING (2) count as visible; STOPPED (0) or any other value does not.
        return MainApplication.getActivityState() == MainApplication.ACTIVITY_STATE_RUNNING
                || MainApplication.getActivityState() == MainApplication.ACTIVITY_STATE_LAUNCHING;
    }
}
