/*
 * Checks searching and bulk deletion on the tag search screen. Three labels are put on one
 * conversation and synced before MainActivity starts, so the screen opened from the drawer lists
 * them under the "Private Tags" heading. Typing "re" must keep the labels that contain it and hide
 * the other one. Selecting two rows and deleting them must remove both from the screen, and a
 * later sync must leave both marked _destroy on the server.
 */
package co.eldenor.android.messenger.tags;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.common.component.BasicSearchBar;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TagsSearchFragmentTest {

    @Test
    public void searchingLabelsNarrowsTheListAndDeletingTwoRemovesBoth() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("tags-search", "secret-1");
        long conversation = TaggedData.conversation(user, "tags-search-peer", "Release plan");
        TaggedData.label(user, "release", "conversation_id", conversation);
        TaggedData.label(user, "budget", "conversation_id", conversation);
        TaggedData.label(user, "receipts", "conversation_id", conversation);
        // The labels reach the server before the screen first loads.
        AppTestSupport.sync(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AppTestSupport.openFromDrawer(main, R.id.navigation_item_tags);
        AppTestSupport.waitUntil("the labels", () -> main.getTopFragment() instanceof TagsSearchFragment
                && shown(main, "release") && shown(main, "budget") && shown(main, "Private Tags"));

        BasicSearchBar search = main.getTopFragment().getView().findViewById(R.id.search_bar);
        // With "re", "release" and "receipts" contain the text and "budget" does not, so only
        // budget must disappear.
        search.setText("re");
        AppTestSupport.waitUntil("the search result", () -> shown(main, "release") && shown(main, "receipts")
                && !shown(main, "budget"));

        // "Select" turns taps into selection, so the two taps below mark rows instead of opening
        // them.
        AppTestSupport.chooseFromOptionsMenu(main, "Select");
        TaggedData.tap(AppTestSupport.findText(main.getTopFragment().getView(), "release"));
        TaggedData.tap(AppTestSupport.findText(main.getTopFragment().getView(), "receipts"));
        AppTestSupport.chooseFromOptionsMenu(main, "Delete");
        AppTestSupport.waitUntil("both labels deleted", () -> !shown(main, "release") && !shown(main, "receipts"));
        // The deletion is made locally first. This sync carries it to the server, where each
        // deleted tag remains with _destroy set.
        AppTestSupport.sync(user);
        assertTrue(AppTestSupport.onServer("tags", "value", "release").path("_destroy").asBoolean());
        assertTrue(AppTestSupport.onServer("tags", "value", "receipts").path("_destroy").asBoolean());
    }

    static boolean shown(MainActivity main, String text) {
        View view = main.getTopFragment().getView();
        // Returns false while the top fragment has no view yet, so it can be polled safely during
        // fragment changes.
        return view != null && AppTestSupport.findText(view, text) != null;
    }
}
