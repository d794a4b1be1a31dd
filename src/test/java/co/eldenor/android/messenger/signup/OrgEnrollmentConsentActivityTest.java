/*
 * Checks that a login with a pending organization enrollment first asks for consent. A first login
 * gives the user's server id. The test then adds an organization and an approved but unaccepted
 * enrollment for that user on the stub server, logs out and logs in again, which must start
 * OrgEnrollmentConsentActivity. Accepting there finishes the screen with RESULT_OK, clears the
 * local pending state and marks the enrollment accepted on the server. The consent result, handed
 * back to LoginActivity, then makes it start MainActivity.
 */
package co.eldenor.android.messenger.signup;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.messenger.operation.UserLogoutOperation;
import co.eldenor.android.sdk.operation.OrganizationOperations;
import co.eldenor.messenger.R;
import co.eldenor.stub.server.MessengerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrgEnrollmentConsentActivityTest {

    @Test
    public void acceptsEnrollmentThenOpensMain() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        AppTestSupport.createUser("erin", "secret-5");
        // A first login gives the user's server id; the organization enrolls the user meanwhile.
        AppTestSupport.nextStartedActivity(AppTestSupport.logIn("erin", "secret-5"));
        String userId = MainApplication.getActiveUserContext().getUserId();
        ObjectMapper json = new ObjectMapper();
        // The organization is owned by its administrator, not by the user it enrolls.
        ObjectNode organization = server.addEntity("organizations", json.createObjectNode().put("name", "Example Org"));
        // This is the only enrollment the user has, with accepted false and approved true, so it
        // is the one the consent screen must list.
        ObjectNode enrollment = json.createObjectNode().put("accepted", false).put("approved", true);
        enrollment.set("organization", json.createObjectNode().put("_id", organization.get("_id").asText()));
        enrollment.set("user", json.createObjectNode().put("_id", userId));
        String enrollmentId = server.addEntity("org_enrollments", enrollment).get("_id").asText();
        // Logging out lets the next logIn run the whole login again, now with the enrollment on
        // the server.
        UserLogoutOperation.doLogoutOperation(MainApplication.getAppContext(),
                MainApplication.getActiveUserContext(), 1);

        LoginActivity login = AppTestSupport.logIn("erin", "secret-5");

        Intent consentIntent = AppTestSupport.nextStartedActivity(login);
        assertEquals(OrgEnrollmentConsentActivity.class.getName(), consentIntent.getComponent().getClassName());
        OrgEnrollmentConsentActivity consent =
                Robolectric.buildActivity(OrgEnrollmentConsentActivity.class, consentIntent).setup().get();
        ListView list = (ListView) consent.findViewById(R.id.org_enrollment_list);
        // The adapter's items are organization names, and the single enrollment sits at position
        // 0.
        assertEquals("Example Org", list.getAdapter().getItem(0));
        consent.findViewById(R.id.org_enrollment_accept_button).performClick();
        AppTestSupport.waitUntil("the consent screen to finish", consent::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertFalse(OrganizationOperations.hasUnacceptedEnrollments(MainApplication.getActiveUserContext()));
        // The acceptance reaches the server later than the local state, so the server record is
        // polled after the local check has passed.
        AppTestSupport.waitUntil("the acceptance on the server", () -> AppTestSupport
                .onServer("org_enrollments", "_id", enrollmentId).path("accepted").asBoolean());

        // Robolectric does not pass the finished screen's result back by itself. receiveResult
        // hands RESULT_OK to the login screen as if the consent screen had returned.
        shadowOf(login).receiveResult(consentIntent, Activity.RESULT_OK, null);
        Intent main = AppTestSupport.nextStartedActivity(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
