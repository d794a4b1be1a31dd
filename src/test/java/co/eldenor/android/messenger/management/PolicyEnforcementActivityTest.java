/*
 * Checks how administrator policies are enforced on the policy screen that the main screen starts.
 * A required passcode is met by setting a passcode through the passcode screen, after which the
 * next-policy menu item finishes the screen. A maximum lock interval, with a passcode already set,
 * offers only intervals up to the maximum. Policies are added on the server as "created" before
 * the main screen starts, so that the sync brings them in.
 */
package co.eldenor.android.messenger.management;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.passcode.AbstractAppLock;
import co.eldenor.android.messenger.passcode.PasscodeKeyboard;
import co.eldenor.android.messenger.passcode.PasscodeManagePasswordActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.PasscodeOperations;
import co.eldenor.messenger.R;
import co.eldenor.stub.server.MessengerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class PolicyEnforcementActivityTest {

    @Test
    public void aRequiredPasscodeIsMetBySettingOne() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        SdkContext user = AppTestSupport.logInNewUser("policy-pin", "secret-1");
        ServerManagement.add(server, "policy_statements", user, "app_pin_code_required", "created");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = AppTestSupport.nextStartedActivity(main, PolicyEnforcementActivity.class);
        // The policy screen is started for this user, identified by the "sdk_user_id" extra.
        assertEquals(user.getUserId(), intent.getStringExtra("sdk_user_id"));
        PolicyEnforcementActivity policies =
                Robolectric.buildActivity(PolicyEnforcementActivity.class, intent).setup().get();
        assertTrue(shadowOf(policies).clickMenuItem(R.id.action_enforce_next_policy));

        Intent setPasscode = AppTestSupport.nextStartedActivity(policies, PasscodeManagePasswordActivity.class);
        // The passcode screen is asked to sync policies, so setting the passcode counts toward the
        // policy.
        assertTrue(setPasscode.getBooleanExtra("sync_policies", false));
        PasscodeManagePasswordActivity keyboard =
                Robolectric.buildActivity(PasscodeManagePasswordActivity.class, setPasscode).setup().get();
        // The same four digits go in twice before the passcode counts as enabled.
        PasscodeKeyboard.type(keyboard, "8642");
        PasscodeKeyboard.type(keyboard, "8642");

        assertTrue(PasscodeOperations.isPasscodeEnabled(user.getUserId()));
        // Policies count as met only after an asynchronous update, so the test polls; once they
        // are met the next-policy item has nothing left and the screen finishes.
        AppTestSupport.waitUntil("the policy to count as met", PolicyEnforcementUtils::areAllPoliciesEnforced);
        shadowOf(policies).clickMenuItem(R.id.action_enforce_next_policy);
        assertTrue(policies.isFinishing());
    }

    /**
     * A maximum lock interval set by the administrator: with a passcode already set only the
     * interval is asked, and only intervals up to the maximum are offered.
     */
    @Test
    public void onlyIntervalsUpToTheMaximumAreOffered() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        SdkContext user = AppTestSupport.logInNewUser("policy-timeout", "secret-1");
        AbstractAppLock lock = PasscodeKeyboard.setPasscode(user.getUserId(), "1111");
        // The current interval of 600 is above the policy's maximum of "300", so the policy is not
        // met at start and has to be enforced.
        lock.setPasswordInterval(600);
        ServerManagement.add(server, "policy_statements", user, "app_pin_code_timeout", "created", "300");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = AppTestSupport.nextStartedActivity(main, PolicyEnforcementActivity.class);
        PolicyEnforcementActivity policies =
                Robolectric.buildActivity(PolicyEnforcementActivity.class, intent).setup().get();
        shadowOf(policies).clickMenuItem(R.id.action_enforce_next_policy);

        AlertDialog intervals = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] offered = shadowOf(intervals).getItems();
        // The maximum of 300 seconds shows as the sixth and last item, "After 5 minutes"; nothing
        // longer is offered.
        assertEquals(6, offered.length);
        assertEquals("After 5 minutes", offered[5].toString());
        shadowOf(intervals).clickOnItem(4);

        // Picking the fifth item, index 4, sets 120, so the chosen interval is stored in seconds
        // and is below the 300 maximum.
        assertEquals(120, lock.getPasswordInterval());
        AppTestSupport.waitUntil("the policy to count as met", PolicyEnforcementUtils::areAllPoliciesEnforced);
    }
}
