package co.eldenor.android.messenger.call;

import android.view.View;

/**
 * Template interface for conference call view.
 */
public interface ConferenceCallItem {
    /**
     * @return root view of the conference item to show into interface.
     */
    View getConferenceView();

    /**
     * Dispose current callItem view;
     */
    void disposeView();
}
