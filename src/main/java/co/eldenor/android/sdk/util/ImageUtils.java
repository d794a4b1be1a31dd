package co.eldenor.android.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import co.eldenor.android.sdk.attachment.AttachmentSupport;
import co.eldenor.android.sdk.dao.EldeNorOrm;

import com.bumptech.glide.Glide;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public final class ImageUtils {

    private static final String TAG = ImageUtils.class.getName();

    private ImageUtils() {
    }

    /**
     * Decodes the image, scales it down so neither side exceeds maxSize pixels and encodes it
     * again: PNG for formats that may be transparent, JPEG otherwise. With applyExifRotation the
     * rotation recorded in the image's EXIF data (camera photos) is applied to the pixels, since
     * the re-encoded image no longer carries it. Returns null when the bytes are not a decodable
     * image.
     */
    public static byte[] loadFromByteArray(String mimeType, int maxSize, byte[] data, boolean applyExifRotation) {
        Bitmap bitmap = decodeBitmap(data, maxSize);
        if (bitmap == null) {
            return null;
        }
        if (applyExifRotation) {
            bitmap = rotate(bitmap, readExifRotation(data));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.CompressFormat format = AttachmentSupport.isTransparentImageFormat(mimeType)
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    /**
     * A GIF gives an animated GifDrawable; anything else a BitmapDrawable scaled to fit within
     * boundsDp (density-independent pixels) with its EXIF rotation applied. Returns null when the
     * bytes cannot be decoded. Blocks while a GIF decodes, so it must not run on the main thread.
     */
    public static Drawable loadDrawableFromByteArray(String mimeType, int boundsDp, byte[] data) throws InterruptedException {
        Context context = EldeNorOrm.context();
        if (AttachmentSupport.MIME_GIF.equals(mimeType)) {
            try {
                return Glide.with(context).asGif().load(data).submit().get();
            } catch (ExecutionException e) {
                Log.w(TAG, "Failed to decode GIF", e);
                return null;
            }
        }

        int maxSize = Math.round(boundsDp * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = decodeBitmap(data, maxSize);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), rotate(bitmap, readExifRotation(data)));
    }

    /**
     * Subsamples by powers of two while the longer side stays at least maxSize, then scales to
     * fit exactly.
     */
    private static Bitmap decodeBitmap(byte[] data, int maxSize) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        if (longest <= 0) {
            Log.w(TAG, "Unable to decode image bounds");
            return null;
        }

        int sampleSize = 1;
        while (longest / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            Log.w(TAG, "Unable to decode image");
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)),
                true);
    }

    private static int readExifRotation(byte[] data) {
        try {
            return new ExifInterface(new ByteArrayInputStream(data)).getRotationDegrees();
        } catch (IOException e) {
            Log.w(TAG, "Unable to read image EXIF data", e);
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
