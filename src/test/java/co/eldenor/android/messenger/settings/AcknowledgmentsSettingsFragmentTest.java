/*
 * Robolectric test that the Acknowledgments settings screen shows a link for the Otto library
 * pointing at its project page.
 */
package co.eldenor.android.messenger.settings;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AcknowledgmentsSettingsFragmentTest {

    @Test
    public void acknowledgmentsListTheLibraries() throws Exception {
        AppTestSupport.logInNewUser("set-ack", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);

        // tapRow is used here rather than openRow, which would also wait for a settings list. This
        // wait covers only the fragment and its view.
        SettingsScreen.tapRow(main, "Acknowledgments");
        AppTestSupport.waitUntil("the acknowledgments",
                () -> main.getTopFragment() instanceof AcknowledgmentsSettingsFragment
                        && main.getTopFragment().getView() != null);

        // The link's text is the library name. getUrls gives the URL spans on that text, and the
        // first one is checked.
        TextView otto = main.getTopFragment().getView().findViewById(R.id.text_otto_link);
        assertEquals("Otto", otto.getText().toString());
        assertTrue(otto.getUrls()[0].getURL().contains("square/otto"));
    }
}
