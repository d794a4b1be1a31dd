/*
 * Gives Ann a two-minute reminder with vibration only, then has Ben write to her on the same
 * device and log out. It backgrounds the main activity and pushes until the new-message
 * notification is shown. It then finds the repeating reminder alarm aimed at
 * ServiceWorkerBroadcastReceiver, fires it and expects NotifyWorker's vibrate pattern. Finally it
 * sends the notification's delete intent and expects the reminder's PendingIntent cancelled and
 * the notification-exists pref cleared.
 */
package co.eldenor.android.sdk.worker;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.broadcast.ServiceWorkerBroadcastReceiver;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.event.UserLogout;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.android.sdk.prefs.NotificationPrefs;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A message arriving while the app is in the background: the new-message notification, its
 * reminder alarm (which beeps/vibrates again later) and the dismissal of the notification, which
 * stops the reminders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class NotifyWorkerTest {

    /**
     * Set from the logout callback, which may run on another thread; volatile makes that write
     * visible to the waitUntil poll.
     */
    private static volatile boolean sLoggedOut;

    @Test
    public void newMessageNotifiesRemindsAndDismissalStopsReminders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SdkContext ann = AppTestSupport.logInNewUser("note-ann", "secret-1");
        // Ann's notification settings: reminder every 2 minutes, vibrate only
        NotificationPrefs.setNotifyReminder(app, ann.getUserId(), 2);
        NotificationPrefs.setNotifyWithSound(app, ann.getUserId(), false);
        // and alerts in the app too: her screen may fetch the message before she leaves it
        NotificationPrefs.setNotifyWhenInApp(app, ann.getUserId(), true);

        // Ben, logged in on the same device, writes to Ann and logs out again
        SdkContext ben = AppTestSupport.logInAnotherNewUser("note-ben", "secret-1");
        ContactModel annContact = AppTestSupport.addContact(ben, "note-ann");
        AppTestSupport.startConversation("Lunch", "Lunch at noon?", annContact);
        AppTestSupport.sync(ben);
        // Ben must be logged out before the push, so that Ann is the active user checked below and
        // the notification is hers.
        UserLogoutOperation.execute((MainApplication) app, ben, UserLogout.REASON_USER_ACTION,
                new OperationCallback() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(Object result, Exception e) {
                        sLoggedOut = true;
                    }
                });
        AppTestSupport.waitUntil("Ben logged out", () -> sLoggedOut);
        // Confirms the logout left Ann's context active.
        assertEquals(ann.getUserId(), MainApplication.getActiveUserContext().getUserId());

        // Ann's conversation list, then she leaves the app; the push for Ben's message arrives
        Robolectric.buildActivity(co.eldenor.android.messenger.main.MainActivity.class).setup().pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The activity line before takes the main activity through setup and then pause and stop
        // with Robolectric's controller, so the app is in the background when the push arrives.
        // pushUntil is given Ann's device and user ids and polls for the notification under
        // NEW_MESSAGE_NOTIFICATION_ID.
        AppTestSupport.pushUntil("the new-message notification", ann.getDeviceId(), ann.getUserId(),
                () -> shadowOf(notifications).getNotification(NotifyWorker.NEW_MESSAGE_NOTIFICATION_ID) != null);

        // the reminder alarm goes to the app's receiver, which hands it to NotifyService
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The reminder is scheduled after the notification by the app's own work, so it is polled
        // for rather than read once.
        AppTestSupport.waitUntil("the reminder alarm", () -> reminder(alarms) != null);
        ShadowAlarmManager.ScheduledAlarm reminder = reminder(alarms);
        // The 2 minutes set with setNotifyReminder give 2 * 60 * 1000 = 120000 ms between repeats.
        assertEquals(2 * 60 * 1000L, reminder.getIntervalMs());
        // Firing sends the alarm's PendingIntent to the receiver. Since sound was turned off, the
        // vibration that follows is what the next poll waits for.
        alarms.fireAlarm(reminder);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        AppTestSupport.waitUntil("the reminder vibration", () -> shadowOf(vibrator).getPattern() != null);
        // The shadow vibrator's last pattern must equal NotifyWorker.getVibratePattern() element
        // by element.
        assertArrayEquals(NotifyWorker.getVibratePattern(), shadowOf(vibrator).getPattern());

        // Ann swipes the notification away: no more reminders. The system sends the delete intent's broadcast (sent
        // here as it is saved: two builds at once can leave the shown notification's own pending intent cancelled).
        app.sendBroadcast(shadowOf(shadowOf(notifications).getNotification(NotifyWorker.NEW_MESSAGE_NOTIFICATION_ID)
                .deleteIntent).getSavedIntent());
        // The same reminder object found earlier is checked, so the alarm that was actually
        // scheduled must have its PendingIntent cancelled.
        AppTestSupport.waitUntil("the reminder cancelled", () -> shadowOf(reminder.operation).isCanceled());
        assertFalse(NotificationPrefs.getNotificationExists(app));
    }

    /**
     * Matches both the request code NOTIFY_REMINDER_REQUEST_ID and the target component; an alarm
     * with that code aimed elsewhere does not match. Null means no such alarm yet.
     */
    private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == NotifyWorker.NOTIFY_REMINDER_REQUEST_ID
                    && ServiceWorkerBroadcastReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
