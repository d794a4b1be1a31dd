package co.eldenor.android.sdk.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ByteArrayLoader;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A {@link ModelLoader} that loads the byte content of a {@link LocalContent}
 * and identifies the load by the content's key.
 *
 * @param <Data> The type of data the byte content is converted into.
 */
public class LocalContentLoader<Data> implements ModelLoader<LocalContent, Data> {

    private final ByteArrayLoader<Data> contentLoader;

    /**
     * Wraps Glide's byte-array loader so the actual fetch work is delegated to it.
     */
    public LocalContentLoader(ByteArrayLoader.Converter<Data> converter) {
        this.contentLoader = new ByteArrayLoader<>(converter);
    }

    /**
     * Factory for constructing {@link LocalContentLoader LocalContentLoaders} producing input streams.
     */
    public static class StreamFactory implements ModelLoaderFactory<LocalContent, InputStream> {
        @Override
        public ModelLoader<LocalContent, InputStream> build(MultiModelLoaderFactory unused) {
            return new LocalContentLoader<>(new ByteArrayLoader.Converter<InputStream>() {
                @Override
                public InputStream convert(byte[] bytes) {
                    return new ByteArrayInputStream(bytes);
                }

                @Override
                public Class<InputStream> getDataClass() {
                    return InputStream.class;
                }
            });
        }

        @Override
        public void teardown() { }
    }

    /**
     * Reuses the fetcher built for the raw bytes but swaps in the content's own key. Cache
     * identity therefore comes from that key, not from the bytes; two contents with the same key
     * share a cache entry.
     */
    @Override
    public LoadData<Data> buildLoadData(LocalContent content, int width, int height, Options options) {
        LoadData<Data> data = contentLoader.buildLoadData(content.getContent(), width, height, options);
        return new LoadData<>(content.getKey(), data.fetcher);
    }

    /**
     * Accepts every LocalContent; there is no check on the content or key.
     */
    @Override
    public boolean handles(LocalContent localContent) {
        return true;
    }
}
