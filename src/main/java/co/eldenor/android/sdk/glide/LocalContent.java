package co.eldenor.android.sdk.glide;

import com.bumptech.glide.load.Key;

/**
 * A model holding byte array content together with the {@link Key}
 * used to identify it when loading.
 */
public class LocalContent {

    private final Key key;
    private final byte[] content;

    /**
     * The array is stored as given, so later changes to it by the caller are seen here.
     */
    public LocalContent(Key key, byte[] content) {
        this.key = key;
        this.content = content;
    }

    public Key getKey() {
        return key;
    }

    public byte[] getContent() {
        return content;
    }

}
