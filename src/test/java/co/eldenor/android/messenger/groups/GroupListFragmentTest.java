/*
 * Creates two groups with the same contact, opens the group list, filters it through the search
 * bar and opens the remaining group's profile. The search text is lower case while both names are
 * capitalised, so the count falling from two to one shows that the filter ignores case and keeps
 * only the chess group.
 */
package co.eldenor.android.messenger.groups;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.model.api.ContactModel;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class GroupListFragmentTest {

    @Test
    public void searchesGroupsAndOpensOne() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-lea", "secret-1");
        AppTestSupport.createUser("pp-max", "secret-1");
        ContactModel max = AppTestSupport.addContact(sdk, "pp-max");
        GroupTestSupport.createGroup("Chess club", max);
        GroupTestSupport.createGroup("Book club", max);
        MainActivity main = AppTestSupport.startMain();

        GroupListFragment groups = GroupTestSupport.openGroupList(main);
        ListView list = groups.getView().findViewById(R.id.list_view);
        // Both groups must be listed before searching; otherwise a count of one below could mean
        // the list had not finished loading.
        AppTestSupport.waitUntil("both groups", () -> list.getAdapter().getCount() == 2);
        ((BasicSearchBar) groups.getView().findViewById(R.id.search_bar)).setText("chess");
        AppTestSupport.waitUntil("search applied", () -> list.getAdapter().getCount() == 1);
        // The single remaining row must be index 0 and hold the chess group's name.
        assertEquals(0, AppTestSupport.rowWith(list, "name", "Chess club"));

        AppTestSupport.clickRow(list, 0);
        AppTestSupport.waitUntil("group profile", () -> main.getTopFragment() instanceof GroupProfileFragment);
        // The profile is polled until its view shows the name, since the fragment can be on top
        // before its data is bound.
        AppTestSupport.waitUntil("profile shows group", () -> "Chess club".equals(
                AppTestSupport.findText(main.getTopFragment().getView(), "Chess club").getText().toString()));
    }
}
