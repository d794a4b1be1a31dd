/*
 * Contract for an attachment that is loaded once through load(), which moves it from PENDING to
 * LOADED or FAILED, and then exposes its content, size and thumbnails.
 */
package co.eldenor.android.sdk.attachment;

import android.graphics.Bitmap;

public interface AttachmentSource {

    public static enum LoadState {PENDING, LOADED, FAILED};

    boolean isValid();

    String getValidationError();

    LoadState load();

    LoadState getState();

    String getContentType();

    String getDescription();

    long getSize();

    byte[] getRawBytes();

    Bitmap getThumbnail();

    byte[] getThumbnailBytes();
}
