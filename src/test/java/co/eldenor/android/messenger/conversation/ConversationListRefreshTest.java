package co.eldenor.android.messenger.conversation;

import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.messenger.R;
import co.eldenor.stub.server.MessengerServer;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ConversationListRefreshTest {

    @Test
    public void pullToRefreshFetchesNewConversations() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        AppTestSupport.createUser("bob36", "secret-1");
        SdkContext carol = AppTestSupport.logInNewUser("carol36", "secret-1");
        ContactModel bob = AppTestSupport.addContact(carol, "bob36");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view);

        // Bob starts a conversation with Carol on the server.
        ObjectMapper json = new ObjectMapper();
        ObjectNode conversation = json.createObjectNode().put("subject", "Server news");
        conversation.putObject("owner_user").put("_id", bob.getUser().getId());
        String conversationId = server.addEntity("conversations", conversation).get("_id").asText();
        for (String userId : new String[]{carol.getUserId(), bob.getUser().getId()}) {
            ObjectNode member = json.createObjectNode().put("moderator", false).put("removed", false)
                    .put("hidden", false).put("muted", false);
            member.putObject("conversation").put("_id", conversationId);
            member.putObject("user").put("_id", userId);
            server.addEntity("conversation_members", member);
        }

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        AppTestSupport.waitUntil("the new conversation listed", () -> AppTestSupport.findText(list, "Server news") != null);
        AppTestSupport.waitUntil("the spinner stops", () -> !swipe.isRefreshing());
        assertFalse(swipe.isRefreshing());
    }
}
