/*
 * Keeps one process-wide cache of typefaces keyed by asset path, which getTypeface fills lazily
 * under a lock, and applies a typeface by walking a view tree.
 */
package co.eldenor.android.messenger.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets (such as the icon font whose glyphs stand for pin, star
 * and label icons) and applies them to text views.
 */
public final class FontManager {

    private static final String TAG = FontManager.class.getName();

    /** Loaded typefaces by asset path; loading one is costly and views ask for it on every bind. */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    private FontManager() {}

    /**
     * Returns the typeface of the font asset at the given path, or null if it cannot be loaded
     * (the view then keeps its default font).
     */
    public static Typeface getTypeface(Context context, String assetPath) {
        // The lock covers both the lookup and the load, so two threads asking for the same path
        // create the typeface only once.
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                    sTypefaces.put(assetPath, typeface);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Failed to load font asset " + assetPath, e);
                }
            }
            return typeface;
        }
    }

    /**
     * Makes the view draw its text, the icon characters, with the icon typeface. For a view group
     * this applies to every text view inside it.
     */
    public static void markAsIconContainer(View view, Typeface typeface) {
        // Groups are walked recursively; views that are neither a group nor a text view are left
        // as they are.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                markAsIconContainer(group.getChildAt(i), typeface);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }
}
