/*
 * Filter modes for the conversation list: 0 shows all, 1 one-on-one only, 2 groups only.
 */
package co.eldenor.android.sdk.constants;

public class ConversationSortConstants {
    public static final int SORT_SHOW_ALL = 0;
    public static final int SORT_SHOW_ONE_ON_ONE = 1;
    public static final int SORT_SHOW_GROUPS = 2;
}
