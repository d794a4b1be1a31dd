/*
 * Test helpers that drive MainActivity's settings screens by visible row titles. open and openRow
 * move between screens and wait for the new fragment's list_settings list. tapRow clicks a row,
 * and row, value, info and checked read what a row shows. Every lookup goes through list, which
 * returns null until the top fragment has a view, so conditions passed to AppTestSupport.waitUntil
 * can poll before the screen exists. dialogList and findList reach lists inside dialog fragments,
 * which sit outside the fragment's own view.
 */
package co.eldenor.android.messenger.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.messenger.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the settings screens as a user does: the drawer's Settings item, then rows by title.
 */
public final class SettingsScreen {

    private SettingsScreen() {
    }

    /** Picks Settings in the drawer and waits for the settings list. */
    public static MainSettingsFragment open(MainActivity main) throws InterruptedException {
        // The drawer item alone is not enough. The wait also needs the settings list in the new
        // fragment's view.
        AppTestSupport.openFromDrawer(main, R.id.navigation_item_settings);
        AppTestSupport.waitUntil("the settings list",
                () -> main.getTopFragment() instanceof MainSettingsFragment && list(main) != null);
        return (MainSettingsFragment) main.getTopFragment();
    }

    /** Taps the row with this title in the settings screen on top. */
    public static void tapRow(MainActivity main, String title) throws InterruptedException {
        // Waits until a row containing the title is shown, then clicks the first item whose text
        // contains it. assertTrue fails if no item click listener handled the click.
        AppTestSupport.waitUntil("row " + title, () -> row(main, title) != null);
        assertTrue(shadowOf(list(main)).performItemClick(
                shadowOf(list(main)).findIndexOfItemContainingText(title)));
    }

    /** Opens the settings row that leads to a sub-screen and waits for that screen's list. */
    public static <T> T openRow(MainActivity main, String title, Class<T> screen) throws InterruptedException {
        tapRow(main, title);
        AppTestSupport.waitUntil(title + " screen",
                () -> screen.isInstance(main.getTopFragment()) && list(main) != null);
        // The cast cannot fail, because the wait above proved the top fragment is an instance of
        // screen.
        return screen.cast(main.getTopFragment());
    }

    /** The shown row with this title, or null. */
    public static View row(MainActivity main, String title) {
        ListView list = list(main);
        if (list == null) {
            return null;
        }
        // populateItems has Robolectric build the adapter's item views, so their text can be
        // searched before a real layout pass.
        shadowOf(list).populateItems();
        // Matching is by contained text and returns the first match, so a title must not be part
        // of an earlier row's text.
        return shadowOf(list).findItemContainingText(title);
    }

    /** The value text shown under the row's title. */
    public static String value(MainActivity main, String title) {
        // value, info and checked neither wait nor check for null. The row must be on screen and
        // hold a view with the given id, or they throw.
        return ((TextView) row(main, title).findViewById(R.id.value)).getText().toString();
    }

    public static String info(MainActivity main, String title) {
        return ((TextView) row(main, title).findViewById(R.id.info)).getText().toString();
    }

    public static boolean checked(MainActivity main, String title) {
        return ((CheckBox) row(main, title).findViewById(R.id.checkbox)).isChecked();
    }

    public static ListView list(MainActivity main) {
        // getView is null until the fragment has created its view, and there may be no top
        // fragment at all. Both cases give null here.
        return main.getTopFragment() == null || main.getTopFragment().getView() == null ? null
                : main.getTopFragment().getView().findViewById(R.id.list_settings);
    }

    /** The list shown in the dialog fragment with this tag, or null while it is not shown. */
    public static ListView dialogList(MainActivity main, String tag) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // getDialog is null until the dialog fragment has built its dialog. The list is then found
        // under the window's decor view.
        return dialog == null || dialog.getDialog() == null ? null
                : findList(dialog.getDialog().getWindow().getDecorView());
    }

    /** The first ListView under root (a dialog's list), or null. */
    public static ListView findList(View root) {
        // The search is depth first in child order. It returns the root itself if it is a
        // ListView, otherwise the first ListView found in its subtrees.
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
