package co.eldenor.android.messenger.settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DeleteCachedImagesTest {

    @Test
    public void deleteCachedImagesConfirmsWithAToast() throws Exception {
        AppTestSupport.logInNewUser("set-cache", "secret-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsScreen.open(main);
        SettingsScreen.openRow(main, "Storage", DataSettingsFragment.class);

        SettingsScreen.tapRow(main, "Delete cached images");

        AppTestSupport.waitUntil("the confirmation",
                () -> ShadowToast.showedToast("Cached images deleted"));
    }
}
