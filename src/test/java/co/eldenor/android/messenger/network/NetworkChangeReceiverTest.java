package co.eldenor.android.messenger.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class NetworkChangeReceiverTest {

    @Test
    public void reconnectSyncsWhatChangedWhileOffline() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("roamer", "secret-1");
        setConnected(false);

        ObjectNode conversation = JsonNodeFactory.instance.objectNode();
        conversation.put("subject", "While offline");
        conversation.putObject("owner_user").put("_id", sdk.getUserId());
        AppTestSupport.server().addEntity("conversations", conversation);

        setConnected(true);
        AppTestSupport.waitUntil("the conversation synced after reconnecting", () -> EldeNorOrm
                .conversationModelAccess().getAll(sdk.getUserId(), null, "subject = ?",
                        new String[]{"While offline"}, null, false).size() == 1);
    }

    /** Changes the network state and broadcasts it as the system does. */
    private static void setConnected(boolean connected) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.waitUntil("the broadcast delivered", () -> true);
    }
}
