package co.eldenor.android.messenger.settings.dialog;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.settings.DataSettingsFragment;
import co.eldenor.android.messenger.settings.SettingsScreen;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageRetentionLengthDialogTest {

    private static final String TAG = MessageRetentionLengthDialog.class.getSimpleName();

    @Test
    public void choosingOneDayKeepsMessagesForADay() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("set-retention", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);
        String row = "Message retention length";
        AppTestSupport.waitUntil("the saved length", () -> "Set: Forever".equals(SettingsScreen.value(main, row)));

        SettingsScreen.tapRow(main, row);
        AppTestSupport.waitUntil("the offered lengths", () -> SettingsScreen.dialogList(main, TAG) != null
                && SettingsScreen.dialogList(main, TAG).getVisibility() == View.VISIBLE);
        ListView lengths = SettingsScreen.dialogList(main, TAG);
        shadowOf(lengths).populateItems();
        shadowOf(lengths).performItemClick(shadowOf(lengths).findIndexOfItemContainingText("1 day"));

        AppTestSupport.waitUntil("the new length", () -> "Set: 1 day".equals(SettingsScreen.value(main, row)));
        assertEquals(Long.valueOf(24 * 60 * 60), EldeNorOrm.clientModelAccess()
                .getUserMaxAge(user.getUserId(), user.getClientId()));
    }
}
