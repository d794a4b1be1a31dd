/*
 * Robolectric tests that push messages sent through AppTestSupport.pushUntil make the app act on
 * server-side changes. Each test logs in a fresh user, puts entities on the stub server, then
 * pushes and waits on a condition, so the push is what brings the change about. Entities added
 * beforehand show up in the local store; for a push naming another device, the server's client
 * record for that device gets marked destroyed.
 */
package co.eldenor.android.messenger.push;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.stub.server.MessengerServer;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pushes: one naming this device and a user syncs that user inline; one naming no user starts a
 * device sync (DeviceSyncService), which brings down policy statements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class FcmIntentServiceTest {

    @Test
    public void userPushSyncsTheUsersChanges() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pushee", "secret-1");
        ObjectNode conversation = JsonNodeFactory.instance.objectNode();
        conversation.put("subject", "Made elsewhere");
        // The conversation is owned by the logged-in user, so the user push has something of that
        // user's to bring down.
        conversation.putObject("owner_user").put("_id", sdk.getUserId());
        AppTestSupport.server().addEntity("conversations", conversation);

        // The push names both this device and the user. The wait holds once exactly one local
        // conversation has that subject.
        AppTestSupport.pushUntil("the pushed conversation", sdk.getDeviceId(), sdk.getUserId(),
                () -> EldeNorOrm.conversationModelAccess().getAll(sdk.getUserId(), null, "subject = ?",
                        new String[]{"Made elsewhere"}, null, false).size() == 1);
    }

    @Test
    public void devicePushBringsPolicies() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pushdev", "secret-1");
        MessengerServer server = AppTestSupport.server();
        ObjectNode policy = JsonNodeFactory.instance.objectNode();
        policy.put("name", "client_data_max_age_of_messages");
        policy.put("parameter", "86400");
        // The statement is tied to this device's id. Only its presence by name is checked later,
        // not its parameter.
        policy.putObject("device").put("_id", sdk.getDeviceId());
        server.addEntity("policy_statements", policy);

        // Passing null as the user makes this a device push. The policy is then read from the
        // local store under base.
        AppTestSupport.pushUntil("the pushed policy", sdk.getDeviceId(), null, () -> EldeNorOrm.policyStatementModelAccess()
                .getAll("base", null, "name = ?", new String[]{"client_data_max_age_of_messages"}, null, false)
                .size() == 1);
    }

    /** A push naming another of the user's devices has the server remove the user's client there. */
    @Test
    public void pushForAnotherDeviceRemovesItsClient() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pushother", "secret-1");
        MessengerServer server = AppTestSupport.server();
        // Adds a second device on the server and reads its generated id back from the returned
        // entity.
        String device = server.addEntity("devices", JsonNodeFactory.instance.objectNode()).get("_id").asText();
        ObjectNode client = JsonNodeFactory.instance.objectNode();
        client.putObject("owner").put("_id", sdk.getUserId());
        client.putObject("device").put("_id", device);
        String clientId = server.addEntity("clients", client).get("_id").asText();
        AppTestSupport.sync(sdk);

        // The push names the other device together with the user. The server keeps the client
        // entity and marks it with _destroy true, which is what the wait looks for.
        AppTestSupport.pushUntil("the other client removed", device, sdk.getUserId(), () -> server.entities("clients")
                .stream().anyMatch(c -> clientId.equals(c.path("_id").asText()) && c.path("_destroy").asBoolean()));
    }
}
