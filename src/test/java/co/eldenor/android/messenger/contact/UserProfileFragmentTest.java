/*
 * Checks that a group member who is not one of the user's contacts can still be opened from the
 * group's member list, and that their profile shows their login. The test server is seeded
 * directly with a group created by quinn and one group_members row for each of the three users.
 * Only quinn is added to pat's contacts. The test then goes from the main screen to the group
 * profile, then to the member list, then to rex's row, and reads the name field of the profile
 * that opens. The class runs with the ShadowJobSchedulerRunningWork shadow.
 */
package co.eldenor.android.messenger.contact;

import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.groups.GroupTestSupport;
import co.eldenor.android.messenger.groups.members.GroupMemberListFragment;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class UserProfileFragmentTest {

    @Test
    public void showsGroupMemberWhoIsNoContact() throws Exception {
        // Pat is the signed-in user. Quinn and rex exist only as server accounts at this point.
        SdkContext sdk = AppTestSupport.logInNewUser("pp-pat", "secret-1");
        AppTestSupport.createUser("pp-quinn", "secret-1");
        AppTestSupport.createUser("pp-rex", "secret-1");
        // quinn (a contact of pat) made a group with pat and rex on another device.
        ObjectNode group = new ObjectMapper().createObjectNode();
        group.put("name", "Band");
        group.put("member_count", 3);
        // The creator reference holds only quinn's server _id, which id() looks up by login, so
        // quinn must be created before this line.
        group.putObject("created_by").put("_id", id("pp-quinn"));
        // addEntity returns the stored node, and its _id links every member row below to this
        // group.
        String groupId = AppTestSupport.server().addEntity("groups", group).get("_id").asText();
        for (String login : new String[]{"pp-quinn", "pp-pat", "pp-rex"}) {
            ObjectNode member = new ObjectMapper().createObjectNode();
            member.putObject("group").put("_id", groupId);
            member.putObject("user").put("_id", id(login));
            // Only quinn, the creator, is marked admin, and all three members are active.
            member.put("admin", login.equals("pp-quinn"));
            member.put("removed", false);
            AppTestSupport.server().addEntity("group_members", member);
        }
        // Rex is never added as a contact, and that is the case under test.
        AppTestSupport.addContact(sdk, "pp-quinn");
        MainActivity main = AppTestSupport.startMain();
        GroupTestSupport.openGroupProfile(main, "Band").getView().findViewById(R.id.group_member_list_button).performClick();
        AppTestSupport.waitUntil("members", () -> main.getTopFragment() instanceof GroupMemberListFragment);
        ListView members = main.getTopFragment().getView().findViewById(R.id.list_view);
        // serverToLocal returns null until the app has stored rex locally. Waiting first keeps
        // String.valueOf below from producing "null", which would match no row.
        AppTestSupport.waitUntil("rex known", () ->
                EldeNorOrm.userModelAccess().serverToLocal(sdk.getUserId(), id("pp-rex")) != null);
        String rex = String.valueOf(EldeNorOrm.userModelAccess().serverToLocal(sdk.getUserId(), id("pp-rex")));
        // Member rows are matched by local user_id, not by login, so the mapped local id is needed
        // here.
        AppTestSupport.waitUntil("rex listed", () -> AppTestSupport.rowWith(members, "user_id", rex) >= 0);

        AppTestSupport.clickRow(members, AppTestSupport.rowWith(members, "user_id", rex));

        // The name field must also be non-empty, because the fragment can be on top before its
        // fields are filled.
        AppTestSupport.waitUntil("rex's profile", () -> main.getTopFragment() instanceof UserProfileFragment
                && ((TextView) main.getTopFragment().getView().findViewById(R.id.field_user_name)).length() > 0);
        assertEquals("pp-rex", ((TextView) main.getTopFragment().getView().findViewById(R.id.field_user_name))
                .getText().toString());
    }

    /**
     * Returns the server _id of the user with this login. The user must already exist on the test
     * server.
     */
    private static String id(String login) {
        return AppTestSupport.onServer("users", "login", login).get("_id").asText();
    }
}
