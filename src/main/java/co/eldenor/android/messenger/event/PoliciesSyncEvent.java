package co.eldenor.android.messenger.event;

/**
 * Event for when data policy synchronization has completed
 */
public class PoliciesSyncEvent extends BaseEvent {

    /**
     * The event carries only the outcome, and a null exception means the sync succeeded.
     */
    public PoliciesSyncEvent(final Exception exception) {
        super.setException(exception);
    }

}
