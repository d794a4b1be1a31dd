package co.eldenor.android.messenger.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import co.eldenor.android.sdk.dao.EldeNorOrm;

/**
 * CompatUtils provides Android API-specific methods in an SDK-version agnostic way
 */
public final class CompatUtils {

    /**
     * Static helpers only, so no instances are made.
     */
    private CompatUtils() {}

    @SuppressWarnings("deprecation")
    public static void setTextAppearance(final TextView view,
                                         final Context context,
                                         final int textAppearanceResId)
    {
        // Before API 23, only the overload that takes a Context exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.setTextAppearance(context, textAppearanceResId);
        } else {
            view.setTextAppearance(textAppearanceResId);
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(final String source) {
        // Legacy mode keeps the same parsing as the single-argument call used below N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Convenience method that avoids the need to call EldeNorOrm.context() in the caller
     * so long as the default Resources object is suitable
     */
    public static Drawable getDrawable(@DrawableRes int id) {
        return getDrawable(EldeNorOrm.context().getResources(), id);
    }

    /**
     * Provides access to a Drawable in an SDK-agnostic way, returning a Drawable with
     * no theme applied
     */
    public static Drawable getDrawable(Resources res, @DrawableRes int id) {
        return ResourcesCompat.getDrawable(res, id, null);
    }

    /**
     * Resolves the color against EldeNorOrm.context(), using that context's theme where the API
     * level supports it.
     */
    public static int getColor(@ColorRes int id) {
        return ContextCompat.getColor(EldeNorOrm.context(), id);
    }
}
