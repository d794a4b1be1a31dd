/*
 * Checks opening a label and untagging from its result screen. A labelled and synced conversation
 * shows in the tag search list. Tapping the label opens TagsFilteredResultFragment, which lists
 * the conversation by its subject. Selecting and deleting it there takes it off the list, and
 * after a sync the server's tag with that value is marked _destroy.
 */
package co.eldenor.android.messenger.tags.fragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.messenger.tags.TaggedData;
import co.eldenor.android.messenger.tags.TagsSearchFragment;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TagsFilteredResultFragmentTest {

    @Test
    public void openingALabelShowsWhatCarriesItAndUntaggingRemovesIt() throws Exception {
        SdkContext user = AppTestSupport.logInNewUser("tags-open", "secret-1");
        long conversation = TaggedData.conversation(user, "tags-open-peer", "Quarterly numbers");
        TaggedData.label(user, "finance", "conversation_id", conversation);
        AppTestSupport.sync(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.openFromDrawer(main, R.id.navigation_item_tags);
        AppTestSupport.waitUntil("the label", () -> main.getTopFragment() instanceof TagsSearchFragment
                && AppTestSupport.findText(main.getTopFragment().getView(), "finance") != null);

        TaggedData.tap(AppTestSupport.findText(main.getTopFragment().getView(), "finance"));

        // The result fragment replaces the search one later, so its type, its view (null just
        // after the switch) and its row are all polled.
        AppTestSupport.waitUntil("the tagged conversation", () -> main.getTopFragment() instanceof TagsFilteredResultFragment
                && main.getTopFragment().getView() != null
                && AppTestSupport.findText(main.getTopFragment().getView(), "Quarterly numbers") != null);

        AppTestSupport.chooseFromOptionsMenu(main, "Select");
        TaggedData.tap(AppTestSupport.findText(main.getTopFragment().getView(), "Quarterly numbers"));
        AppTestSupport.chooseFromOptionsMenu(main, "Delete");
        AppTestSupport.waitUntil("the item untagged", () -> AppTestSupport.findText(main.getTopFragment().getView(),
                "Quarterly numbers") == null);
        // The untagging is sent to the server only by this sync, after which the "finance" tag
        // record must carry _destroy.
        AppTestSupport.sync(user);
        assertTrue(AppTestSupport.onServer("tags", "value", "finance").path("_destroy").asBoolean());
    }
}
