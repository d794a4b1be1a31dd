/*
 * Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageView, which no public Maven
 * repository serves. A small working view: it shows the image and crops it to its crop rectangle, which is
 * the library's initial crop window (the image inset by 10% on each side) and is drawn over the image. The
 * window cannot be dragged, and no custom XML attributes are read.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private static final float CROP_WINDOW_PADDING_RATIO = 0.1f;

    private final Paint mCropWindowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnCropImageCompleteListener mOnCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mCropWindowPaint.setStyle(Paint.Style.STROKE);
        mCropWindowPaint.setColor(Color.WHITE);
        mCropWindowPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mOnCropImageCompleteListener = listener;
    }

    /**
     * Crops the shown image to the crop rectangle; the listener gets the result on the main thread.
     */
    public void getCroppedImageAsync() {
        // The bitmap is cut on the calling thread and only the listener call is posted, whereas
        // the library crops in a background task.
        CropResult result;
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            result = new CropResult(null, new IllegalStateException("No image to crop"));
        } else {
            try {
                Rect crop = getCropRect(bitmap);
                result = new CropResult(Bitmap.createBitmap(bitmap, crop.left, crop.top,
                        crop.width(), crop.height()), null);
            } catch (RuntimeException e) {
                result = new CropResult(null, e);
            }
        }

        final CropResult cropResult = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no listener set, the result is dropped here, whereas the library's
                // getCroppedImageAsync throws IllegalArgumentException when none is set.
                if (mOnCropImageCompleteListener != null) {
                    mOnCropImageCompleteListener.onCropImageComplete(CropImageView.this, cropResult);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            RectF window = new RectF(getCropRect(bitmap));
            getImageMatrix().mapRect(window);
            window.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(window, mCropWindowPaint);
        }
    }

    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static Rect getCropRect(Bitmap bitmap) {
        int dx = (int) (bitmap.getWidth() * CROP_WINDOW_PADDING_RATIO);
        int dy = (int) (bitmap.getHeight() * CROP_WINDOW_PADDING_RATIO);
        return new Rect(dx, dy, bitmap.getWidth() - dx, bitmap.getHeight() - dy);
    }

    public interface OnCropImageCompleteListener {

        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * Only the cropped bitmap and the error are kept, whereas the library's result also gives the
     * original image, URIs and the crop rectangle.
     */
    public static class CropResult {

        private final Bitmap mBitmap;
        private final Exception mError;

        CropResult(Bitmap bitmap, Exception error) {
            mBitmap = bitmap;
            mError = error;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public Exception getError() {
            return mError;
        }
    }
}
