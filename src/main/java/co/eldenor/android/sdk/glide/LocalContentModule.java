/*
 * Registers LocalContentLoader.StreamFactory with Glide so LocalContent models can be loaded as
 * InputStreams; append puts it after any loaders already registered for those types, and
 * applyOptions leaves the builder unchanged.
 */
package co.eldenor.android.sdk.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

public final class LocalContentModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) { }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.append(LocalContent.class, InputStream.class, new LocalContentLoader.StreamFactory());
    }
}
