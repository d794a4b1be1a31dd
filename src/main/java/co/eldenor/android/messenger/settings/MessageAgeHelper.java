/*
 * Formats retention ages for display, using fixed 30-day months and integer division.
 */
package co.eldenor.android.messenger.settings;

/**
 * Turns a message retention age in seconds into text such as "2 months 5 days". A month is
 * counted as 30 days.
 */
public final class MessageAgeHelper {
    public static final long SECONDS_PER_DAY = 24 * 60 * 60;
    public static final long SECONDS_PER_MONTH = 30 * SECONDS_PER_DAY;

    private MessageAgeHelper() {
    }

    /**
     * A null age or one below a day means no limit and reads "Forever". Leftover seconds under a
     * whole day are dropped.
     */
    public static String convertSecondsToMonthAndDaysString(Long seconds) {
        if (seconds == null || seconds < SECONDS_PER_DAY) {
            return "Forever";
        }
        // Example: 5,616,000 seconds gives 2 months (5,184,000) with 432,000 left over, which is 5
        // days, so the text is "2 months 5 days".
        long months = seconds / SECONDS_PER_MONTH;
        long days = (seconds % SECONDS_PER_MONTH) / SECONDS_PER_DAY;

        StringBuilder text = new StringBuilder();
        // A part is left out when it is zero, so 2,592,000 reads "1 month". The input is at least
        // a day here, so at least one part is always written.
        if (months > 0) {
            text.append(months).append(months == 1 ? " month" : " months");
        }
        if (days > 0) {
            if (text.length() > 0) {
                text.append(" ");
            }
            text.append(days).append(days == 1 ? " day" : " days");
        }
        return text.toString();
    }
}
