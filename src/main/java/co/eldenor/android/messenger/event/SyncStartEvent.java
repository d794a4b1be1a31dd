package co.eldenor.android.messenger.event;

/**
 * Ad hoc event used to notify that sync process with server has started.
 */
public class SyncStartEvent extends BaseEvent {
}
