/*
 * Drives the Storage screen's "Message retention length" row in Robolectric. Each test logs a new
 * user in, opens Storage through SettingsScreen, and polls with AppTestSupport.waitUntil until the
 * row's text settles and, for the dialog, until its list is visible. One test picks a length and
 * checks the stored maximum age. The other two first add a maximum-age policy statement on the
 * stub server, then check the offered lengths or the row's text.
 */
package co.eldenor.android.messenger.settings.dialog;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.management.ServerManagement;
import co.eldenor.android.messenger.settings.DataSettingsFragment;
import co.eldenor.android.messenger.settings.SettingsScreen;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.stub.server.MessengerServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class MessageRetentionLengthDialogTest {

    /**
     * SettingsScreen.dialogList finds the dialog's list under this tag in every test.
     */
    private static final String TAG = MessageRetentionLengthDialog.class.getSimpleName();

    @Test
    public void choosingOneDayKeepsMessagesForADay() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("set-retention", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);
        String row = "Message retention length";
        // Waiting for "Set: Forever" proves the fragment has read the saved length before the tap,
        // so the later change to "1 day" is the dialog's doing.
        AppTestSupport.waitUntil("the saved length", () -> "Set: Forever".equals(SettingsScreen.value(main, row)));

        SettingsScreen.tapRow(main, row);
        // The dialog appears some time after the tap, so the null check comes first and the list
        // is used only once it is visible.
        AppTestSupport.waitUntil("the offered lengths", () -> SettingsScreen.dialogList(main, TAG) != null
                && SettingsScreen.dialogList(main, TAG).getVisibility() == View.VISIBLE);
        ListView lengths = SettingsScreen.dialogList(main, TAG);
        // populateItems makes the item views that findIndexOfItemContainingText then searches for
        // the "1 day" label.
        shadowOf(lengths).populateItems();
        shadowOf(lengths).performItemClick(shadowOf(lengths).findIndexOfItemContainingText("1 day"));

        AppTestSupport.waitUntil("the new length", () -> "Set: 1 day".equals(SettingsScreen.value(main, row)));
        // The choice is stored in seconds per user and client: 24 * 60 * 60 = 86400 for one day,
        // boxed to Long to compare with getUserMaxAge.
        assertEquals(Long.valueOf(24 * 60 * 60), EldeNorOrm.clientModelAccess()
                .getUserMaxAge(user.getUserId(), user.getClientId()));
    }

    /**
     * With an administrator's maximum message age, only shorter lengths or the maximum itself are
     * offered; keeping messages forever is not.
     */
    @Test
    public void aMaximumAgePolicyLimitsTheChoices() throws Exception {
        // 30 * 24 * 60 * 60 = 2592000 seconds, passed as text the way the policy statement carries
        // it; the row names it "1 month".
        MainActivity main = openStorageWithMaximumAge("retention-policy", String.valueOf(30 * 24 * 60 * 60));
        String row = "Message retention length";
        // endsWith is used because the policy length comes at the end of the row's text, after the
        // user's own setting.
        AppTestSupport.waitUntil("the policy length", () -> SettingsScreen.value(main, row).endsWith("Policy length: 1 month"));

        SettingsScreen.tapRow(main, row);
        AppTestSupport.waitUntil("the offered lengths", () -> SettingsScreen.dialogList(main, TAG) != null
                && SettingsScreen.dialogList(main, TAG).getVisibility() == View.VISIBLE);
        ListAdapter offered = SettingsScreen.dialogList(main, TAG).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < offered.getCount(); i++) {
            labels.add(offered.getItem(i).toString());
        }
        // Lengths up to 2592000 seconds remain and "Forever" is gone; comparing the whole list
        // also pins their order.
        assertEquals(Arrays.asList("1 day", "7 days", "1 month"), labels);
    }

    /** A maximum age that is not a number is no policy: the row shows the saved length alone. */
    @Test
    public void anUnreadableMaximumAgeIsNoPolicy() throws Exception {
        // "a month" cannot be read as a number of seconds.
        MainActivity main = openStorageWithMaximumAge("retention-unreadable", "a month");
        // Exact equality, not endsWith: the row has no policy part at all, only the saved
        // "Forever".
        AppTestSupport.waitUntil("the saved length", () -> "Set: Forever".equals(
                SettingsScreen.value(main, "Message retention length")));
    }

    /** A new user whose administrator set this maximum message age, on Storage once the policy arrived. */
    private static MainActivity openStorageWithMaximumAge(String login, String maximumAge) throws Exception {
        MessengerServer server = AppTestSupport.startServer();
        SdkContext user = AppTestSupport.logInNewUser(login, "secret-1");
        // The statement is added on the server before MainActivity starts, so the app has to fetch
        // it; its name is the one the local count below waits for.
        ServerManagement.add(server, "policy_statements", user, "client_data_max_age_of_messages", "created",
                maximumAge);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening Storage before the statement is stored locally would show the row without a
        // policy, so this wait comes first.
        AppTestSupport.waitUntil("the policy to arrive", () -> EldeNorOrm.policyStatementModelAccess()
                .getCount("base", "name = ?", new String[]{"client_data_max_age_of_messages"}) > 0);

        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);
        return main;
    }
}
