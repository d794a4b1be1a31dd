/*
 * Date helpers: one tests whether a date is after the current time, and the other renders the span
 * between two dates as days plus hours or as zero-padded H:M:S.
 */
package co.eldenor.android.messenger.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static boolean isFutureDate(Date date) {
        Date now = Calendar.getInstance().getTime();
        return (date != null) && (date.getTime() > now.getTime());
    }

    public static String getReadableDuration(Date start, Date end) {
        if (start == null || end == null) {
            return "-";
        }

        long startMillis = start.getTime();
        long endMillis = end.getTime();

        // Integer division drops leftover milliseconds, so a 1999 ms span counts as 1 second.
        long duration = (endMillis - startMillis) / 1000;

        if (duration < 0) {
            return "error";
        }

        long seconds = duration % 60;
        long minutes = (duration / 60) % 60;
        long hours = (duration / (60 * 60)) % 24;
        long days = duration / (60 * 60 * 24);

        // 90061 seconds is 1 day, 1 hour, 1 minute and 1 second and prints "1d 1h". With zero
        // hours it prints "1d " with a trailing space.
        if (days > 0) {
            return days + "d " + (hours > 0 ? hours + "h" : "");
        } else {
            return cleanFormat(hours) + ":" + cleanFormat(minutes) + ":" + cleanFormat(seconds);
        }
    }

    /**
     * 5 becomes "05", and 23 stays "23".
     */
    private static String cleanFormat(long value) {
        if (value < 10) {
            return "0" + value;
        } else {
            return String.valueOf(value);
        }
    }
}
