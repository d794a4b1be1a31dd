package co.eldenor.android.sdk.event;

/**
 * Triggered to close the call progress dialog.
 */
public class RemoveCallProgressDialogEvent {
}
