package co.eldenor.android.sdk.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class StringUtils {

    /**
     * The same pattern the database and the JSON serializer use, written in UTC, for example
     * "2020-01-02T03:04:05.006+0000". SimpleDateFormat is not thread-safe, so every use locks it.
     */
    private static final DateFormat ISO_FORMAT = createIsoFormat();

    private StringUtils() {
    }

    private static DateFormat createIsoFormat() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * True for null, empty, or whitespace-only text.
     */
    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null-safe equality; two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null stays null.
     */
    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * Upper-cases the first character only, for example "away" gives "Away". Blank text is
     * returned as given.
     */
    public static String capitalize(String text) {
        if (isBlank(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Up to two initials, see {@link #toInitials(String, int)}.
     */
    public static String toInitials(String name) {
        return toInitials(name, 2);
    }

    /**
     * The upper-cased first letter of each whitespace-separated word, at most maxInitials of them;
     * for example "jane van doe" with 2 gives "JV". Blank names give "".
     */
    public static String toInitials(String name, int maxInitials) {
        StringBuilder initials = new StringBuilder();
        if (isBlank(name)) {
            return "";
        }
        int count = 0;
        for (String word : name.trim().split("\\s+")) {
            if (count >= maxInitials) {
                break;
            }
            if (!word.isEmpty()) {
                initials.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
                count++;
            }
        }
        return initials.toString();
    }

    /**
     * Null gives null.
     */
    public static String formatDateIso(Date date) {
        if (date == null) {
            return null;
        }
        synchronized (ISO_FORMAT) {
            return ISO_FORMAT.format(date);
        }
    }

    /**
     * Parses text in the ISO pattern above, with any numeric offset. Blank or unparseable text
     * gives null.
     */
    public static Date parseDateIso(String text) {
        if (isBlank(text)) {
            return null;
        }
        try {
            synchronized (ISO_FORMAT) {
                return ISO_FORMAT.parse(text.trim());
            }
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Long date and short time in the device locale, for example "January 2, 2020 3:04 PM".
     * Null gives "".
     */
    public static String formatDateLong(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date);
    }

    /**
     * Numeric date and short time in the device locale, for example "1/2/20 3:04 PM". Null gives
     * "".
     */
    public static String formatDateNumbered(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    /**
     * Same as {@link #formatDateNumbered(Date)}.
     */
    public static String formatDateNumbers(Date date) {
        return formatDateNumbered(date);
    }

    /**
     * Sizes in 1024 steps with one decimal, for example 512 gives "512 B" and 1536 gives
     * "1.5 KB".
     */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        char unit = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.getDefault(), "%.1f %cB", bytes / Math.pow(1024, exp), unit);
    }

    /**
     * The app's string resource with the given name, or "" when there is none.
     */
    public static String getStringResourceByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
