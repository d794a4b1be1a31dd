/*
 * Fixes the window size at 125 rows with a 25-row edge threshold, and converts between list and
 * data positions using list = data + offset.
 */
package co.eldenor.android.messenger.scroll;

public class VirtualScrollUtil {
    public static final int QUERY_LIMIT = 125;
    public static final int THRESHOLD_FROM_ENDS = QUERY_LIMIT / 5;

    /**
     * For example, offset 200 gives true for 200 through 324.
     */
    public static boolean isPositionInRange(int offset, int positionInData) {
        boolean result = positionInData >= offset
                && (positionInData < offset + VirtualScrollUtil.QUERY_LIMIT);
        return result;
    }

    public static int calcPositionInDataToPositionInList(int offset, int position) {
        return position + offset;
    }

    public static int calcPositionInListToPositionInData(int offset, int position) {
        return position - offset;
    }
}
