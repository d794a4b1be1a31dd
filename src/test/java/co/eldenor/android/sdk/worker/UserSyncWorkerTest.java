/*
 * Runs a UserSyncWorker directly after a first sync, with onGetCompleted overridden to add a
 * contact once the fetched data is handled. It expects needsScheduling() to report that a further
 * sync is wanted.
 */
package co.eldenor.android.sdk.worker;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.service.SyncArguments;
import co.eldenor.client.api.ApiSyncResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class UserSyncWorkerTest {

    /**
     * A contact added while a plain fetch runs asks for a sync that is skipped (one sync at a
     * time); the fetch asks for the follow-up sync that sends it.
     */
    @Test
    public void aChangeSavedWhileAFetchRunsGetsAFollowUpSync() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser("sync-bob", "secret-1");
        SdkContext sdk = AppTestSupport.logInNewUser("sync-ann", "secret-1");
        // The initial sync leaves nothing waiting to be sent, so the worker below runs as a plain
        // fetch.
        AppTestSupport.sync(sdk);
        UserSyncWorker fetch = new UserSyncWorker(EldeNorOrm.context(), sdk) {
            @Override
            public void onGetCompleted(SyncArguments arguments, ApiSyncResponse response, boolean success) {
                super.onGetCompleted(arguments, response, success);
                // The contact is added after super.onGetCompleted returns, so it is saved while
                // this fetch is still running. The sync it asks for is skipped, and this worker
                // must flag the follow-up.
                AppTestSupport.addContact(sdk, "sync-bob");
            }
        };
        // doWork runs through onBackground; the lambda returns null only so that it fits a
        // value-returning callback.
        AppTestSupport.onBackground(() -> {
            fetch.doWork();
            return null;
        });
        assertTrue(fetch.needsScheduling());
    }
}
