package co.eldenor.android.messenger.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.sdk.context.SdkContext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationOpenConversationTest {

    @Test
    public void tappingNotificationOpensConversation() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SdkContext bob = AppTestSupport.logInNewUser("bob33", "secret-1");
        SdkContext carol = AppTestSupport.logInAnotherNewUser("carol33", "secret-1");
        AppTestSupport.sendFrom(bob, AppTestSupport.addContact(bob, "carol33"), "Lunch", "Noon?");
        AppTestSupport.sync(carol);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        AppTestSupport.waitUntil("a new-message notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        AppTestSupport.waitUntil("the conversation opens", () -> main.getTopFragment() instanceof MessageListFragment
                && AppTestSupport.findText(main.getTopFragment().getView(), "Noon?") != null);
        assertEquals(tapped.getLongExtra(MainActivity.EXTRA_CONVERSATION_ID, -1),
                (long) ((MessageListFragment) main.getTopFragment()).getConversationId());
    }
}
