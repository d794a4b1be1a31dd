/*
 * Robolectric test that tapping Appear in global search results in the Privacy settings flips the
 * searchable flag on the user's own local record, and that the row's checkbox follows.
 */
package co.eldenor.android.messenger.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsFragmentTest {

    @Test
    public void tappingGlobalSearchFlipsSearchable() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("set-privacy", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Privacy", PrivacySettingsFragment.class);
        String row = "Appear in global search results";
        // The current state is taken from the checkbox, so the test works from either starting
        // value.
        boolean before = SettingsScreen.checked(main, row);

        SettingsScreen.tapRow(main, row);

        // Boolean.valueOf(...).equals keeps the wait from throwing while getSearchable still
        // returns null. A null simply does not match.
        AppTestSupport.waitUntil("the profile update", () -> Boolean.valueOf(!before).equals(
                EldeNorOrm.userModelAccess().get(user.getUserId(), user.getUserId()).getSearchable()));
        AppTestSupport.waitUntil("the row to follow", () -> SettingsScreen.checked(main, row) == !before);
    }
}
