package co.eldenor.android.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.dao.api.ClientAccess;
import co.eldenor.android.sdk.management.DataAgeChecker;
import co.eldenor.android.sdk.operation.ManagementOperations;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.android.sdk.service.SdkServiceLauncher;
import co.eldenor.client.api.ApiPolicyStatement;

import java.util.Date;

/**
 * Handles triggering of a timer for deleting messages which pass the configured max age limit
 */
public class DeleteAgedMessageAlarmHelper {
    private static final String TAG = DeleteAgedMessageAlarmHelper.class.getSimpleName();

    /**
     * Shared request code ties create and cancel to the same PendingIntent.
     */
    private static final int REQUEST_ALARM_DELETE_AGED_MESSAGES = 4040;

    /**
     * Default gap between checks: 15 minutes, that is 15 * 60,000 = 900,000 ms.
     */
    private static int DELAY_AMOUNT_IN_MIN = 15;
    private static int ONE_SECOND_IN_MILLIS = 1000;
    private static int ONE_MINUTE_IN_MILLIS = 60 * ONE_SECOND_IN_MILLIS;

    /**
     * Create and manages alarm to be fired when searching for and deleting old messages
     * Calculates delay both based on data age policy or user data age.
     * If both are defined, the shorter of the two will be used
     * @param context       Context used to create alarms.  Passed in as it is accessed from background thread
     * @param userId        Identity of current user
     * @param clientId      Identity of current client
     * @param policyMaxAgeSeconds The max age of data as obtained from the policy
     * @param userMaxAgeSeconds The users configured max age of data
     */
    public static void createDeleteAgedMessageAlarm(Context context,
                                                    String userId,
                                                    String clientId,
                                                    long policyMaxAgeSeconds,
                                                    long userMaxAgeSeconds) {
        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent operationIntent = SdkServiceLauncher.createIntentServiceDeleteAgedMessages(userId, clientId);

        // FLAG_UPDATE_CURRENT replaces any earlier pending intent with this code, so only one
        // alarm stays scheduled.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, so it is added behind the version check.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingOperationIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                REQUEST_ALARM_DELETE_AGED_MESSAGES,
                operationIntent,
                flags);

