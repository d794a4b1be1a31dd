package co.eldenor.android.sdk.event;

/**
 * Event carrying the id of a newly created call transaction.
 */
public class CallTransactionCreatedEvent {

    /**
     * A plain event, not tied to any SDK user.
     */
    public CallTransactionCreatedEvent(Long transactionId) {
        mTransactionId = transactionId;
    }

    public Long getTransactionId() {
        return mTransactionId;
    }
    private Long mTransactionId;
}
