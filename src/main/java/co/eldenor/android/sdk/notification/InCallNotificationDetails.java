package co.eldenor.android.sdk.notification;

import android.os.Bundle;

/**
 * Details of a call the user is in, from the same bundle layout as the other conference-call
 * details.
 */
public class InCallNotificationDetails extends ConferenceCallNotificationDetails {

    public InCallNotificationDetails(Bundle bundle) {
        super(bundle);
    }
}
