/*
 * Adds a contact through the directory search, from the contact list's floating button to the
 * server record. Robolectric only records the started intent, so ContactSearchActivity is built
 * from it by hand. The login is typed into the search bar, the first result is tapped and the
 * prompt is confirmed. The found user's local and server ids are then looked up. The wait needs a
 * server contact for that user owned by the logged-in user, and the local row must be a messaging
 * contact.
 */
package co.eldenor.android.messenger.contact;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ContactSearchActivityTest {

    @Test
    public void addsContactFoundInDirectory() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-hal", "secret-1");
        AppTestSupport.createUser("pp-ivy", "secret-1");
        MainActivity main = AppTestSupport.startMain();
        AppTestSupport.openFromDrawer(main, R.id.navigation_item_contacts);
        AppTestSupport.waitUntil("contact list", () -> main.getTopFragment() instanceof ContactListFragment);

        main.getTopFragment().getView().findViewById(R.id.fab_new_contact).performClick();
        Intent started = AppTestSupport.nextStartedActivity(main);
        // Built from the recorded intent so any extras MainActivity put into it reach the search
        // screen.
        ContactSearchActivity search = Robolectric.buildActivity(ContactSearchActivity.class, started).setup().get();
        ((BasicSearchBar) search.findViewById(R.id.search_bar)).setText("pp-ivy");
        ListView results = search.findViewById(R.id.contacts);
        // Waits for a non-null adapter with at least one row; row 0 is then taken as the match for
        // pp-ivy.
        AppTestSupport.waitUntil("directory result", () -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        AppTestSupport.clickRow(results, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The search activity finishing is the signal that the add completed on the device.
        AppTestSupport.waitUntil("contact added", search::isFinishing);
        // The local user row found by login gives the local id for the contact query and, through
        // it, the server id for the server check.
        long ivyId = EldeNorOrm.userModelAccess().getFirst(sdk.getUserId(), null, "login = ?",
                new String[]{"pp-ivy"}, null).getLocalId();
        String ivyOid = EldeNorOrm.userModelAccess().get(sdk.getUserId(), ivyId).getId();
        AppTestSupport.waitUntil("contact on server", () -> {
            for (com.fasterxml.jackson.databind.node.ObjectNode c : AppTestSupport.server().entities("contacts")) {
                // Both user and owner must match, and the owner is compared with getUserId, which
                // this code treats as the server id.
                if (ivyOid.equals(c.path("user").path("_id").asText())
                        && sdk.getUserId().equals(c.path("owner").path("_id").asText())) {
                    return true;
                }
            }
            return false;
        });
        // Only a row for that user with the messaging contact flag set counts.
        assertNotNull(EldeNorOrm.contactModelAccess().getFirst(sdk.getUserId(), null,
                "user_id = ? AND messaging_contact = 1", new String[]{String.valueOf(ivyId)}, null));
    }
}
