/*
 * Walks the new-group flow from the group list. The new group button must start NewGroupActivity
 * for a result, and that activity is then built from the captured intent. A contact is picked by
 * search, the group is named, and create is tapped. The finished activity's result carries the
 * group id, which is checked against the local group row and the server. The result is then handed
 * back to the main activity, which should open the new group's profile.
 */
package co.eldenor.android.messenger.groups;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.contact.ContactItem;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.android.sdk.model.api.GroupModel;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class NewGroupActivityTest {

    @Test
    public void createsGroupAndOpensItsProfile() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-ned", "secret-1");
        AppTestSupport.createUser("pp-ola", "secret-1");
        AppTestSupport.addContact(sdk, "pp-ola");
        MainActivity main = AppTestSupport.startMain();
        GroupListFragment groups = GroupTestSupport.openGroupList(main);

        groups.getView().findViewById(R.id.new_group_button).performClick();
        // Robolectric records the started activity instead of launching it, so the request is
        // taken here and the activity is built from its intent below.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewGroupActivity.class.getName(), request.intent.getComponent().getClassName());
        NewGroupActivity newGroup = Robolectric.buildActivity(NewGroupActivity.class, request.intent).setup().get();

        // Pick the contact by name, then name the group.
        ((EditText) newGroup.findViewById(R.id.sdv_searchView)).setText("Test");
        ListView matches = newGroup.findViewById(R.id.contact_list_view);
        // The wait needs an adapter and a row 0 with a positive contact id, so the click lands on
        // a real search match and not an empty or placeholder row.
        AppTestSupport.waitUntil("contact found", () -> matches.getAdapter() != null
                && ((ContactItem) matches.getAdapter().getItem(0)).getContactId() > 0);
        AppTestSupport.clickRow(matches, 0);
        ((EditText) newGroup.findViewById(R.id.group_name_edittext)).setText("Hikers");
        newGroup.findViewById(R.id.fab_create_group).performClick();

        // The activity finishing marks the end of creation; only then are the result code and
        // intent read.
        AppTestSupport.waitUntil("group created", newGroup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(newGroup).getResultCode());
        Intent result = shadowOf(newGroup).getResultIntent();
        GroupModel group = EldeNorOrm.groupModelAccess().get(sdk.getUserId(),
                result.getLongExtra(NewGroupActivity.EXTRA_NEW_GROUP_ID, -1));
        assertEquals("Hikers", group.getName());
        // Two members: the picked contact and the user who created the group.
        assertEquals(Long.valueOf(2), group.getMemberCount());

        AppTestSupport.waitUntil("group on server", () -> AppTestSupport.onServer("groups", "name", "Hikers") != null);

        // Back in the list, the new group's profile is opened.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        AppTestSupport.waitUntil("new group's profile", () -> main.getTopFragment() instanceof GroupProfileFragment);
    }
}
