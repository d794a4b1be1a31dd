package co.eldenor.android.sdk.event;

/**
 * Triggered to show or hide the call progress dialog.
 */
public class ShowCallProgressEvent {

    /**
     * true shows the dialog, false hides it.
     */
    public ShowCallProgressEvent(boolean showDialog) {
        show = showDialog;
    }

    public boolean show() {
        return show;
    }

    private boolean show;
}
