/*
 * Checks that tapping the new-message notification opens the conversation it is about. The app
 * starts and goes to the background, Bob sends Carol a message, and Carol's sync posts a
 * notification. The intent saved in that notification's content PendingIntent is then delivered to
 * the same activity, which must show the conversation with the message and carry the conversation
 * id from the intent.
 */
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
import org.robolectric.android.controller.ActivityController;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.message.fragments.MessageListFragment;
import co.eldenor.android.sdk.context.SdkContext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationOpenConversationTest {

    @Test
    public void tappingNotificationOpensConversation() throws Exception {
        SdkContext bob = AppTestSupport.logInNewUser("bob33", "secret-1");
        SdkContext carol = AppTestSupport.logInAnotherNewUser("carol33", "secret-1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The instance is taken now because the later lifecycle steps reuse this controller, so it
        // is the same activity that receives the tapped intent.
        MainActivity main = controller.get();
        // Stopping the app first makes the message arrive while no screen is visible, the case in
        // which a notification is expected.
        controller.pause().stop();

        AppTestSupport.sendFrom(bob, AppTestSupport.addContact(bob, "carol33"), "Lunch", "Noon?");
        AppTestSupport.sync(carol);

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        AppTestSupport.waitUntil("the new-message notification", () -> newMessageNotification(notifications) != null);
        Intent tapped = shadowOf(newMessageNotification(notifications).contentIntent).getSavedIntent();

        // The intent is delivered and then the activity is brought back to the foreground through
        // restart, start, resume and postResume, the order a stopped activity goes through when it
        // is reopened.
        controller.newIntent(tapped).restart().start().resume().postResume();
        AppTestSupport.waitUntil("the conversation opens", () -> main.getTopFragment() instanceof MessageListFragment
                && AppTestSupport.findText(main.getTopFragment().getView(), "Noon?") != null);
        // With -1 as the default a missing extra fails this check rather than matching some
        // conversation.
        assertEquals(tapped.getLongExtra(MainActivity.EXTRA_CONVERSATION_ID, -1),
                (long) ((MessageListFragment) main.getTopFragment()).getConversationId());
    }

    /**
     * Returns the first posted notification whose title is "New message", or null when none has
     * been posted yet, which lets the caller poll until one appears.
     */
    private static Notification newMessageNotification(NotificationManager notifications) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if ("New message".contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }
}
