/*
 * Chooses a placeholder thumbnail bitmap for an attachment from its content type, or none for
 * image and blank types. The instance method only forwards its stored resources and type to the
 * static method, which tests the type against a fixed sequence of content-type checks and decodes
 * the matching drawable resource.
 */
package co.eldenor.android.messenger.image.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.eldenor.android.sdk.attachment.AttachmentSupport;
import co.eldenor.android.sdk.util.StringUtils;
import co.eldenor.messenger.R;

public class ThumbPlaceholder {
    
    private final Resources mResources;
    
    private final String mContentType;
    
    public ThumbPlaceholder(Resources resources, String contentType) {
        mResources = resources;
        mContentType = contentType;
    }
    
    public Bitmap asBitmap() {
        return asBitmap(mResources, mContentType);
    }
    
    /**
     * The checks run in order and the first match wins; a type that matches none of them falls
     * through to icon_library. A new bitmap is decoded from resources on every call, and nothing
     * is cached here.
     */
    public static Bitmap asBitmap(Resources resources, String contentType) {
        final Bitmap bitmap;
        // Blank and image types return null without decoding anything, so callers must handle a
        // null bitmap.
        if (StringUtils.isBlank(contentType) || AttachmentSupport.isImage(contentType)) {
            bitmap = null;
        } else if (AttachmentSupport.isTextPlain(contentType)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.doc_icon_text_plain);
        } else if (AttachmentSupport.isTextRtf(contentType)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.doc_icon_text_rtf);
        } else if (AttachmentSupport.isPdfDocument(contentType)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.doc_icon_pdf);
        } else if (AttachmentSupport.isWordDocument(contentType)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.doc_icon_word);
        } else if (AttachmentSupport.isPowerPointDocument(contentType)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.doc_icon_powerpoint);
        } else if (AttachmentSupport.isExcelDocument(contentType)) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.doc_icon_excel);
        } else {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_library);
        }
        return bitmap;
    }

}