        // With no alarm service nothing is scheduled and no error is raised.
        if (alarmManager != null)
        {
            long delayMillis = defaultElapseTimeDelay();

            // When neither age is set the alarm only repeats at the default 15 minute delay.
            if (policyMaxAgeSeconds > 0 || userMaxAgeSeconds > 0) {
                delayMillis = calculateRemainingElapseTimeDelay(userId,
                        DataAgeChecker.getLowestAgeLength(policyMaxAgeSeconds, userMaxAgeSeconds));
            }

            // Elapsed-realtime alarms do not follow wall-clock changes and, as ELAPSED_REALTIME
            // rather than the wakeup variant, do not wake the device.
            long alarmTime = SystemClock.elapsedRealtime() + delayMillis;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, alarmTime, pendingOperationIntent);
        }
    }

    /**
     * Cancels the DeleteAgedMessages timer which is set by {@link #createDeleteAgedMessageAlarm(Context, String, String, long, long) createDeleteAgedMessageAlarm}
     * @param context       Context used to create alarms.  Passed in as it is accessed from background thread
     * @param userId        Identity of current user
     * @param clientId      Identity of current client
     */
    public void cancelDeleteAgedAlarm(Context context, String userId, String clientId) {
        Intent intent = SdkServiceLauncher.createIntentServiceDeleteAgedMessages(userId, clientId);
        // Flags must match those used at creation, apart from update flags, for the lookup to find
        // the same PendingIntent.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent operationIntent =
                PendingIntent.getBroadcast(context, REQUEST_ALARM_DELETE_AGED_MESSAGES, intent, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Unlike creation, this does not check for a null alarm service.
        alarmManager.cancel(operationIntent);
    }

    /**
     * Returns the number of milliseconds from NOW after which the delete aged message alarm should go off
     * @param userId        Identity of current user
     * @param delayInSeconds Max age in seconds after the oldest message's creation time
     * @return Elapse time delta in milliseconds from current time to the next alarm time
     */
    private static long calculateRemainingElapseTimeDelay(String userId, long delayInSeconds) {
        long alarmTime = calculateNextWakeTimeWithDelay(userId, delayInSeconds);
        long currentTime = System.currentTimeMillis();
        // The target is wall-clock time while the alarm uses elapsed time, so only the difference
        // is carried over.
        long deltaToAlarm = alarmTime - currentTime;

        // Never sooner than 15 minutes; a deadline already past still waits the full default
        // delay.
        return Math.max(defaultElapseTimeDelay(), deltaToAlarm);
    }

    /**
     * Returns the timestamp at which the alarm should go off, based on the creation time of the oldest message
     * @param userId        Identity of current user
     * @param delayInSeconds Max age in seconds after the oldest message's creation time
     * @return long timestamp in milliseconds
     */
    private static long calculateNextWakeTimeWithDelay(String userId, long delayInSeconds) {
        // Example: oldest message at T, max age 86,400 s gives T + 86,400,000 ms + 900,000 ms
        // grace. A very large age is capped, as in DataAgeChecker, so the product cannot overflow.
        long delayInMillis = Math.min(delayInSeconds, System.currentTimeMillis() / ONE_SECOND_IN_MILLIS) * ONE_SECOND_IN_MILLIS;
        // Relies on the oldest message time stored by updateAlarm before the alarm is created.
        return SdkContextPrefs.getInstance().getOldestMessageCreatedAt(userId) +
                delayInMillis +
                defaultElapseTimeDelay();
    }

    /**
     * Returns the default delay between consecutive alarms
     * @return long elapse milliseconds for wakeup intent time between this alarm and the next repetition.
     */
    private static long defaultElapseTimeDelay() {
        return DELAY_AMOUNT_IN_MIN * ONE_MINUTE_IN_MILLIS;
    }

    /**
     * Recalculates and recreates the delete aged message alarm for the specificied  user.
     * @param context       Context used to able to access system services
     * @param userId        The user within which to perform to alarm creation
     * @param scope         Scope used to look up the user's max age
     * @param clientId      Identity of current client
     */
    public static void updateAlarm(Context context, String userId, String scope, String clientId) {
        // Without a user there is nothing to look up, so no alarm is set.
        if (userId == null) {
            return;
        }

        ClientAccess clientModelAccess = EldeNorOrm.clientModelAccess();

        long policyParameterSeconds = getAgePolicyLengthInSeconds(userId);
        Long userMaxAge = clientModelAccess.getUserMaxAge(userId, scope);
        long userSelectedMaxAgeInSeconds = userMaxAge == null ? 0L : userMaxAge;

        // A policy of zero and a user age of zero or less both mean no limit, so no alarm is
        // scheduled.
        if (policyParameterSeconds == 0 && userSelectedMaxAgeInSeconds <= 0) {
            return;
        }

        Date minimumCreatedAtDate = EldeNorOrm.messageModelAccess().getMinTimestamp(userId,"created_at", null, null);

        // With no messages there is nothing to age out, so no alarm is set and the stored oldest
        // time is left unchanged.
        if (minimumCreatedAtDate != null) {
            SdkContextPrefs.getInstance().setOldestMessageCreatedAt(userId, minimumCreatedAtDate.getTime());
            createDeleteAgedMessageAlarm(context, userId, clientId, policyParameterSeconds, userSelectedMaxAgeInSeconds);
        }
    }

    /**
     * Gets the max age for data as set by the polciy
     * @param userId        The user retrieving the value
     * @return              Time in seconds that data is allowed to be kept
     */
    private static long getAgePolicyLengthInSeconds(String userId) {
        ApiPolicyStatement policyDataMaxAge = ManagementOperations.getPolicyDataMaxAge(userId);
        long policyParameterSeconds = 0;

        if (policyDataMaxAge == null) {
            return policyParameterSeconds;
        }
        try {
            // A missing or non-numeric parameter leaves the value at zero, which counts as no
            // policy limit.
            policyParameterSeconds = Long.parseLong(policyDataMaxAge.getParameter());
        } catch (Exception ex) {
            Log.w(TAG, "Failed to parse client_max_age_of_messages parameter '"
                                                    + policyDataMaxAge.getParameter() + "' as an integer");
        }

        return policyParameterSeconds;
    }
}
