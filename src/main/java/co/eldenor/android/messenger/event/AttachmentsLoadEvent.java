/*
 * Carries the attachment sources from a load, together with any exception passed in; both are
 * fixed at construction.
 */
package co.eldenor.android.messenger.event;

import co.eldenor.android.sdk.attachment.AttachmentSource;

import java.util.List;

/**
 * Event representing an attachment loading operation from disk
 */
public class AttachmentsLoadEvent extends BaseEvent {

    private final List<AttachmentSource> mSources;

    public AttachmentsLoadEvent(final List<AttachmentSource> sources, final Exception exception) {
        // A null exception leaves the inherited slot unset.
        super.setException(exception);
        mSources = sources;
    }

    public List<AttachmentSource> getSources() { return mSources; }
}
