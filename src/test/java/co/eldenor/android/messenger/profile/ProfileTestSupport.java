/*
 * Test helper that reaches the signed-in user's own profile through the navigation drawer header
 * and returns the profile fragment once its data is on screen.
 */
package co.eldenor.android.messenger.profile;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.messenger.R;

import com.google.android.material.navigation.NavigationView;

/** Opens the user's own profile the way the user does: the drawer's header. */
public final class ProfileTestSupport {

    private ProfileTestSupport() {
    }

    /** Taps the drawer header and waits until the profile has loaded (the user name is shown). */
    public static SelfProfileFragment openOwnProfile(MainActivity main) throws InterruptedException {
        NavigationView nav = main.findViewById(R.id.left_drawer);
        AppTestSupport.useDrawer(main, () -> nav.getHeaderView(0).performClick());
        // The fragment can be on top before its data is shown, so the wait also needs a non-empty
        // user name. The instanceof check comes first, so the cast and view lookup only run on a
        // profile fragment.
        AppTestSupport.waitUntil("own profile", () -> main.getTopFragment() instanceof SelfProfileFragment
                && ((android.widget.TextView) main.getTopFragment().getView().findViewById(R.id.field_username))
                        .getText().length() > 0);
        return (SelfProfileFragment) main.getTopFragment();
    }
}
