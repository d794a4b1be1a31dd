/*
 * Checks that the settings list the account's policies. A required-passcode policy is added on the
 * server for a user who already has a passcode, and the test waits until the sync has stored it
 * locally. It then opens Policies in the settings and expects a list of exactly one policy and the
 * note on being affected by policies.
 */
package co.eldenor.android.messenger.management;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.passcode.PasscodeKeyboard;
import co.eldenor.android.messenger.settings.SettingsScreen;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;
import co.eldenor.stub.server.MessengerServer;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class PolicyListFragmentTest {

    @Test
    public void settingsShowTheAccountPolicies() throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        SdkContext user = AppTestSupport.logInNewUser("policy-view", "secret-1");
        // With the passcode already set the policy is met, so the main screen can be used and no
        // enforcement screen comes up.
        PasscodeKeyboard.setPasscode(user.getUserId(), "1111");
        ServerManagement.add(server, "policy_statements", user, "app_pin_code_required", "created");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings list reads the local copy, so the policy must be in the local database
        // before the screen is opened.
        AppTestSupport.waitUntil("the policy to arrive", () -> EldeNorOrm.policyStatementModelAccess()
                .getCount("base", "name = ?", new String[]{"app_pin_code_required"}) > 0);

        SettingsScreen.open(main);
        SettingsScreen.tapRow(main, "Policies");

        AppTestSupport.waitUntil("the policy list", () -> main.getTopFragment() instanceof PolicyListFragment
                && main.getTopFragment().getView() != null
                && ((ListView) main.getTopFragment().getView().findViewById(R.id.list_view)).getCount() == 1);
        assertNotNull(AppTestSupport.findText(main.getTopFragment().getView(),
                main.getString(R.string.affected_by_policies)));
    }
}
