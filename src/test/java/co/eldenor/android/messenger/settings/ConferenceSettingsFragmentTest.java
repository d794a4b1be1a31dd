/*
 * Robolectric test of the Calling settings screen. Calls start off; picking a provider and then a
 * conference mode in the rows' spinners turns the per-user call function preference on. Tapping
 * Call enabled turns it off again. Preferences are read through SdkContextPrefs with the logged-in
 * user's id.
 */
package co.eldenor.android.messenger.settings;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.prefs.SdkContextPrefs;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ConferenceSettingsFragmentTest {

    @Test
    public void choosingAProviderAndModeTurnsCallsOn() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("set-calls", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Calling", ConferenceSettingsFragment.class);
        SdkContextPrefs prefs = SdkContextPrefs.getInstance();
        assertFalse(SettingsScreen.checked(main, "Call enabled"));

        // Index 1 of the Provider spinner is expected to store colibri, compared without regard to
        // case. The mode is only chosen once that provider is stored.
        spinner(main, "Provider").setSelection(1);
        AppTestSupport.waitUntil("the provider", () -> "colibri".equalsIgnoreCase(prefs.getProviderPref(user.getUserId())));
        spinner(main, "Conference mode").setSelection(0);

        // Both the stored preference and the shown checkbox must be on before the toggle is
        // tapped.
        AppTestSupport.waitUntil("calls to be on", () -> prefs.getAccountCallFunctionPref(user.getUserId())
                && SettingsScreen.checked(main, "Call enabled"));
        SettingsScreen.tapRow(main, "Call enabled");
        // This is checked right after the tap with no wait, so the tap writes the preference
        // within the click. Only the row's checkbox is waited on.
        assertFalse(prefs.getAccountCallFunctionPref(user.getUserId()));
        AppTestSupport.waitUntil("the row to follow", () -> !SettingsScreen.checked(main, "Call enabled"));
    }

    /**
     * Finds the spinner inside the row with this title. The row must be shown, or the lookup
     * throws on null.
     */
    private static Spinner spinner(MainActivity main, String row) {
        return SettingsScreen.row(main, row).findViewById(R.id.spinner);
    }
}
