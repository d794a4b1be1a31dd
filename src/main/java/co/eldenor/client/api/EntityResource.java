/*
 * Adapts an entity that exposes content and a file name to Spring's Resource type, so it can be
 * sent as a multipart upload part. The entity is fixed at construction. Each getInputStream call
 * goes back to entity.getContent() instead of keeping a stream here.
 */
package co.eldenor.client.api;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.AbstractResource;

/**
 * Multipart part for an entity's binary content: the entity's content stream, sent under the
 * entity's file name.
 */
public class EntityResource<T extends Transferrable> extends AbstractResource {

    private final T entity;

    public EntityResource(T entity) {
        this.entity = entity;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return entity.getContent().getInputStream();
    }

    @Override
    public String getFilename() {
        // A non-null name lets the multipart writer send this part as a file with that file name.
        return entity.getFileName();
    }

    /**
     * Unknown (-1): the content may be a one-shot stream, and counting it would spend it before
     * the upload reads it.
     */
    @Override
    public long contentLength() throws IOException {
        return -1;
    }

    @Override
    public String getDescription() {
        return "Entity resource [" + entity.getFileName() + "]";
    }
}
