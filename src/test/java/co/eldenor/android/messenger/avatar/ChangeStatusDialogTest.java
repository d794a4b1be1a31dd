/*
 * Tests that choosing "away" in the status dialog opened from the own profile is stored locally,
 * reaches the server and is shown on the profile. The item is found by its status rather than a
 * fixed position. The adapter's own row view is passed to performItemClick, so the list's click
 * listener gets the same arguments a tap would give it. The test waits for the local user model
 * first, then for the server's users entity with login pp-erin, and only then reads the label.
 */
package co.eldenor.android.messenger.avatar;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.profile.ProfileTestSupport;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class ChangeStatusDialogTest {

    @Test
    public void setsStatusFromOwnProfile() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-erin", "secret-1");
        MainActivity main = AppTestSupport.startMain();
        View profile = ProfileTestSupport.openOwnProfile(main).getView();

        profile.findViewById(R.id.title_status).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView statuses = dialog.findViewById(R.id.dialog_change_status_list);
        int position = 0;
        // If no item has the status "away", getItem runs past the end and the test fails with an
        // exception.
        while (!"away".equals(((AvatarStatusItem) statuses.getAdapter().getItem(position)).getStatus())) {
            position++;
        }
        View row = statuses.getAdapter().getView(position, null, statuses);
        // The position is also passed as the row id.
        statuses.performItemClick(row, position, position);

        AppTestSupport.waitUntil("status saved", () ->
                "away".equals(EldeNorOrm.userModelAccess().get(sdk.getUserId(), sdk.getUserId()).getStatus()));
        AppTestSupport.waitUntil("status on server", () ->
                "away".equals(AppTestSupport.onServer("users", "login", "pp-erin").path("status").asText()));
        TextView shown = profile.findViewById(R.id.title_status_name);
        assertEquals("Away", shown.getText().toString());
    }
}
