/*
 * Loads avatar bitmaps through the active user context and shows them as circular images. Each
 * Long key is read either as a user ID or as an avatar ID, depending on a flag. A container view,
 * if given, holds a short-name TextView that is shown only when no bitmap is available. Which
 * constructor is used decides whether a failed load hides the image view.
 */
package co.eldenor.android.messenger.image.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import co.eldenor.android.messenger.cache.AvatarCache;
import co.eldenor.android.messenger.main.MainApplication;
import co.eldenor.android.sdk.context.SdkContext;
import co.eldenor.android.sdk.operation.AvatarOperations;
import co.eldenor.messenger.R;

public class AvatarWorker extends AbstractImageWorker<Long, Bitmap> {
    private static final String TAG = AvatarWorker.class.getCanonicalName();

    /**
     * True only with the constructor that takes no loading image, so a failure with a loading
     * image keeps that image visible.
     */
    private boolean mHideOnFailure;
    /**
     * False by default, so keys are treated as user IDs.
     */
    private boolean mUseAvatarIdsAsKey;

    public AvatarWorker(Context context, AvatarCache cache) {
        super(context, cache, null);
        mHideOnFailure = true;
    }

    public AvatarWorker(Context context, AvatarCache cache, Bitmap defaultLoadingImage) {
        super(context, cache, defaultLoadingImage);
        mHideOnFailure = false;
    }

    /*
     * Used to modify what key should be used to fetch / put data
     * into the cache. The default is to use user IDs as the key.
     */
    public void useAvatarIdsAsKey(boolean useAvatarIds) {
        mUseAvatarIdsAsKey = useAvatarIds;
    }

    @Override
    public Bitmap loadOriginal(Long key) {
        final SdkContext sdkContext = MainApplication.getActiveUserContext();

        // With no active user the result is null, which render treats as a failure.
        if (sdkContext == null) {
            Log.w(TAG, "Active user context is null");
            return null;
        }

        if (mUseAvatarIdsAsKey) {
            return AvatarOperations.getBitmapForAvatar(sdkContext, key);
        } else {
            return AvatarOperations.getLatestBitmapForUser(sdkContext, key);
        }
    }

    @Override
    public void render(Long userId, ImageView imageView, View container, Bitmap bitmap, boolean fadeIn) {
        if (bitmap != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), bitmap);
            drawable.setCircular(true);
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(View.VISIBLE);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else if (mHideOnFailure) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        }

        if (container != null) {
            // Assumes the container holds this TextView; the initials show only when there is no
            // bitmap.
            TextView shortName = (TextView) container.findViewById(R.id.conversation_details_namepic_shortname);
            shortName.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        }
    }
}
