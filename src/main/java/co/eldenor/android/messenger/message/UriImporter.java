/*
 * Single-method contract for handing an image Uri to an implementing component.
 */
package co.eldenor.android.messenger.message;

import android.net.Uri;

public interface UriImporter {
    void setImageUri(Uri uri);
}
