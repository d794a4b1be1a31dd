/*
 * Accepts an organization enrollment for the active user through the SDK. It then gives the base
 * class an OrgEnrollmentAcceptanceEvent to post, carrying the enrollment id and any recorded
 * failure.
 */
package co.eldenor.android.messenger.operation;

import android.util.Log;

import co.eldenor.android.messenger.event.OrgEnrollmentAcceptanceEvent;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.callback.OperationCallback;
import co.eldenor.android.sdk.operation.OrganizationOperations;

public final class OrgEnrollmentAcceptanceOperation extends BaseOperation<Void> {

    private static final String TAG =
            OrgEnrollmentAcceptanceOperation.class.getName();

    private final long mEnrollmentId;

    private OrgEnrollmentAcceptanceOperation(MainApplication application, long enrollmentId,
                                             OperationCallback callback) {
        super(application, callback);
        mEnrollmentId = enrollmentId;
    }

    public static OrgEnrollmentAcceptanceOperation execute(MainApplication application,
                                                           long enrollmentId,
                                                           OperationCallback callback) {
        final OrgEnrollmentAcceptanceOperation operation =
                new OrgEnrollmentAcceptanceOperation(application, enrollmentId, callback);
        operation.execute();
        return operation;
    }

    @Override
    public Void doInBackground(String... strings) {
        try {
            OrganizationOperations.acceptEnrollment(MainApplication.getActiveUserContext(),
                    mEnrollmentId);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is only logged and no exception is recorded, so the
            // event goes out with a null exception, just as on success.
            Log.e(TAG, "Failed to accept org enrollment", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to accept org enrollment", e);
            // Other failures are replaced by a generic RuntimeException with a retry message, so
            // the original cause reaches only the log.
            setException(new RuntimeException("Failed to reach server. Please try again"));
        }
        return null;
    }

    @Override
    public void onPostExecute(Void o) {
        // The event is built from whatever exception doInBackground left behind, and it is set
        // before the call to super.onPostExecute.
        setEventToPost(new OrgEnrollmentAcceptanceEvent(mEnrollmentId, getException()));
        super.onPostExecute(o);
    }
}
