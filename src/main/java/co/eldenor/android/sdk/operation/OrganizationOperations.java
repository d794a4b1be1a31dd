package co.eldenor.android.sdk.operation;

import android.util.Log;

import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.OrgEnrollmentModel;
import co.eldenor.android.sdk.util.ArgUtils;
import co.eldenor.android.sdk.util.CollectionUtils;
import co.eldenor.client.api.ApiSyncChangeSet;
import co.eldenor.client.api.ApiSyncResponse;
import co.eldenor.client.api.exception.DeprecatedClientVersionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provide operations on organizations
 */
public class OrganizationOperations extends BaseOperations {

	public static final String TAG = OrganizationOperations.class.getName();

	//========================================================
    // Static Functions
    //========================================================

	public static void syncEnrollments(SdkContext sdkContext) {

		// Fetches enrollment data from the server and saves it locally; any failure is logged and
		// rethrown unchecked, so callers must handle it.
		try {

			// Fetch enrollment data from server and save to local repo
			doSyncEnrollments(sdkContext);

		} catch (Exception ex) {
			Log.e(TAG, "Failed to sync org enrollments", ex);

			// Rethrow deprecated client errors as such
			if (ex instanceof DeprecatedClientVersionException) {
				// The rethrow replaces the original exception with a new one of the same type
				// carrying only its message, so callers can still catch the deprecated-client case
				// on its own.
				throw new DeprecatedClientVersionException(ex.getMessage());
			}

			// Every other failure becomes a plain RuntimeException with a fixed message; the cause
			// is only in the log above, not chained.
			throw new RuntimeException("Failed to sync organization enrollments");
		}
	}

	public static boolean hasUnacceptedEnrollments(SdkContext context) {
		// True when at least one stored enrollment for the user does not have accepted equal to 1;
		// a null accepted value also counts as unaccepted.
		return (EldeNorOrm.orgEnrollmentModelAccess().getCount(
                context.getUserId(),
                "accepted != 1",
                null) > 0);
	}
	public static void acceptEnrollment(SdkContext sdkContext, long enrollmentId) {

		// Fetch enrollment from repo
		final OrgEnrollmentModel enrollment = EldeNorOrm.orgEnrollmentModelAccess().get(
                sdkContext.getUserId(),
                enrollmentId);
		// The enrollment must exist locally; accepting an id that was never synced or was removed
		// fails here instead of posting to the server.
		ArgUtils.check(enrollment != null, "Enrollment no longer available");

		// Bail if already accepted
		if (Boolean.TRUE.equals(enrollment.getAccepted())) {
			Log.w(TAG, "Org enrollment has already been accepted");
			return;
		}

		// Clone the enrollment and updated the accepted value
		OrgEnrollmentModel updatedEnrollment = new OrgEnrollmentModel();
		// Only id, ref and the accepted flag are copied, so the change set sent to the server
		// carries just these fields.
		updatedEnrollment.setId(enrollment.getId());
		updatedEnrollment.setRef(enrollment.getRef());
		updatedEnrollment.setAccepted(Boolean.TRUE);

		// Create change set containing the updated enrollment and post to server
		final ApiSyncChangeSet changeSet = new ApiSyncChangeSet();
		changeSet.setOrgEnrollments(Collections.singletonList(EldeNorOrm.orgEnrollmentModelAccess().toParent(updatedEnrollment)));

		final ApiSyncChangeSet responseChangeSet = SyncOperations.postViaSync(sdkContext, changeSet);

		// Create and save enrollments based on response
		List<OrgEnrollmentModel> enrollments = new ArrayList<OrgEnrollmentModel>();
		// The local copy is saved even when the response holds no enrollments, so the accepted
		// state is stored regardless of what the server echoes back.
		enrollments.add(updatedEnrollment);
		if (!CollectionUtils.isEmpty(responseChangeSet.getOrgEnrollments())) {
			enrollments.addAll(EldeNorOrm.orgEnrollmentModelAccess().fromParent(responseChangeSet.getOrgEnrollments()));
		}
		EldeNorOrm.orgEnrollmentModelAccess().save(sdkContext.getUserId(), enrollments);

		Log.i(TAG, "Org enrollment accepted by user");
	}

	//========================================================
    // Private Static Functions
    //========================================================

	private static void doSyncEnrollments(SdkContext sdkContext) {

		// Perform full sync and get response
		final ApiSyncResponse syncResponse = SyncOperations.getFullSyncResponse(sdkContext, "organizations,org_enrollments");
		// Individually save all change sets which contain enrollment changes
		if (CollectionUtils.isNotEmpty(syncResponse.getChangeSets())) {
			// Change sets are saved one at a time and null entries are skipped; a response with no
			// change sets saves nothing.
			for (ApiSyncChangeSet changeSet : syncResponse.getChangeSets()) {
				if (changeSet != null) {
					SyncOperations.saveOrganizationData(sdkContext.getUserId(), changeSet, false);
				}
			}
		}
	}
}
