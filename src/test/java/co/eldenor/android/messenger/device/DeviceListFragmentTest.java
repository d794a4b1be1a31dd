/*
 * Drives the own-profile screen to the device list, opens the one listed device and renames it. It
 * then checks that the new name reached both the server's client record and the local client
 * model. The user is logged in fresh, so the list is expected to hold exactly the device that this
 * login registered.
 */
package co.eldenor.android.messenger.device;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
public class DeviceListFragmentTest {

    @Test
    public void renamesThisDevice() throws Exception {
        SdkContext sdk = AppTestSupport.logInNewUser("pp-dee", "secret-1");
        MainActivity main = AppTestSupport.startMain();
        ProfileTestSupport.openOwnProfile(main).getView().findViewById(R.id.show_devices_button).performClick();
        AppTestSupport.waitUntil("devices", () -> main.getTopFragment() instanceof DeviceListFragment);
        ListView devices = main.getTopFragment().getView().findViewById(R.id.list_view);
        // A count of one is what makes row 0 the current device; any other device already on the
        // account would make the click below ambiguous.
        AppTestSupport.waitUntil("this device listed", () -> devices.getAdapter().getCount() == 1);

        AppTestSupport.clickRow(devices, 0);
        AppTestSupport.waitUntil("device profile", () -> main.getTopFragment() instanceof DeviceProfileFragment);
        View profile = main.getTopFragment().getView();
        // The version the login registered the device with, as the manifest declares it.
        assertEquals("1.22.8 (534)", ((TextView) profile.findViewById(R.id.field_app_version)).getText().toString());
        ((EditText) profile.findViewById(R.id.field_device_name)).setText("Work phone");
        // The server record is waited on, but the local read after it is a plain assert, so it
        // relies on the local client row already holding the new name once the server shows it.
        profile.findViewById(R.id.save_changes_button).performClick();

        AppTestSupport.waitUntil("name on server", () -> AppTestSupport.onServer("clients", "name", "Work phone") != null);
        assertEquals("Work phone", EldeNorOrm.clientModelAccess().get(sdk.getUserId(), sdk.getClientId()).getName());
    }
}
