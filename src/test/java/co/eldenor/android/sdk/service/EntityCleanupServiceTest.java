/*
 * Creates a contact and a one-message conversation and sets the message to expire one second
 * later. It then finds the alarm for that expiry by its request code in Robolectric's
 * ShadowAlarmManager and fires it once the second has passed. Finally it polls until the stored
 * message is marked expired with its plain content cleared. Robolectric does not fire scheduled
 * alarms by itself, so the test triggers the one it found.
 */
package co.eldenor.android.sdk.service;

import android.app.AlarmManager;
import android.content.Context;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.tasks.SetMessageExpirationTask;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.model.api.MessageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A message given an expiry: the expiration alarm fires (through the app's receiver) the cleanup
 * work, which expires the message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class EntityCleanupServiceTest {

    @Test
    public void expirationAlarmExpiresTheMessage() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.createUser("exp-bob", "secret-1");
        SdkContext sdk = AppTestSupport.logInNewUser("exp-ann", "secret-1");
        ContactModel bob = AppTestSupport.addContact(sdk, "exp-bob");
        long conversation = AppTestSupport.startConversation("Short-lived", "Gone soon", bob);
        // messages() asserts the conversation holds exactly one message, so get(0) is the message
        // the conversation was started with.
        MessageModel message = messages(sdk, conversation).get(0);

        // as the message list's "expire" choice does
        new SetMessageExpirationTask(new Date(System.currentTimeMillis() + 1000), message.getLocalId()).execute();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // The alarm is scheduled by work that follows the task rather than by the task call
        // itself, so the test polls for it instead of reading the scheduled alarms at once.
        AppTestSupport.waitUntil("the expiration alarm", () -> expirationAlarm(alarms) != null);
        // Sleeping 1500 ms puts the clock past the expiry date set 1000 ms ahead, so the message
        // is already due when the alarm is fired.
        Thread.sleep(1500);
        alarms.fireAlarm(expirationAlarm(alarms));

        AppTestSupport.waitUntil("the message expired", () -> Boolean.TRUE.equals(
                EldeNorOrm.messageModelAccess().get(sdk.getUserId(), message.getLocalId()).getExpired()));
        // Expiry is checked on two fields: the expired flag above and the plain content, which
        // must be gone.
        assertNull(EldeNorOrm.messageModelAccess().get(sdk.getUserId(), message.getLocalId()).getPlainContent());
    }

    private static List<MessageModel> messages(SdkContext sdk, long conversation) {
        List<MessageModel> messages = EldeNorOrm.messageModelAccess().getAll(sdk.getUserId(), null,
                "conversation_id = ?", new String[]{String.valueOf(conversation)}, null, false);
        assertTrue(messages.size() == 1);
        return messages;
    }

    /**
     * Matches by the PendingIntent's request code against CLEAN_UP_EXPIRED_MESSAGE_REQUEST_ID.
     * Alarms with no operation PendingIntent are skipped, and null means no such alarm is
     * scheduled yet.
     */
    private static ShadowAlarmManager.ScheduledAlarm expirationAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode()
                    == SdkServiceLauncher.CLEAN_UP_EXPIRED_MESSAGE_REQUEST_ID) {
                return alarm;
            }
        }
        return null;
    }
}
