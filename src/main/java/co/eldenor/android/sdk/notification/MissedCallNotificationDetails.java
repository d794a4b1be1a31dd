/*
 * Adds nothing to the conference-call details, which it builds from a Bundle.
 */
package co.eldenor.android.sdk.notification;

import android.os.Bundle;

public class MissedCallNotificationDetails extends ConferenceCallNotificationDetails {

    public MissedCallNotificationDetails( Bundle bundle) {
        super( bundle );
    }

}
