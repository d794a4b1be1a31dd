/*
 * One Robolectric test checks that going back online makes the app sync. While the device is
 * disconnected, a conversation owned by the logged-in user is added straight on the server. After
 * the connection returns, the test waits for it to appear in the local conversation table. The
 * class runs with the ShadowJobSchedulerRunningWork shadow in place.
 */
package co.eldenor.android.messenger.network;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class NetworkChangeReceiverTest {

    @Test
    public void reconnectSyncsWhatChangedWhileOffline() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("roamer", "secret-1");
        // The device goes offline first, so the server change cannot be picked up before the
        // reconnect.
        AppTestSupport.setConnected(false);

        ObjectNode conversation = JsonNodeFactory.instance.objectNode();
        conversation.put("subject", "While offline");
        // owner_user._id ties the conversation to this user, so this user's sync is the one to
        // fetch it.
        conversation.putObject("owner_user").put("_id", sdk.getUserId());
        AppTestSupport.server().addEntity("conversations", conversation);

        AppTestSupport.setConnected(true);
        // The conversation is matched on its subject, and exactly one row must arrive.
        AppTestSupport.waitUntil("the conversation synced after reconnecting", () -> EldeNorOrm
                .conversationModelAccess().getAll(sdk.getUserId(), null, "subject = ?",
                        new String[]{"While offline"}, null, false).size() == 1);
    }
}
