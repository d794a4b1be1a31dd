package co.eldenor.android.messenger.management;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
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
        assertEquals(user.getUserId(), intent.getStringExtra("sdk_user_id"));
        PolicyEnforcementActivity policies =
                Robolectric.buildActivity(PolicyEnforcementActivity.class, intent).setup().get();
        assertTrue(shadowOf(policies).clickMenuItem(R.id.action_enforce_next_policy));

        Intent setPasscode = AppTestSupport.nextStartedActivity(policies, PasscodeManagePasswordActivity.class);
        assertTrue(setPasscode.getBooleanExtra("sync_policies", false));
        PasscodeManagePasswordActivity keyboard =
                Robolectric.buildActivity(PasscodeManagePasswordActivity.class, setPasscode).setup().get();
        PasscodeKeyboard.type(keyboard, "8642");
        PasscodeKeyboard.type(keyboard, "8642");

        assertTrue(PasscodeOperations.isPasscodeEnabled(user.getUserId()));
        AppTestSupport.waitUntil("the policy to count as met", PolicyEnforcementUtils::areAllPoliciesEnforced);
        shadowOf(policies).clickMenuItem(R.id.action_enforce_next_policy);
        assertTrue(policies.isFinishing());
    }
}
