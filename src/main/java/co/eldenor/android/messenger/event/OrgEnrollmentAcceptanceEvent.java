package co.eldenor.android.messenger.event;

/**
 * Event for when an organization enrollment acceptance has happened
 */
public class OrgEnrollmentAcceptanceEvent extends BaseEvent {

    private final long enrollmentId;

    /**
     * Construct an enrollment acceptance event
     * @param enrollmentId the enrollment id that was accepted
     * @param exception an optional possible exception to have resulted
     */
    public OrgEnrollmentAcceptanceEvent(final long enrollmentId, final Exception exception) {
        // A null exception means the acceptance succeeded. Otherwise the id names the enrollment
        // that failed.
        super.setException(exception);
        this.enrollmentId = enrollmentId;
    }

    /**
     * Get the enrollment id that was served in this enrollment acceptance failure or success
     * @return the enrollment id
     */
    public long getEnrollmentId() {
        return enrollmentId;
    }
}
