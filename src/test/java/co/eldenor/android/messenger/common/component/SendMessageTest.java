package co.eldenor.android.messenger.common.component;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.conversation.ConversationListFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    @Test
    public void keepsDraftThenSends() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser("bob40", "secret-1");
        SdkContext carol = AppTestSupport.logInNewUser("carol40", "secret-1");
        AppTestSupport.startConversation("Lunch", "Noon?", AppTestSupport.addContact(carol, "bob40"));
        MainActivity main = AppTestSupport.startMain();

        MessageListFragment conversation = AppTestSupport.openConversation(main, "Lunch");
        ((EditText) conversation.getView().findViewById(R.id.message_edit)).setText("See you there");
        main.onBackPressed();
        AppTestSupport.waitUntil("back on the list", () -> main.getTopFragment() instanceof ConversationListFragment);

        MessageListFragment reopened = AppTestSupport.openConversation(main, "Lunch");
        EditText composer = reopened.getView().findViewById(R.id.message_edit);
        AppTestSupport.waitUntil("the draft restored", () -> "See you there".equals(composer.getText().toString()));
        reopened.getView().findViewById(R.id.send_btn).performClick();

        AppTestSupport.waitUntil("the message listed and sent", () -> composer.getText().length() == 0
                && AppTestSupport.findText(reopened.getView().findViewById(R.id.message_list_rv), "See you there") != null
                && EldeNorOrm.messageModelAccess().getAll(carol.getUserId(), null, "plain_content = ? AND sent = 1",
                        new String[]{"See you there"}, null, false).size() == 1);
    }
}
