/*
 * Callbacks through which a scroll listener asks for more list rows.
 */
package co.eldenor.android.messenger.scroll;

public interface LoadMoreCallback {

    void loadMoreItems(int userScrollDirection);

    void loadAtBottom();

    void loadMoreDuringRapidScroll(int userScrollDirection);
}
