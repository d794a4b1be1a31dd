/*
 * Builds a media-library fixture by creating a peer account, starting a conversation with it and
 * sending a small PNG into it as an attachment. It also finds the first visible thumbnail and
 * opens that image's details screen. firstThumb walks the view tree depth-first and skips hidden
 * subtrees, so openDetails can poll it until the library has drawn a thumbnail, then click it.
 */
package co.eldenor.android.messenger.gallery;

import android.view.View;
import android.view.ViewGroup;

import co.eldenor.android.messenger.AppTestSupport;
import co.eldenor.android.messenger.main.MainActivity;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.messenger.R;

import java.util.Base64;

/** An image sent into a new conversation, and the way through the media library to it. */
public final class MediaData {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private MediaData() {
    }

    /**
     * Starts a conversation with a new account `peer` and sends the image `fileName` into it.
     * Returns the attachment's local id.
     */
    public static long sendImage(SdkContext user, String peer, String subject, String fileName)
            throws Exception {
        AppTestSupport.createUser(peer, "secret-1");
        // The contact returned by addContact is the only participant of the new conversation, so
        // each call gives a conversation of its own.
        long conversationId = AppTestSupport.startConversation(subject, "Photos",
                AppTestSupport.addContact(user, peer));
        return AppTestSupport.sendAttachment(user, conversationId, fileName, "image/png", PNG);
    }

    /** The first shown thumbnail in the media library on top, or null. */
    public static View firstThumb(MainActivity main) {
        // Both steps tolerate null because this runs inside polling waits, before a fragment or
        // its view may exist.
        View library = main.getTopFragment() == null ? null : main.getTopFragment().getView();
        return library == null ? null : findShown(library, R.id.gallery_thumb);
    }

    private static View findShown(View root, int id) {
        // A hidden or gone view ends the search down that branch, so a thumbnail inside a hidden
        // parent is never returned, even when its own visibility is VISIBLE.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Children are visited in index order and the first match is returned at once, so
            // "first" means first in depth-first layout order.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findShown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the media library from the drawer and the image's details from its thumbnail. */
    public static GalleryItemProfileFragment openDetails(MainActivity main) throws InterruptedException {
        AppTestSupport.openFromDrawer(main, R.id.navigation_item_media_library);
        AppTestSupport.waitUntil("the thumbnail", () -> main.getTopFragment() instanceof FullGalleryFragment
                && firstThumb(main) != null);
        // firstThumb is called again here and not kept from the wait, so this relies on the
        // thumbnail still being shown right after the wait passed.
        firstThumb(main).performClick();
        // The wait also needs the "Image" label and not only the fragment type, so callers receive
        // a view whose attachment data has been filled in.
        AppTestSupport.waitUntil("the details", () -> main.getTopFragment() instanceof GalleryItemProfileFragment
                && main.getTopFragment().getView() != null
                && AppTestSupport.findText(main.getTopFragment().getView(), "Image") != null);
        return (GalleryItemProfileFragment) main.getTopFragment();
    }
}
