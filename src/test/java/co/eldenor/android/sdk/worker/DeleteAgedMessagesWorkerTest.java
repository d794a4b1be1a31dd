/*
 * Starts a one-message conversation, waits two seconds, and sets the client's max message age to
 * 1. It then polls until the conversation has no stored messages left.
 */
package co.eldenor.android.sdk.worker;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.operation.ClientOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class DeleteAgedMessagesWorkerTest {

    @Test
    public void messagesOlderThanTheChosenMaxAgeAreDeleted() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser("aged-bob", "secret-1");
        SdkContext sdk = AppTestSupport.logInNewUser("aged-ann", "secret-1");
        ContactModel bob = AppTestSupport.addContact(sdk, "aged-bob");
        long conversation = AppTestSupport.startConversation("Old news", "Delete me", bob);
        // The 2000 ms pause makes the message older before the max age is set, so it already
        // counts as aged when the deletion work runs.
        Thread.sleep(2000);

        // as the settings screen saves "delete messages older than" (SaveClientMaxAgeOperation);
        // the sync that sends it finishes with SyncFinished, which starts the deletion work
        assertTrue(ClientOperations.updateClientMaxAge(sdk, 1L));

        // updateClientMaxAge must report true. The count is by conversation id, so zero means
        // every message of the conversation was deleted.
        AppTestSupport.waitUntil("the aged message deleted", () -> EldeNorOrm.messageModelAccess()
                .getCount(sdk.getUserId(), "conversation_id = ?", new String[]{String.valueOf(conversation)}) == 0);
    }
}
