package co.eldenor.android.sdk.event;

/**
 * Triggered to close the currently open call view.
 */
public class RemoveCallViewEvent {
}
