/*
 * Robolectric test that a new user's first name, edited on the own profile screen and saved,
 * reaches both the local user record and the stub server's user entity.
 */
package co.eldenor.android.messenger.profile;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.ShadowJobSchedulerRunningWork;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.dao.EldeNorOrm;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobSchedulerRunningWork.class)
public class SelfProfileFragmentTest {

    @Test
    public void savesEditedName() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-dora", "secret-1");
        MainActivity main = AppTestSupport.startMain();
        View profile = ProfileTestSupport.openOwnProfile(main).getView();

        // The stored profile is shown in the editable fields, with Save off until an edit.
        EditText firstName = profile.findViewById(R.id.field_first_name);
        assertEquals("Test", firstName.getText().toString());
        assertFalse(profile.findViewById(R.id.save_changes).isEnabled());

        // Changing the field is the edit that should turn Save on, and the click follows straight
        // after it.
        firstName.setText("Dora");
        profile.findViewById(R.id.save_changes).performClick();

        // Save turning off again marks the save as finished. The local record is read with the
        // user's own id as both arguments.
        AppTestSupport.waitUntil("profile saved", () -> !profile.findViewById(R.id.save_changes).isEnabled()
                && "Dora".equals(EldeNorOrm.userModelAccess().get(sdk.getUserId(), sdk.getUserId()).getFirstName()));
        // The server check is a separate wait from the local check, so either may settle first.
        // Jackson's path() and asText() give an empty string for a missing field, so the lambda
        // does not throw while the entity lacks it.
        AppTestSupport.waitUntil("name on server", () ->
                "Dora".equals(AppTestSupport.onServer("users", "login", "pp-dora").path("first_name").asText()));
    }
}
