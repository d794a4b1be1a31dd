package co.eldenor.android.sdk.event;

/**
 * An event for when the conferencing provider and mode settings are updated.
 */
public class ConferencingSettingsUpdatedEvent extends BaseSdkEvent {
    private String mUpdatedProvider;
    private String mUpdatedMode;

    /**
     * Both values are stored as given; either may be null.
     */
    public ConferencingSettingsUpdatedEvent(String sdkUserId, String updatedProvider, String updatedMode) {
        super(sdkUserId);
        mUpdatedProvider = updatedProvider;
        mUpdatedMode = updatedMode;
    }

    public String getUpdatedProvider() { return mUpdatedProvider; }

    public String getUpdatedMode() { return mUpdatedMode; }

}
