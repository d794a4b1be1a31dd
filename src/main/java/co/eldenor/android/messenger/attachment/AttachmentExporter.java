/*
 * Extends AttachmentTransporter, so it inherits createTempFileUri, and adds an exportToUri method
 * that takes a Bitmap.
 */
package co.eldenor.android.messenger.attachment;

import android.graphics.Bitmap;

public class AttachmentExporter extends AttachmentTransporter {
    private static final String TAG = AttachmentExporter.class.getName();

    public void exportToUri(Bitmap bitmap) {
    }
}
